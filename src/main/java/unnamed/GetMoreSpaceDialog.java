/*
 * Shows the current cloud storage figure and offers two ways to get more space: inviting friends
 * through InviteContactsDialog, or starting a purchase through the BillingManager. The constructor
 * subscribes to offering-change and account-upgrade notifications, and onDismiss unsubscribes from
 * both. onNotification reacts to them by refreshing the size text or hiding the purchase frame.
 * createContentView reads the cloud session, clears its cache, fills spaceText and reads
 * purchaseHelper, so setPurchaseHelper must run before the view is built. Invitation results come
 * back through a callback that turns the success and failure lists into either a short message or
 * an alert.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

public class GetMoreSpaceDialog extends Dialog2 implements View.OnClickListener, MessageObserver
{
    private TextView spaceText;
    private Button backButton;
    private Button inviteButton;
    private Runnable backCallback;
    private CloudSession offerings;
    private Button upgradeButton;
    View purchaseFrame;
    private BillingManager purchaseHelper;

    /**
     * Registration happens at construction, not when the dialog is shown, so an instance stays
     * registered from creation until onDismiss removes both observers.
     */
    public GetMoreSpaceDialog()
    {
        NotificationCenter.getInstance().addObserver(this, "cloud.offerings.changed");
        NotificationCenter.getInstance().addObserver(this, "GooglePlayPurchase.accountUpgraded");
    }

    /**
     * A twitter referral that failed with RemoteDeviceException gets the duplicate message. Every
     * other case gets the generic message with the referral's display name formatted into it, and
     * this includes a null exception, because instanceof is false for null.
     */
    private String errorMessageFor(Referral referral, Exception exception)
    {
        String resultMsg = null;
        if (("twitter".equals(referral.getType())) && (exception instanceof RemoteDeviceException))
        {
            resultMsg = App.getInstance().getApplicationContext().getString(R.string.invitation_error_duplicate_message);
        }
        else
        {
            resultMsg = App.getInstance().getApplicationContext().getString(R.string.invitation_error_message);
            resultMsg = String.format(resultMsg, referral.getDisplayName());
        }
        return resultMsg;
    }

    /**
     * Exactly one success gives the singular text; any other size, including zero, gives the
     * plural one.
     */
    private String inviteSentMessage(List<Referral> refList)
    {
        String resultMsg = null;
        if (refList.size() == 1)
        {
            resultMsg = App.getInstance().getApplicationContext().getString(R.string.invitation_sent);
        }
        else
        {
            resultMsg = App.getInstance().getApplicationContext().getString(R.string.invitations_sent);
        }
        return resultMsg;
    }

    /**
     * With exactly one failed referral, its exception is passed on only when failureList also
     * holds exactly one entry. Otherwise null is passed, which sends errorMessageFor to the
     * generic message. Zero or two or more failures get one combined message that names them all.
     */
    private String resultMessage(List<Referral> successList, List<Referral> failedList, List<Exception> failureList)
    {
        String resultMsg = null;
        if (failedList.size() == 1)
        {
            Exception exception = null;
            if (failureList.size() == 1)
            {
                exception = failureList.get(0);
            }
            resultMsg = errorMessageFor(failedList.get(0), exception);
        }
        else
        {
            resultMsg = failedListMessage(failedList);
        }

        return resultMsg;
    }

    /**
     * Joins the display names as a sentence list. For Ann, Bob and Cy it builds "Ann, Bob
     * <connect> Cy"; for two names it builds "Ann <connect> Bob"; for one it gives just the name.
     * The result is then formatted into the generic error template.
     */
    private String failedListMessage(List<Referral> failedList)
    {
        String template = App.getInstance().getApplicationContext().getString(R.string.invitation_error_message);
        String listConnectString = App.getInstance().getApplicationContext().getString(R.string.actionmanager_connectstringlist);
        StringBuilder failedListStringBuilder = new StringBuilder();
        for (int i = 0; i < failedList.size(); i++)
        {

            Referral curReferral = failedList.get(i);
            // Middle entries get a comma, while the last entry of two or more is joined with the
            // localized connector word and a space on each side.
            if ((i > 0) && (i < (failedList.size() - 1)))
            {
                failedListStringBuilder.append(", ");
            }
            else if ((i > 0) && (i == (failedList.size() - 1)))
            {
                failedListStringBuilder.append(" ");
                failedListStringBuilder.append(listConnectString); //localized substitute
                failedListStringBuilder.append(" ");
            }
            failedListStringBuilder.append(curReferral.getDisplayName());
        }
        return String.format(template, failedListStringBuilder.toString());
    }

    /**
     * Needs offerings and spaceText, both set by createContentView; it runs there and again from
     * the offerings-changed notification. The size is passed with a divisor of 2^30
     * (1,073,741,824) for display.
     */
    final void onResume2()
    {
        long cacheSize = offerings.getCacheSize();
        String cacheSizeStr = LibraryUtils.formatRoundedSize(cacheSize, 1.073741824E9D);
        spaceText.setText(cacheSizeStr);
    }

    /**
     * Results from the invite dialog go through the first callback. When the invite dialog is
     * hidden, with any return code, this dialog dismisses too.
     */
    private void inviteFriends()
    {
        new InviteContactsDialog().inviteWithCallbacks(new ReferralResultCallback()
            {
                @Override
                public void onReferralsFinished(List<Referral> successList, List<Referral> failedList, List<Exception> failureList)
                {
                    // A null or empty failed list counts as full success, so only the sent message
                    // is shown.
                    if ((failedList != null) && (failedList.size() != 0))
                    {
                        AlertDialogFragment.show(R.string.invitation_error_title, resultMessage(successList, failedList, failureList), R.string.dialog_button_ok, null);
                    }
                    else
                    {
                        String message = inviteSentMessage(successList);
                        InterruptionNotifier.getInstance().showMessage(message);
                    }
                }
            }, new DialogCallback()
            {
                @Override
                public void onDialogHidden(Dialog2 dialog, int returnCode)
                {
                    dismiss();
                }
            });
    }

    /**
     * Makes the dialog closable by tapping outside it or by pressing back, on top of the base
     * setup.
     */
    @Override
    public Dialog createDialog(Bundle args)
    {
        Dialog dialog = super.createDialog(args);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle args)
    {
        // clearCache runs before onResume2 calls getCacheSize, so the first figure shown is read
        // after the clear.
        View v = inflater.inflate(R.layout.get_free_space_dialog, null);
        offerings = ((CloudSession)DeviceManager.getInstance().getDeviceById("RPCLOUD"));
        offerings.clearCache();
        backButton = ((Button)v.findViewById(R.id.back_button));
        // Only the back button is null-checked; the other looked-up views must exist in this
        // layout.
        if (backButton != null)
        {
            backButton.setOnClickListener(this);
            backButton.setText(R.string.get_more_space_title);
        }
        spaceText = ((TextView)v.findViewById(R.id.gfs_1));
        onResume2();
        inviteButton = ((Button)v.findViewById(R.id.button_invite_friends));
        inviteButton.setOnClickListener(this);
        purchaseFrame = v.findViewById(R.id.gfs_purchase_frame);
        // purchaseHelper must already be set through setPurchaseHelper at this point. The purchase
        // frame is shown only while a purchase is busy, and the account-upgraded notification
        // hides it again.
        if (this.purchaseHelper.isBusy())
        {
            purchaseFrame.setVisibility(View.VISIBLE);
        }
        else
        {
            purchaseFrame.setVisibility(View.GONE);
        }
        upgradeButton = ((Button)v.findViewById(R.id.button_upgrade));
        upgradeButton.setOnClickListener(this);
        return v;
    }

    public void setBackCallback(Runnable callback)
    {
        backCallback = callback;
    }

    @Override
    public void onNotification(String eventType, Object parent, Object info)
    {
        if ("cloud.offerings.changed".equals(eventType))
        {
            postToApp(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onResume2();
                    }
                });
        }
        else if ("GooglePlayPurchase.accountUpgraded".equals(eventType))
        {
            postToApp(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        purchaseFrame.setVisibility(View.GONE);
                    }
                });
        }
    }

    public void setPurchaseHelper(BillingManager pIabHelper)
    {
        purchaseHelper = pIabHelper;
    }

    @Override
    public int getThemeId()
    {
        // Large screens get the vertical sliding theme; all others get the fullscreen horizontal
        // one.
        return isLargeScreen() ? R.style.Theme_Custom_Holo_VerticalSlidingDialog : R.style.Theme_Custom_Holo_HorizontalSlidingDialog_Fullscreen;
    }

    @Override
    public void onClick(View view)
    {
        if (view == backButton)
        {
            if (backCallback != null)
            {
                backCallback.run();
            }
        }
        else if (view == inviteButton)
        {
            inviteFriends();
        }
        else if (view == upgradeButton)
        {
            purchaseHelper.startPurchase(getActivity());
        }
    }

    @Override
    public void onDismiss(DialogInterface d)
    {
        super.onDismiss(d);
        NotificationCenter.getInstance().removeObserver(this, "cloud.offerings.changed");
        NotificationCenter.getInstance().removeObserver(this, "GooglePlayPurchase.accountUpgraded");
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        boolean rval = false;
        if (keyCode == 4)
        {
            if (backCallback != null)
            {
                backCallback.run();
            }
            rval = true;
        }
        return rval;
    }
}
