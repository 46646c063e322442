/*
 * Side navigation panel with page rows, a record button, and a cloud account area showing the
 * user, storage use and a go-premium button. onCreate caches the host as Home and subscribes to
 * sign-in, sign-out, storage and device-state notices. createContentView binds the views, sets the
 * billing listener, fills the account area, wires clicks and attaches the LibraryCountMonitor
 * badge. Notices about a type-8 device are posted as UpdateRunnable, which either toggles the
 * no-connection text or calls refreshAccountInfo. setPremiumHelper must be called before
 * createContentView, which uses premiumHelper.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.view.BadgeView;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;

public class SidePanelFragment extends Dialog2 implements View.OnClickListener,
        Observer {

    /**
     * On small screens, decides whether the account area is visible or invisible;
     * setCloudInfoVisible changes it and refreshes.
     */
    private boolean cloudInfoVisible;
    /**
     * Last alpha applied, so setPanelAlpha skips repeats; it starts at 0, so an initial 0 is
     * skipped.
     */
    private float panelAlpha;
    private ImageButton recordButton;
    private ViewGroup signedInFrame;
    private ViewGroup signedOutFrame;
    private ViewGroup signInView;
    private ViewGroup signOutView;
    private TextView userEmailView;
    private TextView userNameView;
    private ImageView userImageView;
    private TextView availableText;
    private TextView sizeText;
    private TextView usedText;
    private ViewGroup cloudMoreSpaceView;
    private ViewGroup cloudInfoLayout;
    private Home home;
    private ProgressBar normalProgressBar;
    private ProgressBar lowSpaceProgressBar;
    /**
     * Loaded in onCreate and used as sizeText's background when storage is full.
     */
    private Drawable redPillDrawable;
    /**
     * Package-visible so GoPremiumListener can change its visibility.
     */
    Button goPremiumButton;
    private BillingManager premiumHelper;
    /**
     * Index of the highlighted row, starting at 0; PanelTouchListener also writes 0 directly.
     */
    int selectedRow;
    private TableRow recentRow;
    private TableRow videosRow;
    private TableRow collectionsRow;
    private TableRow sharingRow;
    private TableRow webVideosRow;
    private ViewGroup settingsRow;

    /**
     * Package-visible so UpdateRunnable can toggle it on device-state changes.
     */
    View noConnectionText;

    /**
     * freeSize is the percentage computed in refreshAccountInfo. At 85 or more, the low-space bar
     * replaces the normal one. At 100 or more, usedText also hides and sizeText gets the red pill.
     * For example, 90 shows the low-space bar with usedText, and 40 shows the normal bar.
     */
    private void updateStorageBar(int freeSize) {
        if (freeSize >= 85) {
            lowSpaceProgressBar.setVisibility(View.VISIBLE);
            normalProgressBar.setVisibility(View.GONE);
            if (freeSize >= 100) {
                usedText.setVisibility(View.GONE);
                sizeText.setBackgroundDrawable(redPillDrawable);
            } else {
                usedText.setVisibility(View.VISIBLE);
                sizeText.setBackgroundDrawable(null);
            }
        } else {
            usedText.setVisibility(View.VISIBLE);
            sizeText.setBackgroundDrawable(null);
            normalProgressBar.setVisibility(View.VISIBLE);
            lowSpaceProgressBar.setVisibility(View.GONE);
        }
        // Both bars get the value, so whichever one is visible is current.
        lowSpaceProgressBar.setProgress(freeSize);
        normalProgressBar.setProgress(freeSize);
    }

    /**
     * Does nothing when home is null, which happens when the host activity is not a Home.
     */
    private void selectPanel(int panelId) {
        if (home != null) {
            home.showPage(panelId);
        }
    }

    /**
     * Fills the account area from the type-8 device when signed in. Otherwise it shows the
     * signed-out frame and hides go-premium. On small screens, the frame that is shown follows
     * cloudInfoVisible.
     */
    final void refreshAccountInfo() {
        int visibility;
        if (LibraryUtils.isCloudSignedIn()) {
            NetworkMonitor2.getInstance().isNetworkAvailable();
            CloudSession session;
            long used;
            long allocated;
            String remaining;
            String textUsed;
            String sizeUsed;
            String available;
            Resources resources = getResources();
            int freeSize;

            // The cast requires the type-8 device to be a CloudSession.
            session = (CloudSession) DeviceManager.getInstance()
                .getDeviceByType(8);
            used = session.getStorageUsed();
            allocated = session.getStorageAllocated();
            // remaining formats the used bytes with a 1048576 divisor and textUsed formats the
            // allocation; both fill the cloud_storage string.
            remaining = LibraryUtils
                    .formatSizeWithUnit(used, 1048576.0d);
            textUsed = LibraryUtils
                    .formatBytes(allocated);
            sizeUsed = textUsed;

            available = resources
                    .getString(R.string.cloud_storage, remaining, sizeUsed);

            // A zero or negative allocation gives 0 instead of dividing by zero. For example, 300
            // of 1000 units used gives 300*100/1000 = 30, shown as "30%".
            if (allocated > 0) {
                freeSize = (int) ((used * 100) / allocated);
            } else {
                freeSize = 0;
            }
            updateStorageBar(freeSize);
            signedInFrame.setVisibility(View.VISIBLE);
            signedOutFrame.setVisibility(View.GONE);
            userNameView.setText(LibraryUtils.getCurrentUserId());

            userEmailView.setText(LibraryUtils
                    .getCurrentUserDisplayName());
            userImageView.setPlaceholderImage(ParticipantUtils
                    .getAlternateAvatar());
            userImageView.setImageURL(LibraryUtils
                    .getCurrentUserLocator());
            availableText.setText(available);
            sizeText.setText(String.valueOf(freeSize + "%"));
            cloudMoreSpaceView.setOnClickListener(this);

            // Device state 1 shows the no-connection text, matching what UpdateRunnable does on
            // later state changes.
            noConnectionText
                    .setVisibility(session.getState2() == 1 ? View.VISIBLE
                            : View.GONE);

            if (isSmallScreen()) {
                cloudInfoLayout
                        .setVisibility(cloudInfoVisible ? View.VISIBLE
                                : View.INVISIBLE);
            }
            // Purchases are queried on each signed-in refresh.
            premiumHelper.queryPurchases();
        } else {
            signedInFrame.setVisibility(View.GONE);
            if (isSmallScreen()) {
                visibility = cloudInfoVisible ? View.VISIBLE : View.INVISIBLE;
                signedOutFrame.setVisibility(visibility);
            } else {
                signedOutFrame.setVisibility(View.VISIBLE);
            }
            // While signed out, go-premium stays hidden whatever the purchase state.
            goPremiumButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every row and account view shares this fragment's onClick; the settings row also gets the
     * long-hold touch listener.
     */
    private void bindClickListeners() {
        recentRow.setOnClickListener(this);
        videosRow.setOnClickListener(this);
        collectionsRow.setOnClickListener(this);
        sharingRow.setOnClickListener(this);
        webVideosRow.setOnClickListener(this);
        settingsRow.setOnClickListener(this);
        settingsRow.setOnTouchListener(new PanelTouchListener(this));
        recordButton.setOnClickListener(this);
        signedInFrame.setOnClickListener(this);
        signedOutFrame.setOnClickListener(this);
        signInView.setOnClickListener(this);
        signOutView.setOnClickListener(this);
        goPremiumButton.setOnClickListener(this);
    }

    /**
     * Each open method casts getActivity to Home, so the panel must be hosted by a Home when these
     * run.
     */
    private void openRecorder() {
        Home home;
        home = (Home) getActivity();
        home.requestVideoCapture();
    }

    /**
     * Shows Home's initial dialog; reached from the sign-out view.
     */
    private void openAccountSettings() {
        Home home;
        home = (Home) getActivity();
        home.showInitialDialog();
    }

    /**
     * Calls Home's runAfterAd with no callback; reached from the sign-in view.
     */
    private void openSignInPage() {
        Home home;
        Runnable callback;
        home = (Home) getActivity();
        callback = null;
        home.runAfterAd(callback);
    }

    /**
     * Shows Home's sign-in dialog; reached from the more-space view on larger screens.
     */
    private void openCloudStorage() {
        Home home;
        home = (Home) getActivity();
        home.showSignInDialog();
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater,
            Context context, Bundle bundle) {
        View result = layoutInflater.inflate(R.layout.side_panel_view, null);

        // setup panel tray page items
        recentRow = (TableRow) result.findViewById(R.id.recent_row);
        videosRow = (TableRow) result.findViewById(R.id.videos_row);
        collectionsRow = (TableRow) result.findViewById(R.id.collections_row);
        sharingRow = (TableRow) result.findViewById(R.id.sharing_row);
        webVideosRow = (TableRow) result.findViewById(R.id.webvideos_row);
        settingsRow = (ViewGroup) result.findViewById(R.id.settings_row);
        recordButton = (ImageButton) result.findViewById(R.id.record_video);
        // Small screens hide the record button and the more-space text.
        if (isSmallScreen()) {
            recordButton.setVisibility(View.GONE);
        }
        if (isSmallScreen()) {
            TextView textView = (TextView) result
                    .findViewById(R.id.cloud_more_space_text);
            textView.setVisibility(View.INVISIBLE);
        }

        // bind cloud info page items
        cloudInfoLayout = (ViewGroup) result
                .findViewById(R.id.cloud_info_layout);
        signedInFrame = (ViewGroup) result
                .findViewById(R.id.account_signed_in_frame);
        signedOutFrame = (ViewGroup) result
                .findViewById(R.id.account_signed_out_frame);
        signInView = (ViewGroup) result.findViewById(R.id.sign_in_view);
        signOutView = (ViewGroup) result.findViewById(R.id.sign_out_view);
        normalProgressBar = (ProgressBar) result
                .findViewById(R.id.cloud_size_progressbar_normal);
        lowSpaceProgressBar = (ProgressBar) result
                .findViewById(R.id.cloud_size_progressbar_low_space);
        userEmailView = (TextView) result.findViewById(R.id.user_email);
        userNameView = (TextView) result.findViewById(R.id.user_name);
        userImageView = (ImageView) result.findViewById(R.id.user_image);
        userImageView.setContentMode(1);
        userImageView.setPlaceholderContentMode(3);
        availableText = (TextView) result
                .findViewById(R.id.cloud_available_text);
        sizeText = (TextView) result.findViewById(R.id.cloud_size_text);
        cloudMoreSpaceView = (ViewGroup) result
                .findViewById(R.id.cloud_more_space_view);
        usedText = (TextView) result.findViewById(R.id.used_text);
        noConnectionText = result
                .findViewById(R.id.cloud_no_connection_text);
        goPremiumButton = (Button) result.findViewById(R.id.go_premium);
        premiumHelper.setListener(new GoPremiumListener(this));
        // Needs every view above bound, since it writes to them.
        refreshAccountInfo();
        bindClickListeners();
        ((BadgeView) result.findViewById(R.id.settings_sharing_badge))
                .setBadgeController(LibraryCountMonitor.getInstance());
        // Highlights the recent row at start. Because selectedRow starts at 0, index 1 counts as a
        // change and sets trigger 1.
        selectRow(1);
        return result;
    }

    /**
     * Applies a changed alpha to the cloud info layout when signed in, or to the signed-out frame
     * otherwise; the other view keeps its old alpha.
     */
    public void setPanelAlpha(float alpha) {
        if (alpha != panelAlpha) {
            panelAlpha = alpha;
            if (LibraryUtils.isCloudSignedIn()) {
                cloudInfoLayout.setAlpha(alpha);
            } else {
                signedOutFrame.setAlpha(alpha);
            }
        }
    }

    @Override
    public void onNotification(String event, Object data, Object sender) {
        boolean updateView = false;
        // Every observed event carries a device. The panel follows the older layer's devices
        // (MediaDevice); the newer Device family posts the same events, and those go to super.
        // Only events whose device type has bit 8 update the view.
        MediaDevice device = sender instanceof MediaDevice ? (MediaDevice) sender : null;
        // For example, a dev.state.change from a device of type 12 updates the view because 12 & 8
        // is 8, while one from type 4 goes to super.
        if (device != null && ("cloud.user.did.sign.in".equals(event)
                || (event == "cloud.user.did.sign.out") || (event == "cloud.storage.did.change")
                || (event == "dev.state.change"))
                && ((device.getType() & 8) != 0)) {
            updateView = true;
        }
        if (updateView) {
            // The update runs later through postToApp, not inside this call.
            postToApp(new UpdateRunnable(this, event, device));
        } else {
            super.onNotification(event, data, sender);
        }
    }

    /**
     * Not null-checked; the helper is used in createContentView, refreshAccountInfo and the
     * go-premium click.
     */
    public void setPremiumHelper(BillingManager billingManager) {
        premiumHelper = billingManager;
    }

    public void setCloudInfoVisible(boolean visible) {
        // Refreshes only when the flag actually changes.
        if (visible != cloudInfoVisible) {
            cloudInfoVisible = visible;
            refreshAccountInfo();
        }
    }

    /**
     * A repeated index does nothing. Otherwise all highlights clear, then the matching row is
     * highlighted and its trigger is set: indexes 1, 5, 0, 4, 6 and 7 give triggers 1, 8, 0, 4, 6
     * and 7. Indexes 2, 3 or unknown ones still become selectedRow but leave no row highlighted.
     */
    public void selectRow(int index) {
        if (selectedRow != index) {
            selectedRow = index;
            recentRow.setSelected(false);
            videosRow.setSelected(false);
            collectionsRow.setSelected(false);
            sharingRow.setSelected(false);
            webVideosRow.setSelected(false);
            settingsRow.setSelected(false);

            if (index == 1) {
                MediaAnalytics.getInstance()
                        .setTrigger(1);
                recentRow.setSelected(true);
            } else if (index == 5) {
                MediaAnalytics.getInstance()
                        .setTrigger(8);
                videosRow.setSelected(true);
            } else if ((index == 2) || (index == 3)) {
                // these indexes have no row and set no trigger
            } else if (index == 0) {
                MediaAnalytics.getInstance()
                        .setTrigger(0);
                collectionsRow.setSelected(true);
            } else if (index == 4) {
                MediaAnalytics.getInstance()
                        .setTrigger(4);
                sharingRow.setSelected(true);
            } else if (index == 6) {
                MediaAnalytics.getInstance()
                        .setTrigger(6);
                webVideosRow.setSelected(true);
            } else if (index == 7) {
                MediaAnalytics.getInstance()
                        .setTrigger(7);
                settingsRow.setSelected(true);
            }
        }
    }

    /**
     * Uses the same index-to-row mapping as selectRow; 2, 3 and unknown indexes give null.
     */
    public View getRowView(int index) {
        if (index == 1) {
            return recentRow;
        }
        if (index == 5) {
            return videosRow;
        }
        if ((index == 2) || (index == 3)) {
            return null;
        }
        if (index == 0) {
            return collectionsRow;
        }
        if (index == 4) {
            return sharingRow;
        }
        if (index == 6) {
            return webVideosRow;
        }
        if (index == 7) {
            return settingsRow;
        }
        return null;
    }

    public View getSignInView() {
        return signInView;
    }

    public View getSignOutView() {
        return signOutView;
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    @Override
    public void onClick(View view) {
        // Row clicks ask Home for the page with the matching index; the row highlight is not
        // changed here.
        switch (view.getId()) {
        case R.id.recent_row:
            selectPanel(1);
            break;
        case R.id.videos_row:
            selectPanel(5);
            break;
        case R.id.collections_row:
            selectPanel(0);
            break;
        case R.id.sharing_row:
            selectPanel(4);
            break;
        case R.id.webvideos_row:
            selectPanel(6);
            break;
        case R.id.record_video:
            openRecorder();
            break;
        case R.id.cloud_more_space_view:
            // Ignored on small screens, where the more-space text is also hidden.
            if (!isSmallScreen()) {
                MediaAnalytics.getInstance().setTriggerSource(13);
                openCloudStorage();
            }
            break;
        case R.id.go_premium:
            // Starts the purchase flow with the hosting activity.
            premiumHelper.startPurchase(SidePanelFragment.this.getActivity());

            break;
        case R.id.sign_out_view:
            // Trigger source 13 is set before the dialog opens.
            MediaAnalytics.getInstance().setTriggerSource(13);
            openAccountSettings();
            break;
        case R.id.sign_in_view:
            MediaAnalytics.getInstance().setTriggerSource(13);
            openSignInPage();
            break;
        case R.id.settings_row:
            selectPanel(7);
            break;
        default:
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // home stays null for any other host, which turns selectPanel into a no-op.
        if (SidePanelFragment.this.getActivity() instanceof Home) {
            home = (Home) getActivity();
        }

        Resources resource;
        resource = getResources();
        Drawable pillDrawable = null;
        // Loaded once here for updateStorageBar.
        pillDrawable = resource.getDrawable(R.drawable.bkg_red_pill);
        redPillDrawable = pillDrawable;

        NotificationCenter eventBus;
        eventBus = NotificationCenter.getInstance();
        // These four events are the ones onNotification can turn into panel updates.
        eventBus.addObserver(this, "cloud.user.did.sign.in");
        eventBus.addObserver(this, "cloud.user.did.sign.out");
        eventBus.addObserver(this, "cloud.storage.did.change");
        eventBus.addObserver(this, "dev.state.change");

    }
}
