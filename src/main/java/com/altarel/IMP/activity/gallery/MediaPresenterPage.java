/*
 * Base class for one page of a swipeable media presenter. It builds a header overlay of action
 * buttons, binds the page to a media entity and keeps that entity refreshed from the media
 * library, and tracks upload state through a transfer observer. It also forwards
 * action-controller, pager-overlay and cast callbacks to overridable hooks. Calls must follow this
 * order: instantiate() creates the views and the observer, bindPageToMediaEntity fills them, the
 * primary-focus methods attach and detach the shared pager overlay, resetPage clears the binding
 * for reuse, and destroy releases everything. Action-controller, upload and query callbacks are
 * reposted through runOnUiThread before they touch views or state.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.activity.stickeredphotoeditor.EditorModel;
import com.altarel.IMP.activity.stickeredphotoeditor.StickeredPhotoEditorViewController;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.emojimatics.EmojimaticSource;
import com.altarel.IMP.emojimatics.EmojimaticsEditorController;
import com.altarel.IMP.emojimatics.EmojimaticsPreviewController;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryListener;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.FeatureFlags;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.FirstRunController;

/**
 * The page registers itself as the overlay's visibility listener, the action controller's
 * listener, and the cast content and cast state listener. Lint's InflateParams warning is
 * suppressed because the header is inflated with a null parent.
 */
@SuppressLint({"InflateParams"})
abstract class MediaPresenterPage implements MediaPresenterPagerOverlay.ViewProvider, MediaPresenterPagerOverlay.OnVisibilityChangeListener, MediaActionViewController.ActionListener, ChromecastManager.ContentListener, ChromecastManager.ChromecastListener {
    // Same value that getOverlayTimeOut returns when no pager overlay is attached.
    protected static final int NO_OVERLAY_TIMEOUT = -1;
    // Both keys are set to true together after a completed or already-owned purchase, and singly
    // by handleCancelUpsellHeaderOverlayButtonClick.
    protected static final String SHOULD_SKIP_STORY_CREATOR_UPSELL_HEADER_OVERLAY_PREF_KEY = "rtcreator.should.skip.upsell.header.overlay";
    protected static final String SHOULD_SKIP_VIDEO_PLAYBACK_UPSELL_HEADER_OVERLAY_PREF_KEY = "rtplayback.should.skip.upsell.header.overlay";
    private ChromeDevicePickerButton mChromeCastButton;
    private ImageButton mEditButton;
    private ImageButton mEmojimaticsButton;
    private View mFooterOverlay;
    // Group the page was opened from. It decides which remove-style action createAllowedActionSet
    // offers, and it is carried into a restarted presentation after a removal.
    private MediaItemGroup mGroupContext;
    private View mHeaderOverlay;
    // Stored by bindPageToMediaEntity; protected so subclasses can read it.
    protected int mOriginPage;
    // True only between presenterDidReceivePrimaryFocus and presenterLostPrimaryFocus or
    // resetPage.
    private boolean mIsPrimaryPage;
    private boolean mIsResume;
    private MediaEntity mMediaEntity;
    private CustomMediaTransferObserver mMediaTransferObserver;
    private MenuController mMenuController;
    // Social context exactly as the caller passed it. handleRemoveItemAction restarts with this
    // value, not with the fallback held in mSocialContext.
    private ShareEvent mOriginalSocialContext;
    protected PageController mPageController;
    protected int mPagePosition;
    // Shared overlay, held only while this page is primary. When it is null, every overlay helper
    // below does nothing.
    private MediaPresenterPagerOverlay mPagerOverlay;
    private View mRootView;
    private ImageButton mSaveToDeviceButton;
    private Button mShareButton;
    private boolean mShouldPrepareForAutoStart;
    private ShareEvent mSocialContext;
    private ImageButton mStickersButton;
    // Title captured before a title-affecting action runs; checkForTitleChange compares against it
    // afterwards.
    private String mTitleBeforeRename;
    private TextView mTitleView;
    // Subclasses must assign this before calling setupUpsellHeaderOverlay, which dereferences it.
    protected ViewGroup mUpsellHeaderOverlay;
    protected Button mUpsellHeaderOverlayButton;
    // Moves WaitForUpload to Uploading to UploadDone as transfer notifications arrive; a failed
    // upload returns it to WaitForUpload, and so does resetPage.
    private UploadingStates mUploadingState = UploadingStates.WaitForUpload;
    // -1 means not yet read. It is filled from the Home activity on the first bind only, and
    // resetPage leaves it alone, so a reused page keeps the first value.
    private int mActiveHomePageId = -1;
    // Set only at the end of destroy and never cleared.
    private boolean mIsPageDestroyed = false;

    // Called on the UI thread after a refresh query, and only when the page is still bound to an
    // entity with the same global id. The argument is false when the query returned no item.
    protected interface MediaItemRefreshCompletionHandler {
        void onMediaItemRefreshCompleted(boolean succeeded);
    }

    // Host operations a page can request: ending the presentation, reading and restarting it with
    // a new entity list, and turning swipe paging on or off.
    public interface PageController {
        void pageControllerFinishPresentation();

        MediaPresentationInfo pageControllerGetPresentationInfo();

        void pageControllerRestartPresentation(MediaPresentationInfo mediaPresentationInfo);

        void pageControllerSetIsPagingEnabled(boolean enabled);
    }

    protected enum UploadingStates {
        WaitForUpload,
        Uploading,
        UploadDone
    }

    public MediaPresenterPage() {
    }

    // Read once, while instantiate builds the header, so it cannot depend on the bound entity.
    protected abstract CCButtonOrigin getChromecastButtonOrigin();

    public abstract int viewCountIncrease(String statisticType);

    // Receives every key event except the first key-down of the menu key, which onKeyEvent
    // consumes.
    protected boolean handleOnKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    protected void onMediaActionViewControllerActionDidComplete(MediaActionViewController mediaActionViewController, int action, Object tag) {
    }

    protected boolean shouldReceiveDialogActivationCallbacks(Object dialog) {
        return false;
    }

    protected void dialogDidActivated(Object dialog) {
    }

    protected void dialogDidDeactivated(Object dialog, boolean wasRequestedRestartAfterDeactivationSucceed) {
    }

    protected boolean doRestartPlaybackAfterDialogDeactivated(Object dialog) {
        return true;
    }

    protected boolean onBackKeyPressed() {
        return false;
    }

    // Runs after a non-cloud transfer of the bound item completes and the follow-up refresh
    // succeeds.
    protected void handleOnItemRefreshed() {
    }

    // Runs on the UI thread after the state has been set to Uploading.
    protected void handleOnUploadStarted() {
    }

    // Runs after the post-upload refresh reports back, whether or not the refresh succeeded.
    protected void handleOnCloudUploadCompleted() {
    }

    protected void handleOnCloudUploadFailed() {
    }

    protected void onPresenterPrimaryFocusLost() {
    }

    protected void onPresenterPrimaryFocusReceived(int position) {
    }

    // Runs first in resetPage, while the old entity and contexts are still set.
    protected void doResetPage() {
    }

    // Runs after resetPage, so the bound entity is already null, but the root view still exists.
    protected void doDestroy() {
    }

    // Runs after the entity, position and contexts are stored but before the origin page and
    // auto-start flags are set, and before URL resolving starts.
    protected void doBindPageToMediaEntity(MediaEntity mediaEntity) {
    }

    protected void onPageScrollingStarted() {
    }

    protected void onPageScrollingCompleted() {
    }

    protected void onMediaActionViewControllerPresentationDidComplete(MediaActionViewController mediaActionViewController, int action, boolean isCancelled) {
    }

    protected void onMediaActionViewControllerWillPerformAction(MediaActionViewController mediaActionViewController, int action) {
    }

    protected void onMediaTitleDidChange(String title) {
    }

    protected void onPagerOverlayDidHide() {
    }

    protected void onPagerOverlayDidShow() {
    }

    // The returned value is passed straight back to the overlay through pagerOverlayWillHide;
    // returning false there is how a subclass vetoes hiding.
    protected boolean onPagerOverlayWillHide() {
        return true;
    }

    protected boolean onPagerOverlayWillShow() {
        return true;
    }

    protected void onSaveToDevice() {
    }

    public void onVisibilityChanged(boolean isVisible) {
    }

    // Its result becomes the root view returned by instantiate; the default null gives a page with
    // no content.
    protected View createPageLayout(LayoutInflater inflater) {
        return null;
    }

    protected View createFooterOverlayLayout(LayoutInflater inflater) {
        return null;
    }

    protected View createContentOverlayLayout(LayoutInflater inflater) {
        return null;
    }

    // Called after the default visibility rules, so a subclass can override them.
    protected void onHeaderOverlayLayoutCreated(View headerOverlay) {
    }

    public final synchronized MediaEntity getBoundMediaEntity() {
        return this.mMediaEntity;
    }

    // Returns null both when unbound and when the bound entity is not a MediaItem, such as a
    // group.
    public synchronized MediaItem getBoundMediaItem() {
        if (!(this.mMediaEntity instanceof MediaItem)) {
            return null;
        }
        return (MediaItem) this.mMediaEntity;
    }

    protected final int getPagePosition() {
        return this.mPagePosition;
    }

    public ShareEvent getSocialContext() {
        return this.mSocialContext;
    }

    // Only an initial menu key-down (repeat count 0) is handled here; it shows the overlay when
    // overlays are allowed and is consumed either way. A held menu key with repeat count 1, or any
    // other key, goes to handleOnKeyEvent.
    public final boolean onKeyEvent(int keyCode, KeyEvent event) {
        boolean isActionDown = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        boolean allowOverlay = AppState.getInstance().isOverlayAllowed();
        if (keyCode != KeyEvent.KEYCODE_MENU || !isActionDown) {
            return handleOnKeyEvent(keyCode, event);
        }
        if (!allowOverlay) {
            return true;
        }
        showOverlay();
        return true;
    }

    // The order matters. The observer must exist before binding pushes the entity into it, and the
    // header creation assigns mTitleView and the button fields that bindPageToMediaEntity and
    // updateEditingButtons dereference without null checks.
    public final synchronized View instantiate() {
        LayoutInflater layoutInflater;
        layoutInflater = App.getInstance().getCurrentActivity().getLayoutInflater();
        this.mMediaTransferObserver = new CustomMediaTransferObserver();
        this.mRootView = createPageLayout(layoutInflater);
        this.mHeaderOverlay = createHeaderOverlayLayout(layoutInflater);
        this.mFooterOverlay = createFooterOverlayLayout(layoutInflater);
        return this.mRootView;
    }

    // Clears the binding but keeps the views, the observer instance, the page controller and
    // mActiveHomePageId, so the same page can be bound again.
    public final void resetPage() {
        doResetPage();
        if (FeatureFlags.chromecastEnabled) {
            ChromecastManager.getInstance().removeChromecastListener(this);
        }
        MediaTransferObserver mediaTransferObserver = this.mMediaTransferObserver;
        // With its entity and display set to null, the observer stops reacting, and with
        // mMediaEntity null, isPageBoundToMediaEntity rejects every transfer.
        if (mediaTransferObserver != null) {
            mediaTransferObserver.setMediaEntity(null);
            this.mMediaTransferObserver.setDisplay(null);
        }
        setUploadingState(UploadingStates.WaitForUpload);
        this.mOriginalSocialContext = null;
        this.mSocialContext = null;
        this.mGroupContext = null;
        this.mMediaEntity = null;
        this.mPagerOverlay = null;
        this.mTitleBeforeRename = null;
        this.mShouldPrepareForAutoStart = false;
        this.mIsResume = false;
        this.mIsPrimaryPage = false;
    }

    // Requires instantiate to have run, because mTitleView and the editing buttons are used
    // directly.
    public synchronized void bindPageToMediaEntity(MediaEntity mediaEntity, ShareEvent socialContext, MediaItemGroup groupContext, boolean shouldPrepareForAutoStart, boolean isResume, int position, int originPage) {
        this.mOriginalSocialContext = socialContext;
        this.mSocialContext = this.mOriginalSocialContext;
        this.mGroupContext = groupContext;
        if (this.mActiveHomePageId == -1) {
            // The cast assumes the current activity is a Home; any other activity throws
            // ClassCastException here.
            this.mActiveHomePageId = ((Home) App.getInstance().getCurrentActivity()).getActivePageId();
        }
        // Only when the caller gave no social context and the active home page id is 2 or 4 does
        // the entity's own share event become the displayed context; mOriginalSocialContext stays
        // null.
        if (this.mSocialContext == null && (this.mActiveHomePageId == 2 || this.mActiveHomePageId == 4)) {
            this.mSocialContext = mediaEntity.getShareEvent();
        }
        this.mMediaEntity = mediaEntity;
        this.mPagePosition = position;
        boolean isHeaderTitleVisible = isHeaderTitleVisible();
        this.mTitleView.setVisibility(isHeaderTitleVisible ? View.VISIBLE : View.GONE);
        updateEditingButtons();
        if (isHeaderTitleVisible) {
            setHeaderTitle(getHeaderTitle());
        }
        // Starts an asynchronous library refresh with no completion handler; the refreshed item
        // replaces mMediaEntity later on the UI thread.
        refreshMediaEntity(null);
        updateMediaTransferObserver();
        // After resetPage the overlay is null, so this only runs when the page was already primary
        // while being rebound.
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.setShare(this.mMediaEntity, this.mSocialContext);
        }
        this.mOriginPage = originPage;
        this.mShouldPrepareForAutoStart = shouldPrepareForAutoStart;
        this.mIsResume = isResume;
        doBindPageToMediaEntity(this.mMediaEntity);
        // Resolving is skipped only when location bit 8 is set and the entity is already resolved.
        // For example, flags 8 with a resolved entity skip it, while flags 4, or flags 8 with an
        // unresolved entity, start it.
        boolean isOnCloud = (this.mMediaEntity.getLocationFlags() & 8) != 0;
        if (!isOnCloud || !this.mMediaEntity.isResolved()) {
            startMediaUrlResolving(this.mMediaEntity, this.mShouldPrepareForAutoStart);
        }
    }

    // Called with the auto-start flag stored just above.
    protected void startMediaUrlResolving(MediaEntity mediaEntity, boolean shouldStartPlaybackImmediately) {
    }

    public final synchronized boolean isPageDestroyed() {
        return this.mIsPageDestroyed;
    }

    // The content listener is cleared only for castable pages, matching where
    // presenterDidReceivePrimaryFocus set it; resetPage then removes the cast state listener.
    public final synchronized void destroy() {
        if (FeatureFlags.chromecastEnabled && isPageContentCastable()) {
            ChromecastManager.getInstance().setContentListener((ChromecastManager.ContentListener) null);
        }
        resetPage();
        doDestroy();
        this.mMediaTransferObserver = null;
        this.mPagerOverlay = null;
        this.mRootView = null;
        this.mIsPageDestroyed = true;
    }

    // The state is set to UploadDone before the refresh, so the hook sees it. The hook runs from
    // the refresh callback, so it never runs when no query is issued (the entity is not a
    // MediaItem, or a composite has no sources) or when the page was rebound in the meantime.
    private void onCloudUploadCompleted() {
        runOnUiThread(new Runnable() {
            public void run() {
                MediaPresenterPage.this.setUploadingState(UploadingStates.UploadDone);
                MediaPresenterPage.this.refreshMediaEntity(new MediaItemRefreshCompletionHandler() {
                    public void onMediaItemRefreshCompleted(boolean refreshSucceeded) {
                        MediaPresenterPage.this.handleOnCloudUploadCompleted();
                    }
                });
            }
        });
    }

    private void onCloudUploadFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                MediaPresenterPage.this.setUploadingState(UploadingStates.WaitForUpload);
                MediaPresenterPage.this.handleOnCloudUploadFailed();
            }
        });
    }

    private void onCloudUploadStarted() {
        runOnUiThread(new Runnable() {
            public void run() {
                MediaPresenterPage.this.setUploadingState(UploadingStates.Uploading);
                MediaPresenterPage.this.handleOnUploadStarted();
            }
        });
    }

    public void onThumbnailLoaded() {
    }

    public void onMediaStatusUpdated(MediaItem mediaItem, String cloudStatus, int errorCode) {
    }

    // Detaches this page from the overlay it held before attaching to the new one, so an old
    // overlay no longer calls back here. The cast button is refreshed and the buttons are updated
    // because the cast state may have changed while the page was off-screen.
    public final void presenterDidReceivePrimaryFocus(int position, MediaPresenterPagerOverlay currentOverlay) {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.setOnVisibilityChangeListener(null);
        }
        this.mPagerOverlay = currentOverlay;
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.setOnVisibilityChangeListener(this);
        }
        this.mIsPrimaryPage = true;
        if (FeatureFlags.chromecastEnabled) {
            if (isPageContentCastable()) {
                ChromecastManager.getInstance().setContentListener((ChromecastManager.ContentListener) this);
            }
            ChromecastManager.getInstance().addChromecastListener((ChromecastManager.ChromecastListener) this);
            this.mChromeCastButton.refreshState();
        }
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.setShare(this.mMediaEntity, this.mSocialContext);
        }
        updateEditingButtons();
        onPresenterPrimaryFocusReceived(position);
    }

    // Drops the overlay reference, so the overlay helpers become no-ops until focus returns; the
    // cast content listener stays set until destroy.
    public final void presenterLostPrimaryFocus() {
        this.mPagerOverlay = null;
        this.mIsPrimaryPage = false;
        if (FeatureFlags.chromecastEnabled) {
            ChromecastManager.getInstance().removeChromecastListener(this);
        }
        onPresenterPrimaryFocusLost();
    }

    // Reports completion synchronously, because the base page has no artwork to load.
    public void startResolvingArtwork(MediaPresenterAdapter mediaPresenterAdapter) {
        mediaPresenterAdapter.mediaPresenterPageDidResolveArtwork(this);
    }

    public void cancelResolvingArtwork() {
    }

    public void suspendPresentation() {
    }

    public void pausePresentation() {
    }

    public void resumePresentationAfterPause() {
    }

    public void resumePresentationAfterSuspend() {
    }

    public void closePresenter() {
    }

    // Visibility is settled once here, apart from what updateEditingButtons changes later. The
    // save button follows isSaveable, the cast button shows only when casting is enabled and a
    // device is available, and the menu button is always hidden.
    private View createHeaderOverlayLayout(LayoutInflater layoutInflater) {
        View headerOverlay = layoutInflater.inflate(R.layout.media_presenter_header, null, false);
        headerOverlay.findViewById(R.id.menu_button).setVisibility(View.GONE);
        this.mTitleView = (TextView) headerOverlay.findViewById(R.id.title_view);
        this.mEditButton = (ImageButton) headerOverlay.findViewById(R.id.edit_button);
        this.mEditButton.setOnClickListener(view -> onEdit());
        this.mSaveToDeviceButton = (ImageButton) headerOverlay.findViewById(R.id.save_to_device_button);
        this.mSaveToDeviceButton.setVisibility(isSaveable() ? View.VISIBLE : View.GONE);
        this.mSaveToDeviceButton.setOnClickListener(view -> onSaveToDevice());
        this.mChromeCastButton = (ChromeDevicePickerButton) headerOverlay.findViewById(R.id.chrome_device_picker_button);
        this.mChromeCastButton.setOriginLocation(getChromecastButtonOrigin());
        if (FeatureFlags.chromecastEnabled && ChromecastManager.getInstance().hasAvailableDevices()) {
            this.mChromeCastButton.setVisibility(View.VISIBLE);
        } else {
            this.mChromeCastButton.setVisibility(View.GONE);
        }
        this.mShareButton = (Button) headerOverlay.findViewById(R.id.share_button);
        this.mShareButton.setVisibility(View.VISIBLE);
        this.mStickersButton = (ImageButton) headerOverlay.findViewById(R.id.stickers_button);
        this.mStickersButton.setVisibility(View.VISIBLE);
        this.mStickersButton.setOnClickListener(view -> handleStickersButton());
        this.mEmojimaticsButton = (ImageButton) headerOverlay.findViewById(R.id.emojimatics_button);
        this.mEmojimaticsButton.setVisibility(!UIUtils.isEmojimaticsSupported() ? View.GONE : View.VISIBLE);
        this.mEmojimaticsButton.setOnClickListener(view -> handleEmojimaticsButton());
        this.mShareButton.setOnClickListener(view -> handleShareButton());
        // Until first run is done and not bypassed, the edit, cast, share and sticker buttons are
        // hidden. updateEditingButtons does nothing in that state, so they stay hidden; the
        // emojimatics button keeps the visibility set above.
        if (!isFirstRunCompleted() && !AppConfiguration.getInstance().isFirstRunBypassed()) {
            this.mEditButton.setVisibility(View.GONE);
            this.mChromeCastButton.setVisibility(View.GONE);
            this.mShareButton.setVisibility(View.GONE);
            this.mStickersButton.setVisibility(View.GONE);
        }
        onHeaderOverlayLayoutCreated(headerOverlay);
        return headerOverlay;
    }

    // Swaps the entity without touching the contexts, title or upload state, and keeps the
    // transfer observer pointed at the new entity.
    protected final synchronized void xSetBoundMediaEntity(MediaEntity mediaEntity) {
        this.mMediaEntity = mediaEntity;
        updateMediaTransferObserver();
    }

    protected final synchronized boolean isPrimaryPage() {
        return this.mIsPrimaryPage;
    }

    protected final synchronized boolean getShouldPrepareForAutoStart() {
        return this.mShouldPrepareForAutoStart;
    }

    protected final synchronized boolean isResume() {
        return this.mIsResume;
    }

    protected String getString(int resId) {
        return getResources().getString(resId);
    }

    protected Resources getResources() {
        return App.getInstance().getResources();
    }

    // Unchecked cast: a bound group or other non-MediaItem entity throws ClassCastException, and
    // an unbound page returns null.
    public final MediaItem getPresentedItem() {
        return (MediaItem) getBoundMediaEntity();
    }

    public final synchronized View getRootView() {
        return this.mRootView;
    }

    protected final synchronized UploadingStates getUploadingState() {
        return this.mUploadingState;
    }

    protected final synchronized void setUploadingState(UploadingStates state) {
        this.mUploadingState = state;
    }

    protected final void finishPresentation() {
        if (this.mPageController != null) {
            this.mPageController.pageControllerFinishPresentation();
        }
    }

    // Every UI-affecting callback in this class goes through this app-level poster, not through a
    // view's handler.
    protected final void runOnUiThread(Runnable runnable) {
        App.getInstance().postOnUiThread(runnable);
    }

    // The capability checks default to false. isSaveable is read only when the header is built,
    // isEditable and areStickersApliable on each updateEditingButtons call, isHeaderTitleVisible
    // on each bind, and isPageContentCastable on focus and on destroy.
    protected boolean isSaveable() {
        return false;
    }

    protected boolean isEditable() {
        return false;
    }

    protected boolean areStickersApliable() {
        return false;
    }

    protected boolean isHeaderTitleVisible() {
        return false;
    }

    protected boolean isPageContentCastable() {
        return false;
    }

    protected boolean isScrollableHorizontally() {
        return false;
    }

    protected boolean canScrollHorizontally(MotionEvent event, float rawX, float rawY) {
        return false;
    }

    protected boolean isScrollableVertically() {
        return false;
    }

    protected boolean canScrollVertically(MotionEvent event, float rawX, float rawY) {
        return false;
    }

    // Null-safe, so it can be called before instantiate has created the button.
    protected final void setShareButtonEnabled(boolean isEnabled) {
        if (this.mShareButton != null) {
            this.mShareButton.setEnabled(isEnabled);
        }
    }

    protected final void setChromeCastButtonEnabled(boolean isEnabled) {
        if (this.mChromeCastButton != null) {
            this.mChromeCastButton.setEnabled(isEnabled);
        }
    }

    // Returns an empty string while unbound; the title itself may still be null, and
    // setHeaderTitle handles that.
    protected String getHeaderTitle() {
        MediaEntity mediaEntity = this.mMediaEntity;
        return mediaEntity != null ? mediaEntity.getTitle() : "";
    }

    protected final void setHeaderTitle(String title) {
        TextView titleView = this.mTitleView;
        if (titleView != null) {
            titleView.setText(title == null ? "" : title);
        }
    }

    public final MediaTransferObserver viewProviderGetMediaTransferObserver() {
        return this.mMediaTransferObserver;
    }

    // Setting a controller turns paging on at once, which clears any earlier disable request made
    // through setIsPagingEnabled.
    protected final void setPageController(PageController pageController) {
        this.mPageController = pageController;
        if (this.mPageController != null) {
            this.mPageController.pageControllerSetIsPagingEnabled(true);
        }
    }

    protected final void setIsPagingEnabled(boolean isPagingEnabled) {
        if (this.mPageController != null) {
            this.mPageController.pageControllerSetIsPagingEnabled(isPagingEnabled);
        }
    }

    protected final boolean isChromeSessionActive() {
        return FeatureFlags.chromecastEnabled && ChromecastManager.getInstance().isSessionActive();
    }

    protected final boolean isFirstRunCompleted() {
        return FirstRunController.isFirstRunDone();
    }

    // False while unbound; otherwise true exactly when bit 262144 of the entity's flags is set. It
    // suppresses the remove-style and 4 actions in createAllowedActionSet.
    protected final boolean isTransientLocalItem() {
        MediaEntity mediaEntity = getBoundMediaEntity();
        return mediaEntity != null && (mediaEntity.getFlags() & 262144) != 0;
    }

    // Marks the entity without a completion handler, so the result is neither awaited nor checked.
    protected void markMediaEntityAsWatched() {
        MediaEntity mediaEntity = getBoundMediaEntity();
        if (mediaEntity == null) {
            return;
        }
        ActionManager actionManager = ActionManager.getInstance();
        if (actionManager.canMarkAsWatched(mediaEntity)) {
            actionManager.markAsWatched(mediaEntity, (ActionManager.CompletionHandler) null);
        }
    }

    protected final void setIsTimeoutModeEnabled(boolean isTimeoutModeEnabled) {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.setIsTimeoutModeEnabled(isTimeoutModeEnabled);
        }
    }

    // Matches on global id rather than object identity, so a refreshed copy of the same item still
    // counts as bound. If either entity is null, or the page entity's global id is null, the
    // result is false.
    public boolean isPageBoundToMediaEntity(MediaEntity mediaEntity) {
        String pageEntityGlobalId;
        boolean isPageBoundToMediaEntity = false;
        if (!(this.mMediaEntity == null || mediaEntity == null)) {
            pageEntityGlobalId = this.mMediaEntity.getGlobalId();
            if (!(pageEntityGlobalId == null || !pageEntityGlobalId.equals(mediaEntity.getGlobalId()))) {
                isPageBoundToMediaEntity = true;
            }
        }
        return isPageBoundToMediaEntity;
    }

    // Dereferences mMediaEntity, so the page must be bound. The entity must also be neither
    // trashed nor protected and must carry a location flag from the 33291 mask.
    protected final boolean canDisplayRtOptions() {
        return UIUtils.isStoriesSupported() && !this.mMediaEntity.isTrashed() && !this.mMediaEntity.isProtected() && IMPUtil.hasLocationFlags(this.mMediaEntity, 33291);
    }

    protected final void setAlternateHeaderView(View view) {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.setAlternateHeaderOverlay(view);
        }
    }

    protected final void setUpsellHeaderView(View view) {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.setUpsellHeaderOverlay(view);
        }
    }

    public final View viewProviderGetHeaderView() {
        return this.mHeaderOverlay;
    }

    public final View viewProviderGetFooterView() {
        return this.mFooterOverlay;
    }

    public boolean viewProviderIsOverlayTimeOutEnabled() {
        return false;
    }

    protected final MediaPresenterPagerOverlay getPagerOverlay() {
        return this.mPagerOverlay;
    }

    protected final boolean isOverlayShown() {
        return this.mPagerOverlay != null && this.mPagerOverlay.isOverlayShown();
    }

    // Returns the overlay's timeout, or -1 when no overlay is attached.
    protected final int getOverlayTimeOut() {
        if (this.mPagerOverlay != null) {
            return this.mPagerOverlay.getOverlayTimeOut();
        }
        return -1;
    }

    protected final void showOverlay(int timeout, boolean force) {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.showOverlay(timeout, force);
        }
    }

    protected final void showOverlay(int timeout) {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.showOverlay(timeout);
        }
    }

    protected final void showOverlay() {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.showOverlay();
        }
    }

    protected final void hideOverlay() {
        hideOverlay(true);
    }

    protected final void toggleOverlay() {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.toggleOverlay();
        }
    }

    // Also dismisses and forgets any open menu controller, even when no overlay is attached.
    protected final void hideOverlay(boolean animated) {
        if (this.mPagerOverlay != null) {
            this.mPagerOverlay.hideOverlay(animated);
        }
        if (this.mMenuController != null) {
            this.mMenuController.dismiss();
            this.mMenuController = null;
        }
    }

    // Only MediaItems are refreshed. A composite item queries exclusively for its source items'
    // ids with predicate mode 5; any other item queries its own id with mode 0. A composite with
    // no sources issues no query, so the handler is never called.
    protected void refreshMediaEntity(MediaItemRefreshCompletionHandler completionHandler) {
        MediaEntity mediaEntity = getBoundMediaEntity();
        if (mediaEntity instanceof MediaItem) {
            boolean exclusiveRefresh = ((MediaItem) mediaEntity).isComposite();
            boolean validQuery = true;
            MediaQuery query = new MediaQuery(0);
            query.setLimit(10, Integer.MAX_VALUE);
            query.setExclusive(exclusiveRefresh);
            if (exclusiveRefresh) {
                List<MediaItem> mediaItems = ((EditableMediaItem) mediaEntity).getSourceItems();
                if (mediaItems.size() > 0) {
                    List<Long> idList = new ArrayList<>();
                    for (MediaItem mediaItem : mediaItems) {
                        idList.add(mediaItem.getId());
                    }
                    query.addPredicate(new MediaPropertyPredicate(idList, MediaRecord.PROPERTY_ID, 5));
                } else {
                    validQuery = false;
                }
            } else {
                query.addPredicate(new MediaPropertyPredicate(Long.valueOf(mediaEntity.getId()), MediaRecord.PROPERTY_ID, 0));
            }
            if (validQuery) {
                MediaLibrary library = MediaLibrary.getInstance();
                // The result is applied on the UI thread, and only if the page is still bound to
                // an entity with the captured entity's global id. A rebind in the meantime drops
                // the result and skips the handler.
                library.queryAsync(query, new MediaLibraryListener<MediaItem>() {
                    public void mediaLibraryDidFinishQuery(MediaLibrary mediaLibrary, MediaQuery queryInfo, MediaQueryResult<MediaItem> result, Exception exception) {
                        MediaPresenterPage.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (MediaPresenterPage.this.isPageBoundToMediaEntity(mediaEntity)) {
                                    MediaItem item = result.first();
                                    boolean itemRefreshSucceeded = item != null;
                                    // The first result replaces the bound entity only when the
                                    // current binding is still a MediaItem. A cloud item on it
                                    // sets UploadDone, which also covers uploads finished while no
                                    // observer was listening.
                                    if (itemRefreshSucceeded && MediaPresenterPage.this.mMediaEntity instanceof MediaItem) {
                                        MediaPresenterPage.this.mMediaEntity = item;
                                        MediaPresenterPage.this.updateMediaTransferObserver();
                                        if (((MediaItem) MediaPresenterPage.this.mMediaEntity).getCloudItem() != null) {
                                            MediaPresenterPage.this.setUploadingState(UploadingStates.UploadDone);
                                        }
                                    }
                                    if (completionHandler != null) {
                                        completionHandler.onMediaItemRefreshCompleted(itemRefreshSucceeded);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    // The observer and the page must point at the same entity; every place that replaces
    // mMediaEntity, except resetPage, calls this.
    protected final void updateMediaTransferObserver() {
        if (this.mMediaTransferObserver != null) {
            this.mMediaTransferObserver.setMediaEntity(this.mMediaEntity);
        }
    }

    // Worked through the masks. For an OAuth parent partner the result is true only when a bit of
    // 20 is set and no bit of 32771 or 8 is set. Otherwise any bit of 32771 gives false, and else
    // the result is true when a bit of 20 or 8 is set. For example, flags 8 give true normally but
    // false for a partner, and flags 4 give true in both cases.
    protected boolean isItemOnlyOnConnectedDevice(MediaEntity mediaEntity) {
        boolean isOnlyOnDevice = true;
        int itemFlags = mediaEntity.getLocationFlags();
        boolean isLocal = (itemFlags & 20) != 0;
        boolean isOnPhone = (32771 & itemFlags) != 0;
        boolean isOnCloud = (itemFlags & 8) != 0;
        if (IMPUtil.isOAuthParentPartner()) {
            if (!isLocal || isOnPhone || isOnCloud) {
                isOnlyOnDevice = false;
            }
            return isOnlyOnDevice;
        }
        if (!isLocal && !isOnCloud) {
            isOnlyOnDevice = false;
        }
        if (!isOnPhone) {
            return isOnlyOnDevice;
        }
        return false;
    }

    // Does nothing before first run completes, unless first run is bypassed. Any current cast
    // session hides edit, stickers and emojimatics; emojimatics additionally needs stickers to be
    // applicable and the feature to be supported.
    private void updateEditingButtons() {
        if (isFirstRunCompleted() || AppConfiguration.getInstance().isFirstRunBypassed()) {
            boolean hasChromeCastSession = ChromecastManager.getInstance().getCurrentSession() != null;
            int i = View.VISIBLE;
            this.mEditButton.setVisibility(hasChromeCastSession || !isEditable() ? View.GONE : View.VISIBLE);
            this.mStickersButton.setVisibility(hasChromeCastSession || !areStickersApliable() ? View.GONE : View.VISIBLE);
            ImageButton imageButton = this.mEmojimaticsButton;
            if (hasChromeCastSession || !areStickersApliable() || !UIUtils.isEmojimaticsSupported()) {
                i = View.GONE;
            }
            imageButton.setVisibility(i);
        }
    }

    // Requires a bound entity. It is called before the title-affecting actions 4, 17 and 38.
    private void storeCurrentTitle() {
        this.mTitleBeforeRename = getBoundMediaEntity().getTitle();
    }

    // The != test compares string references. Any other String instance is reported at once; the
    // same instance triggers a library refresh, and the refreshed title is reported only if that
    // refresh succeeds.
    protected void checkForTitleChange() {
        String title = getBoundMediaEntity().getTitle();
        if (this.mTitleBeforeRename != title) {
            onMediaTitleDidChange(title);
        } else {
            refreshMediaEntity(new MediaItemRefreshCompletionHandler() {
                public void onMediaItemRefreshCompleted(boolean refreshSucceeded) {
                    if (refreshSucceeded) {
                        MediaPresenterPage.this.onMediaTitleDidChange(MediaPresenterPage.this.getBoundMediaEntity().getTitle());
                    }
                }
            });
        }
    }

    // Bit 1 set, or a share state of exactly 0, counts as mine. For example, state 0 or 5 is mine,
    // and 5 also passes isEntitySharedToMe through bit 4.
    private boolean isEntityMine(MediaEntity mediaEntity) {
        int shareState = mediaEntity.getShareState();
        return (shareState & 1) != 0 || shareState == 0;
    }

    private boolean isEntitySharedToMe(MediaEntity mediaEntity) {
        return (mediaEntity.getShareState() & 4) != 0;
    }

    // Requires a page controller. remove takes the int position as an index. The list is a copy,
    // so the controller's own list is not changed.
    protected final void handleRemoveItemAction() {
        List<MediaEntity> currentPageEntities = new ArrayList<>(this.mPageController.pageControllerGetPresentationInfo().getMediaEntities());
        currentPageEntities.remove(this.mPagePosition);
        int trimedListSize = currentPageEntities.size();
        if (trimedListSize == 0) {
            this.mPageController.pageControllerFinishPresentation();
            return;
        }
        int lastPagePosition = trimedListSize - 1;
        int newPagePosition = this.mPagePosition;
        // Clamps to the new last index. Removing position 2 of 3 leaves size 2, so the new
        // position is 1. Removing position 0 of 3 stays at 0 and shows the item that followed.
        if (newPagePosition > lastPagePosition) {
            newPagePosition = Math.max(0, newPagePosition - 1);
        }
        MediaPresentationInfo presentationInfo = MediaPresentationInfo.getPresentationInfoForEntities(currentPageEntities.get(newPagePosition), currentPageEntities);
        presentationInfo.setGroupContext(this.mGroupContext);
        presentationInfo.setSocialContext(this.mOriginalSocialContext);
        this.mPageController.pageControllerRestartPresentation(presentationInfo);
    }

    // Groups get action 17 and other entities get 4. Both are codes that make the listener
    // callbacks capture the title before the action and check it afterwards.
    protected void onEdit() {
        MediaActionViewController actionViewController = new MediaActionViewController();
        MediaEntity entity = getBoundMediaEntity();
        actionViewController.setSelection(new Selection(entity), null);
        actionViewController.setListener(this);
        actionViewController.performAction(entity instanceof MediaItemGroup ? 17 : 4);
    }

    // No listener is set, so this controller's callbacks never reach this page.
    protected void handleShareButton() {
        MediaActionViewController actionViewController = new MediaActionViewController();
        MediaEntity entity = getBoundMediaEntity();
        actionViewController.setSelection(new Selection(entity), null);
        actionViewController.purchaseAndShare();
    }

    // The page must be bound to a MediaItem, or EditorModel receives null. When the modal closes
    // with a saved project, the gallery presentation ends and the Home activity refreshes its
    // gallery.
    protected void handleStickersButton() {
        StickeredPhotoEditorViewController editor = new StickeredPhotoEditorViewController();
        editor.setEditSource(8);
        editor.setProject(new EditorModel(getBoundMediaItem()));
        editor.showModal((Presented,result)->{
            if (editor.isSaved()) {
                GalleryViewController.endPresentation();
                ((Home) editor.getActivity()).refreshGallery();
            }});
    }

    // The completion handler casts the presented controller to EmojimaticsPreviewController and,
    // on save, ends the presentation and refreshes the gallery. showModal gets an empty handler of
    // its own.
    protected void handleEmojimaticsButton() {
        EventTracker.getInstance().trackEmojimaticsOrigin(EventTracker.EmojimaticsOrigination.PHOTOS_VIDEOS);
        EmojimaticsEditorController controller = new EmojimaticsEditorController();
        controller.setEditSource(8);
        controller.setSource(new EmojimaticSource(getBoundMediaItem()));
        controller.setCompletionHandler((presented,result)->{
            if (((EmojimaticsPreviewController) presented).isSaved()) {
                GalleryViewController.endPresentation();
                ((Home) presented.getActivity()).refreshGallery();
            }});
        controller.showModal((presented, result) -> {
        });
    }

    // Actions 7, 8, 28, 12 and 13 are always offered, while 18, 6 and 9 depend on configuration.
    // At most one remove-style set (5, 14, 15 or 16, the codes handled by handleRemoveItemAction
    // where present) is added, and only when the item is not transient and no bit of mask 532 is
    // set.
    protected ActionSet createAllowedActionSet(int position) {
        ActionSet actionSet = new ActionSet();
        if (AppConfiguration.getInstance().isExtraActionEnabled()) {
            actionSet.add(18);
        }
        actionSet.add(7);
        actionSet.add(8);
        if (UIUtils.areAdvancedActionsEnabled()) {
            actionSet.add(6);
            actionSet.add(9);
        }
        actionSet.add(28);
        MediaEntity entity = getBoundMediaEntity();
        int deviceFlags = entity.getDevice().getType();
        boolean isTransient = isTransientLocalItem();
        // Editable items test their location flags against 532, and other entities test their
        // device type. For example, device type 1 gives 1 & 532 = 0, so the check passes.
        if (!((entity instanceof EditableMediaItem) ? (entity.getLocationFlags() & 532) != 0 : (deviceFlags & 532) != 0) && !isTransient) {
            // Inside a group, the group's ownership and device decide. A group whose device id
            // equals the literal and that is mine gets 15; otherwise device type 1 gets 5, and a
            // group shared to me gets 14. Outside a group, a mine entity gets 5, and one shared to
            // me gets 16 and 14.
            if (this.mGroupContext != null) {
                if ("RPCLOUD".equals(this.mGroupContext.getDeviceId()) && isEntityMine(this.mGroupContext)) {
                    actionSet.add(15);
                } else if (deviceFlags == 1) {
                    actionSet.add(5);
                } else if (isEntitySharedToMe(this.mGroupContext)) {
                    actionSet.add(14);
                }
            } else if (isEntityMine(entity)) {
                actionSet.add(5);
            } else if (isEntitySharedToMe(entity)) {
                actionSet.add(16);
                actionSet.add(14);
            }
        }
        if (!isTransient) {
            actionSet.add(4);
        }
        actionSet.add(12);
        actionSet.add(13);
        return actionSet;
    }

    // Calls showOverlay again while the overlay is shown and leaves a hidden overlay hidden.
    protected void onPageScrolled(int scrollState, int tag, MediaPresenterAdapter.ScrollingDirection direction) {
        if (isOverlayShown()) {
            showOverlay();
        }
    }

    // Codes 4, 17 and 38 first check for a title change; the subclass hook then runs for every
    // code.
    public final void mediaActionViewControllerActionDidComplete(final MediaActionViewController actionController, final int action, final Object tag) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch (action) {
                    case 4:
                    case 17:
                    case 38:
                        MediaPresenterPage.this.checkForTitleChange();
                        break;
                }
                MediaPresenterPage.this.onMediaActionViewControllerActionDidComplete(actionController, action, tag);
            }
        });
    }

    public final void mediaActionViewControllerPresentationDidComplete(final MediaActionViewController actionController, final int action, final boolean isCancelled) {
        runOnUiThread(new Runnable() {
            public void run() {
                MediaPresenterPage.this.onMediaActionViewControllerPresentationDidComplete(actionController, action, isCancelled);
            }
        });
    }

    // Codes 4, 17 and 38 capture the title and then reach the hook. Codes 5, 15 and 16 restart the
    // presentation without the removed item and return before the hook.
    public final void mediaActionViewControllerWillPerformAction(MediaActionViewController actionController, final int action) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch (action) {
                    case 4:
                    case 17:
                    case 38:
                        MediaPresenterPage.this.storeCurrentTitle();
                        break;
                    case 5:
                    case 15:
                    case 16:
                        MediaPresenterPage.this.handleRemoveItemAction();
                        return;
                }
                MediaPresenterPage.this.onMediaActionViewControllerWillPerformAction(actionController, action);
            }
        });
    }

    // Any cast event refreshes the buttons, because an active session hides the editing buttons.
    public void onEvent(ChromecastEvent event) {
        updateEditingButtons();
        switch (event) {
            default:
                return;
        }
    }

    // Posted to the view's queue, so the hit rect is read after the layout pass. The delegate
    // forwards touches inside the buy layout's bounds to the smaller button, and it is installed
    // on the button's parent.
    protected void setupUpsellHeaderOverlay() {
        this.mUpsellHeaderOverlayButton = (Button) this.mUpsellHeaderOverlay.findViewById(R.id.top_upsell_view_button_buy);
        this.mUpsellHeaderOverlay.post(new Runnable() {
            public void run() {
                LinearLayout buyLayout = (LinearLayout) MediaPresenterPage.this.mUpsellHeaderOverlay.findViewById(R.id.top_upsell_view_linear_layout_buy);
                if (buyLayout != null) {
                    Rect buttonHitRect = new Rect();
                    buyLayout.getHitRect(buttonHitRect);
                    TouchDelegate touchDelegate = new TouchDelegate(buttonHitRect, MediaPresenterPage.this.mUpsellHeaderOverlayButton);
                    if (View.class.isInstance(MediaPresenterPage.this.mUpsellHeaderOverlayButton.getParent())) {
                        ((View) MediaPresenterPage.this.mUpsellHeaderOverlayButton.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            }
        });
    }

    protected View getUpsellOverlayHeaderView() {
        return this.mUpsellHeaderOverlay;
    }

    // Status 0, 9 and 10 set both skip preferences and remove the banner. Status 2, 6, 7 and 11
    // show the same failure alert and track a failure, 3 alerts without tracking, 1 tracks a
    // cancellation, and 4 offers the store when the confirmation returns action 1. Any other
    // status does nothing.
    public void handlePurchaseFinished(int status) {
        Map<String, String> extraInfo = new HashMap();
        extraInfo.put("Origination", "Story_Upsell_Banner");
        Offer offer = GooglePlayPurchase.getInstance().getStoriesOffer();
        switch (status) {
            case 0:
                AppSettings.putBoolean(SHOULD_SKIP_STORY_CREATOR_UPSELL_HEADER_OVERLAY_PREF_KEY, true);
                AppSettings.putBoolean(SHOULD_SKIP_VIDEO_PLAYBACK_UPSELL_HEADER_OVERLAY_PREF_KEY, true);
                setUpsellHeaderView(null);
                EventTracker.getInstance().trackPurchaseCompleted(offer, extraInfo);
                return;
            case 1:
                EventTracker.getInstance().trackPurchaseCancelled(offer, extraInfo);
                return;
            case 2:
                AlertPresenter.showAlert(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackPurchaseFailed(offer, extraInfo);
                return;
            case 3:
                AlertPresenter.showAlert(R.string.purchase_incomplete, R.string.cannot_deliver_purchase, R.string.ok, null);
                return;
            case 4:
                AlertPresenter.showConfirmation(R.string.offer_expired, R.string.offer_not_available, R.string.update, R.string.cancel, new ViewController.PresentationCompletionHandler() {
                    public void viewControllerDidFinishPresentation(ViewController controller, int actionId) {
                        if (actionId == 1) {
                            MediaPresenterPage.this.gotoPlaystore();
                        }
                    }
                });
                return;
            case 6:
                AlertPresenter.showAlert(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackPurchaseFailed(offer, extraInfo);
                return;
            case 7:
                AlertPresenter.showAlert(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackPurchaseFailed(offer, extraInfo);
                return;
            case 9:
                AppSettings.putBoolean(SHOULD_SKIP_STORY_CREATOR_UPSELL_HEADER_OVERLAY_PREF_KEY, true);
                AppSettings.putBoolean(SHOULD_SKIP_VIDEO_PLAYBACK_UPSELL_HEADER_OVERLAY_PREF_KEY, true);
                setUpsellHeaderView(null);
                AlertPresenter.showMessage(R.string.verizon_billing_this_story_is_already_purchased, null);
                return;
            case 10:
                AppSettings.putBoolean(SHOULD_SKIP_STORY_CREATOR_UPSELL_HEADER_OVERLAY_PREF_KEY, true);
                AppSettings.putBoolean(SHOULD_SKIP_VIDEO_PLAYBACK_UPSELL_HEADER_OVERLAY_PREF_KEY, true);
                setUpsellHeaderView(null);
                AlertPresenter.showAlert(R.string.verizon_billing_your_account_is_already_paid, R.string.verizon_billing_you_already_have_paid_account, null);
                return;
            case 11:
                AlertPresenter.showAlert(R.string.purchase_incomplete, R.string.cannot_complete_purchase, R.string.ok, null);
                EventTracker.getInstance().trackPurchaseFailed(offer, extraInfo);
                return;
            default:
                return;
        }
    }

    // Persists the skip flag for the given key and removes the banner from the overlay, if one is
    // attached.
    protected void handleCancelUpsellHeaderOverlayButtonClick(String preferenceKey) {
        AppSettings.putBoolean(preferenceKey, true);
        setUpsellHeaderView(null);
    }

    protected void handleUpsellHeaderOverlayButtonClick(BillingChannel.PurchaseFinishedHandler source) {
        AppConfiguration.getInstance().startUpgradePurchase(source);
    }

    // Falls back to the web URI when no activity can handle the first intent. An error from the
    // fallback start is not caught.
    private void gotoPlaystore() {
        try {
            App.getInstance().getCurrentActivity().startActivity(new Intent("android.intent.action.VIEW", IMPUtil.PLAY_STORE_URI));
        } catch (ActivityNotFoundException e) {
            App.getInstance().getCurrentActivity().startActivity(new Intent("android.intent.action.VIEW", IMPUtil.WEB_STORE_URI));
        }
    }

    // Reacts only to state changes of transfers whose item matches the bound entity by global id.
    // For remote device type 8, states 2, 4, and 5 or 6 map to upload started, completed and
    // failed; for other device types only state 4 triggers a refresh.
    private class CustomMediaTransferObserver extends MediaTransferObserver {
        private CustomMediaTransferObserver() {
        }

        public void handleNotification(String name, Object data, Object sender) {
            if (name.equals("transfer.state.change")) {
                Transfer transfer = (Transfer) sender;
                if (MediaPresenterPage.this.isPageBoundToMediaEntity(transfer.getMediaItem())) {
                    if (transfer.getRemoteDeviceType() == 8) {
                        switch (transfer.getState()) {
                            case 2:
                                MediaPresenterPage.this.onCloudUploadStarted();
                                break;
                            case 4:
                                MediaPresenterPage.this.onCloudUploadCompleted();
                                break;
                            case 5:
                            case 6:
                                MediaPresenterPage.this.onCloudUploadFailed();
                                break;
                        }
                    } else if (transfer.getState() == 4) {
                        MediaPresenterPage.this.onTransferCompleted();
                    }
                }
            }
            // Every notification, including ignored ones, is still passed to the base observer.
            super.handleNotification(name, data, sender);
        }
    }

    // The four pager-overlay callbacks pass straight through to the protected hooks; the will-hide
    // and will-show results go back to the overlay.
    public final void pagerOverlayDidHide() {
        onPagerOverlayDidHide();
    }

    public final void pagerOverlayDidShow() {
        onPagerOverlayDidShow();
    }

    public final boolean pagerOverlayWillHide() {
        return onPagerOverlayWillHide();
    }

    public final boolean pagerOverlayWillShow() {
        return onPagerOverlayWillShow();
    }

    // Refreshes the bound item and calls handleOnItemRefreshed only when the refresh returned an
    // item.
    private void onTransferCompleted() {
        refreshMediaEntity(new MediaItemRefreshCompletionHandler() {
            public void onMediaItemRefreshCompleted(boolean refreshSucceeded) {
                if (refreshSucceeded) {
                    MediaPresenterPage.this.handleOnItemRefreshed();
                }
            }
        });
    }
}
