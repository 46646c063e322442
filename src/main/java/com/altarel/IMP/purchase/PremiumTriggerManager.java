/*
 * Drives an upsell prompt for one of nine trigger types, 1 to 9. The constructor picks a purchase
 * screen from the trigger type and from whether the configuration is a CarrierConfiguration or
 * VerizonConfiguration, and tags the screen with an origination name. show then presents an alert
 * whose title, message and button labels also come from the trigger type. Confirming opens an
 * app-update prompt when the configuration asks for one, and otherwise the purchase screen, whose
 * result is forwarded to the caller's listener. Cancelling, a second concurrent show and the
 * update prompt all report 2, and one static flag shared by every instance keeps two prompts from
 * showing at once.
 */
package com.altarel.IMP.purchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.altarel.IMP.configuration.CarrierConfiguration;
import com.altarel.IMP.configuration.ConfigurationManager;
import com.altarel.IMP.configuration.VerizonConfiguration;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseChromecast;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseDurationPremium;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseDurationUnlimited;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseEffects;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseMusic;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseMusicAlt;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseOutOfSpace;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseVerizonPremium;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseVerizonUnlimited;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseWatermark;
import com.altarel.IMP.eventtracker.EventKeys;
import com.altarel.IMP.eventtracker.EventStrings;
import com.altarel.RealPlayerCloud.R;

public class PremiumTriggerManager
{
    /**
     * Trigger type 1 to 9; every label, message and screen choice switches on it, and any other
     * value throws IllegalArgumentException from the constructor.
     */
    private int triggerType;
    /**
     * Created once in the constructor and reused by every show; its listener is replaced each time
     * the purchase screen opens.
     */
    private PurchaseViewController purchaseController;
    /**
     * May be null, so each call site checks it before reporting.
     */
    private PurchaseViewController.PurchaseListener listener;

    /**
     * Static, so it is shared by all managers: while one prompt is up, show on any instance
     * reports 2 at once instead of stacking a second dialog. It is cleared only in the alert's
     * completion handler.
     */
    private static boolean dialogShowing;

    //--------------------------------------------------------------------------------------------
    public PremiumTriggerManager(int triggerType, PurchaseViewController.PurchaseListener listener)
    {
        this.triggerType = triggerType;
        this.listener = listener;

        // triggerType must be assigned first because createPurchaseController switches on it; an
        // unknown type throws here, before the origination is set.
        purchaseController = createPurchaseController();

        // set up origination string
        String origination = "";

        // Types 2 and 3 share one origination, and types 1, 8 and 9 keep the empty string.
        switch (triggerType)
        {
            case 2:
            case 3:
                origination = "Story_Length_Offer";
                break;
            case 4:
                origination = "Story_Music_Offer";
                break;
            case 5:
                origination = "Story_Effects";
                break;
            case 6:
                origination = "Story_Watermark";
                break;
            case 7:
                origination = "Chromecast_Play";
                break;
        }

        // Set on the controller as its Origination event parameter, even when empty.
        purchaseController.setEventParameter("Origination", origination);
    }

    //--------------------------------------------------------------------------------------------
    public PurchaseViewController getPurchaseController()
    {
        return purchaseController;
    }

    //--------------------------------------------------------------------------------------------
    public void show()
    {
        // Reports 2, the same result as a cancel, so a caller waiting on the listener still gets
        // an answer when a prompt is already showing.
        if (dialogShowing)
        {
            if (listener != null)
                listener.purchaseViewDidFinish(2);

            return;
        }

        // Set before the alert is built, so a show on another manager during presentation is
        // turned away.
        dialogShowing = true;

        // The title, message and labels are evaluated here, so a current activity must exist;
        // their switches cannot throw for a type the constructor accepted.
        AlertPresenter.showAlert(getTitle(), getMessage(), getConfirmLabel(), getCancelLabel(),
                new ViewController.PresentationCompletionHandler()
                {
                    public void viewControllerDidFinishPresentation(ViewController viewController, int button)
                    {
                        // Cleared first and for every button, so another prompt can appear even if
                        // the steps below throw.
                        dialogShowing = false;

                        // Button 1 leads on. When the configuration asks for an update prompt,
                        // that prompt replaces the purchase screen entirely.
                        if (button == 1 && ConfigurationManager.getConfiguration().shouldShowUpdatePromptOnPremiumTrigger())
                            showUpdateDialog();
                        else if (button == 1)
                        {
                            // The wrapper reads the outer listener when a result arrives, not when
                            // the wrapper is created, and drops results while that listener is
                            // null.
                            PurchaseViewController.PurchaseListener listener =
                                    new PurchaseViewController.PurchaseListener()
                                    {
                                        //----------------------------------------------------------------------------------------
                                        public void purchaseViewDidFinish(int result)
                                        {
                                            if (PremiumTriggerManager.this.listener != null)
                                                PremiumTriggerManager.this.listener.purchaseViewDidFinish(result);
                                        }
                                    };

                            purchaseController.setPurchaseListener(listener);

                            // Shown modally with a null argument; the result comes back through
                            // the listener set just above.
                            purchaseController.showModal(null);
                        }
                        else if (PremiumTriggerManager.this.listener != null)
                            PremiumTriggerManager.this.listener.purchaseViewDidFinish(2);
                    }
                });
    }

    //--------------------------------------------------------------------------------------------
    private void showUpdateDialog()
    {
        // After this dialog the caller's listener always gets 2, whether or not the store was
        // opened, so no purchase result follows this path.
        AlertPresenter.showAlertWithResources(R.string.vzw_update_realtimes_title, R.string.vzw_update_realtimes_text,
                R.string.vzw_update_realtimes_button, R.string.cancel,
                new ViewController.PresentationCompletionHandler()
                {
                    //--------------------------------------------------------------------------------------------
                    public void viewControllerDidFinishPresentation(ViewController viewController, int button)
                    {
                        if (button == 1)
                        {
                            Activity activity = App.getInstance().getCurrentActivity();
                            String packageName = activity.getPackageName();
                            String url = null;

                            // check if google play is installed
                            try
                            {
                                activity.getPackageManager().getPackageInfo("com.android.vending", 0);
                                url =  "market://details?id=" + packageName;
                            }
                            catch (Exception e)
                            {
                                // no play store, open in browser
                                url = "https://play.google.com/store/apps/details?id=" + packageName;
                            }

                            // The activity's own package name goes into either link, so the store
                            // opens on this app's page.
                            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            activity.startActivity(appStoreIntent);
                        }

                        if (listener != null)
                            listener.purchaseViewDidFinish(2);
                    }
                });
    }

    //--------------------------------------------------------------------------------------------
    private String getCancelLabel()
    {
        Resources resources = App.getInstance().getCurrentActivity().getResources();

        boolean isVerizon =
                ConfigurationManager.getConfiguration() instanceof CarrierConfiguration ||
                ConfigurationManager.getConfiguration() instanceof VerizonConfiguration;

        switch (triggerType)
        {
            // Type 9 passes the cancel event key and the plain cancel string's resource id to
            // EventStrings, while types 1 to 8 use the fixed "not now" string from resources.
            case 9:
                return EventStrings.getString(EventKeys.CANCEL_BUTTON, R.string.cancel);
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return resources.getString(R.string.not_now);
            default:
                throw new IllegalArgumentException("Unknown trigger: " + triggerType);
        }
    }

    //--------------------------------------------------------------------------------------------
    private String getConfirmLabel()
    {
        Resources resources = App.getInstance().getCurrentActivity().getResources();

        boolean isVerizon =
            ConfigurationManager.getConfiguration() instanceof CarrierConfiguration ||
            ConfigurationManager.getConfiguration() instanceof VerizonConfiguration;

        switch (triggerType)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // All nine types share one confirm label, obtained through EventStrings with the
                // upgrade key and resource id.
                return EventStrings.getString(EventKeys.UPGRADE_BUTTON, R.string.upgrade);
            default:
                throw new IllegalArgumentException("Unknown trigger: " + triggerType);
        }
    }

    //--------------------------------------------------------------------------------------------
    private String getMessage()
    {
        Resources resources = App.getInstance().getCurrentActivity().getResources();

        // Types 4 and 8 show the same music message. Type 9 goes through EventStrings, like its
        // title, while the rest read resources directly.
        switch (triggerType)
        {
            case 1:
                return resources.getString(R.string.premium_trigger_out_of_space_msg);
            case 9:
                return EventStrings.getString(EventKeys.OUT_OF_SPACE_ALBUMS_MESSAGE, R.string.premium_trigger_out_of_space_albums_msg);
            // Integer division drops the remainder, so a limit of 90500 gives 90.
            case 2:
                // The premium duration limit, in seconds, fills the string's format argument.
                return resources.getString(R.string.premium_trigger_duration_premium_msg_2, Theme.getPremiumDurationLimit() / 1000);
            case 3:
                return resources.getString(R.string.premium_trigger_duration_unlimited_msg);
            case 4:
                return resources.getString(R.string.premium_trigger_music_msg);
            case 5:
                return resources.getString(R.string.premium_trigger_effects_msg);
            case 6:
                return resources.getString(R.string.premium_trigger_watermark_msg);
            case 7:
                return resources.getString(R.string.premium_trigger_chromecast_msg);
            case 8:
                return resources.getString(R.string.premium_trigger_music_msg);
            default:
                throw new IllegalArgumentException("Unknown trigger: " + triggerType);
        }
    }

    //--------------------------------------------------------------------------------------------
    private String getTitle()
    {
        Resources resources = App.getInstance().getCurrentActivity().getResources();

        boolean isVerizon =
                ConfigurationManager.getConfiguration() instanceof CarrierConfiguration ||
                        ConfigurationManager.getConfiguration() instanceof VerizonConfiguration;

        // Types 2 to 6 and 8 have a carrier-specific title, while types 1, 7 and 9 show the same
        // title whatever the configuration.
        switch (triggerType)
        {
            case 1:
                return resources.getString(R.string.premium_trigger_out_of_space);
            case 9:
                return EventStrings.getString(EventKeys.OUT_OF_SPACE_ALBUMS_TITLE, R.string.premium_trigger_out_of_space_albums);
            case 2:
            case 3:
                // dialogTitle is declared under case 2, but its scope is the whole switch, so the
                // later cases can assign it; moving this case below them would no longer compile.
                int dialogTitle = isVerizon ?
                    R.string.premium_trigger_duration_verizon : R.string.premium_trigger_duration;

                return resources.getString(dialogTitle);
            case 4:
                dialogTitle = isVerizon ?
                    R.string.premium_trigger_music_verizon : R.string.premium_trigger_music;
                return resources.getString(dialogTitle);
            case 5:
                dialogTitle = isVerizon ?
                    R.string.premium_trigger_effects_verizon : R.string.premium_trigger_effects;
                return resources.getString(dialogTitle);
            case 6:
                dialogTitle = isVerizon ?
                    R.string.premium_trigger_watermark_verizon : R.string.premium_trigger_watermark;
                return resources.getString(dialogTitle);
            case 7:
                dialogTitle = R.string.premium_trigger_chromecast;
                return resources.getString(dialogTitle);
            case 8:
                dialogTitle = isVerizon ?
                    R.string.premium_trigger_music_verizon : R.string.premium_trigger_music;
                return resources.getString(dialogTitle);
            default:
                throw new IllegalArgumentException("Unknown trigger: " + triggerType);
        }
    }

    //--------------------------------------------------------------------------------------------
    private PurchaseViewController createPurchaseController()
    {
        // Only these two configuration classes count as carrier builds; any other configuration
        // takes the general screens.
        boolean isVerizon =
                ConfigurationManager.getConfiguration() instanceof CarrierConfiguration ||
                        ConfigurationManager.getConfiguration() instanceof VerizonConfiguration;

        // Carrier builds get one of two screens: PurchaseVerizonUnlimited for types 1, 3, 7, 8 and
        // 9, and PurchaseVerizonPremium for 2, 4, 5 and 6. Other builds get a screen per trigger,
        // with types 1 and 9 sharing PurchaseOutOfSpace.
        switch (triggerType)
        {
            case 1:
            case 9:
                return isVerizon ? new PurchaseVerizonUnlimited() : new PurchaseOutOfSpace();
            case 2:
                return isVerizon ? new PurchaseVerizonPremium() : new PurchaseDurationPremium();
            case 3:
                return isVerizon ? new PurchaseVerizonUnlimited() : new PurchaseDurationUnlimited();
            case 4:
                return isVerizon ? new PurchaseVerizonPremium() : new PurchaseMusic();
            case 5:
                return isVerizon ? new PurchaseVerizonPremium() : new PurchaseEffects();
            case 6:
                return isVerizon ? new PurchaseVerizonPremium() : new PurchaseWatermark();
            case 7:
                return isVerizon ? new PurchaseVerizonUnlimited() : new PurchaseChromecast();
            case 8:
                return isVerizon ? new PurchaseVerizonUnlimited() : new PurchaseMusicAlt();
            default:
                // Reached from the constructor, so an unknown type fails before any dialog code
                // runs.
                throw new IllegalArgumentException("Unknown trigger: " + triggerType);
        }
    }
}
