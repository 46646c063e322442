package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.AvatarPlaceholders;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay container view class of the Media Presenter. Contains the top social view that
 * shows the shared media source, and is the container for the header and footer views
 * supplied by a ViewProvider.
 * <p>
 * The class takes care of showing/hiding its overlay frame and also monitors the visibility of the
 * system bars to show the overlay when the system bars become visible.
 * <p>
 * To respond to the overlay visibility events, an OnVisibilityChangeListener
 * needs to be assigned to the pager overlay.
 */
public final class MediaPresenterPagerOverlay extends FrameLayout implements View.OnSystemUiVisibilityChangeListener {

    // number of milliseconds to pass before we hide the toolbar
    private static final int OVERLAY_TIMEOUT = 6000;

    /**
     * Timeouts are compared against this value with ">", so any negative timeout means the overlay
     * stays until hidden explicitly.
     */
    private static final long OVERLAY_TIMEOUT_INFINITE = -1;    // constant value for infinite overlay timeout
    private static final long ANIMATION_DURATION = 250;

    /**
     * Inner interface implemented by provider to provide the overlay with all required dependencies
     */
    public interface ViewProvider {
        View viewProviderGetHeaderView();

        View viewProviderGetFooterView();

        MediaTransferObserver viewProviderGetMediaTransferObserver();

        boolean viewProviderIsOverlayTimeOutEnabled();  // must be true for the overlay to auto hide
    }

    /**
     * Interface implemented by components that are interested to know about
     * overlay visibility changes
     */
    public interface OnVisibilityChangeListener {

        /**
         * Gives the opportunity to hide the overlay
         *
         * @return true if the receiver allows the overlay to hide, false if overlay hide should be aborted
         */
        boolean pagerOverlayWillHide();

        /**
         * Indicates that the overlay is hidden
         */
        void pagerOverlayDidHide();

        /**
         * Gives the opportunity to show the overlay
         *
         * @return true if the receiver allows the overlay to show, false if overlay show should be aborted
         */
        boolean pagerOverlayWillShow();

        /**
         * Indicates that the overlay is shown
         */
        void pagerOverlayDidShow();
    }

    private static final String MARK = "MediaPresenterPagerOverlay ";
    private ViewGroup mOverlayFrame;
    private ViewGroup mHeaderOverlayFrame; // primary header view frame
    private ViewGroup mAlternateHeaderOverlayFrame; // secondary header view frame
    private ViewGroup mFooterOverlayFrame; // footer view frame
    private ViewGroup mHeaderOverlayRoot; // root header overlay view that contains the social and primary view frames

    private ViewGroup mUpsellHeaderOverlayFrame;

    private MediaEntity mMediaEntity;
    private ShareEvent mShareEvent;
    private boolean mIsVisible;
    private boolean mIsAnimationInProgress;

    private OnVisibilityChangeListener mVisibilityChangeListener;
    private Handler mNavVisiblityHandler;
    private Handler mDelayedHandler;
    private boolean mIsTimeoutModeEnabled;
    private int mCurrentOverlayTimeOut = OVERLAY_TIMEOUT;

    public MediaPresenterPagerOverlay(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        init(context);
    }

    public MediaPresenterPagerOverlay(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public MediaPresenterPagerOverlay(Context context) {
        super(context);
        init(context);
    }

    /**
     * Initialize the overlay
     *
     * @param context Context of the calling component
     */
    private void init(Context context) {
        inflate(context, R.layout.media_presenter_pager_overlay, this);

        mHeaderOverlayRoot = (ViewGroup) findViewById(R.id.header_overlay);
        mTopSocialView = (ViewGroup) findViewById(R.id.top_social_view);
        mTopSocialViewAvatarImage = (ImageView) mTopSocialView.findViewById(R.id.top_social_view_avatar_icon);
        mTopSocialViewName = (TextView) mTopSocialView.findViewById(R.id.top_social_view_name);
        // Hidden until setShare binds a share with both entity and event.
        mTopSocialView.setVisibility(View.GONE);
        mTopSocialViewAvatarImage.setBorderWidthDips(2);

        mMediaTransferBar = (MediaTransferProgressView) findViewById(R.id.player_transfer_bar);
        mMediaTransferBar.setTransferDisplayOptions(1);
        // Hidden until a provider supplies a media transfer observer.
        mMediaTransferBar.setVisibility(View.GONE);

        mOverlayFrame = (ViewGroup) findViewById(R.id.overlay_frame);
        mHeaderOverlayFrame = (ViewGroup) findViewById(R.id.header_overlay_frame);
        mAlternateHeaderOverlayFrame = (ViewGroup) findViewById(R.id.alternate_header_overlay_frame);
        mFooterOverlayFrame = (ViewGroup) findViewById(R.id.footer_overlay_frame);

        mUpsellHeaderOverlayFrame = (ViewGroup) findViewById(R.id.upsell_header_layout_frame);

        mAlternateHeaderOverlayFrame.setVisibility(View.GONE);
        mUpsellHeaderOverlayFrame.setVisibility(View.GONE);

        // start visible if nothing else tells us otherwise
        mIsVisible = true;
        // A Handler built with no arguments posts to the looper of the thread running the
        // constructor.
        mNavVisiblityHandler = new Handler();

        // onConfigurationChanged only fires on a change, so the initial orientation's padding is
        // applied here.
        updateSocialViewPadding(getResources().getConfiguration());

        setOnSystemUiVisibilityChangeListener(this);
    }

    /**
     * Will clean up allocated resources
     */
    public void doCleanUp() {

        if (mNavVisiblityHandler != null) {
            mNavVisiblityHandler.removeCallbacksAndMessages(null);
            mNavVisiblityHandler = null;
        }

        if (mDelayedHandler != null) {
            mDelayedHandler.removeCallbacksAndMessages(null);
            mDelayedHandler = null;
        }

        // clean up the header and footer frames
        mHeaderOverlayFrame.removeAllViews();
        // Only the header and footer frames are emptied; the alternate and upsell frames and the
        // transfer observer are left as they are.
        mFooterOverlayFrame.removeAllViews();
    }

    /**
     * Returns the currently registered OnVisibilityChangeListener
     *
     * @return The currently registered OnVisibilityChangeListener
     */
    public OnVisibilityChangeListener getOnVisibilityChangeListener() {
        return mVisibilityChangeListener;
    }

    /**
     * Returns the current overlay timeout value
     *
     * @return Current overlay timeout
     */
    public int getOverlayTimeOut() {
        // Returns the timeout of the last showOverlay call that was not vetoed, starting at 6000
        // ms.
        return mCurrentOverlayTimeOut;
    }

    /**
     * Hides (dismisses) the overlay view with animation
     */
    public void hideOverlay() {
        hideOverlay(true);
    }

    /**
     * Returns the overlay visibility
     *
     * @return True if the overlay is visible
     */
    public boolean isOverlayShown() {
        // False for the whole of a show or hide animation, so callers see the overlay as not shown
        // until it has fully settled.
        return (mIsVisible && !mIsAnimationInProgress);
    }

    /**
     * Configure the overlay UI according to environment settings
     *
     * @param config Environment configuration
     */
    @Override
    protected void onConfigurationChanged(Configuration config) {
        int smallHeight = getResources().getDimensionPixelSize(R.dimen.app_bar_height);
        updateSocialViewPadding(config);
        // Both header frames are reset to the app bar height, which the resources can define per
        // configuration.
        mOverlayFrame.getLayoutParams().height = smallHeight;
        mAlternateHeaderOverlayFrame.getLayoutParams().height = smallHeight;
        requestLayout();
    }

    /**
     * Overridden system UI visibility change callback
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // The FULLSCREEN bit being clear means the status bar is visible again.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            if (!isOverlayShown() && mNavVisiblityHandler != null) {
                // system bars are about to become visible, and the overlay is not showing
                // remove any delayed handlers and show overlay with a slight delay
                mNavVisiblityHandler.removeCallbacksAndMessages(null);
                mNavVisiblityHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showOverlay();
                    }
                }, 100);
            }
        }
    }

    /**
     * Sets or replaces the alternate header view; the primary overlay frame is hidden
     * while an alternate view is set and shown again when the view is null
     */
    public void setAlternateHeaderOverlay(View view) {
        if (mAlternateHeaderOverlayFrame != null) {
            // remove any existing views
            mAlternateHeaderOverlayFrame.removeAllViews();

            if (view != null) {
                mAlternateHeaderOverlayFrame.addView(view);
                mAlternateHeaderOverlayFrame.setVisibility(View.VISIBLE);
                // An alternate header replaces the whole overlay frame, not just the primary
                // header frame.
                mOverlayFrame.setVisibility(View.GONE);
            } else {
                mOverlayFrame.setVisibility(View.VISIBLE);
                mAlternateHeaderOverlayFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables the time out mode for the overlay
     *
     * @param timeOutModeEnabled Enable or disable the overlay timeout
     */
    public void setIsTimeoutModeEnabled(boolean timeOutModeEnabled) {
        mIsTimeoutModeEnabled = timeOutModeEnabled;

        if (!mIsTimeoutModeEnabled) {
            // timeout mode is being disabled, remove any delayed handlers
            if (mDelayedHandler != null) {
                mDelayedHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Sets an observer to be used with the overlay for any overlay visibility changes
     */
    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mVisibilityChangeListener = listener;
    }

    /**
     * Replaces the header and footer views and the media transfer observer with those of the given provider
     */
    public void setOverlayProvider(ViewProvider provider) {
        Logger.log("RP-Gallery", MARK + "setOverlayProvider");

        // remove old header and footer views
        mHeaderOverlayFrame.removeAllViews();
        mFooterOverlayFrame.removeAllViews();

        // clean up transfer observable and display when resetting the provider
        if (mMediaTransferObserver != null) {
            // The old observer is detached first so it stops driving the shared transfer bar
            // before a new one takes it over.
            mMediaTransferObserver.setDisplay(null);
            mMediaTransferBar.setVisibility(View.GONE);
            mMediaTransferObserver = null;
        }

        // A null provider leaves both frames empty and keeps the previous timeout mode.
        if (provider != null) {
            // Replaces the timeout mode without removing an already scheduled hide; the runnable's
            // own flag check covers that.
            mIsTimeoutModeEnabled = provider.viewProviderIsOverlayTimeOutEnabled();

            View headerView = provider.viewProviderGetHeaderView();
            if (headerView != null) {
                mHeaderOverlayFrame.addView(headerView);
            }

            View footerView = provider.viewProviderGetFooterView();
            if (footerView != null) {
                mFooterOverlayFrame.addView(footerView);
            }

            mMediaTransferObserver = provider.viewProviderGetMediaTransferObserver();
            if (mMediaTransferObserver != null) {
                mMediaTransferObserver.setDisplay(mMediaTransferBar);
            }
        }
    }

    /**
     * Sets the currently presented share (or null for own content)
     *
     * @param mediaEntity The presented media entity
     * @param shareEvent  The share event of the presented media
     */
    public void setShare(MediaEntity mediaEntity, ShareEvent shareEvent) {
        // Compares references, so passing the same objects again does not rebind even if their
        // contents changed.
        if ((mMediaEntity != mediaEntity) || (mShareEvent != shareEvent)) {
            mMediaEntity = mediaEntity;
            mShareEvent = shareEvent;

            // Both the entity and the share event are needed for the social bar; if either is null
            // the bar is hidden.
            if (mMediaEntity != null && mShareEvent != null) {
                onBindToShare(mMediaEntity, mShareEvent);
            } else {
                onBindToNullShare();
            }

            requestLayout();
        }
    }

    /**
     * Sets or replaces the upsell header view; the upsell frame is hidden when the view is null
     */
    public void setUpsellHeaderOverlay(View view) {
        if (mUpsellHeaderOverlayFrame != null) {
            // remove any existing views
            mUpsellHeaderOverlayFrame.removeAllViews();

            if (view != null) {
                mUpsellHeaderOverlayFrame.addView(view);
                mUpsellHeaderOverlayFrame.setVisibility(View.VISIBLE);
            } else {
                mUpsellHeaderOverlayFrame.setVisibility(View.GONE);
            }
        }
    }

    // MARK: Overlay visibility handlers

    /**
     * Shows (presents) the overlay view with animation
     */
    public void showOverlay() {
        showOverlay(OVERLAY_TIMEOUT, true);
    }

    /**
     * Toggles overlay visible/hidden state
     */
    public void toggleOverlay() {
        // Uses mIsVisible rather than isOverlayShown: during a show animation mIsVisible is still
        // false, so a toggle calls showOverlay again, which only re-arms the timer. During a hide
        // animation it calls hideOverlay, which returns at once.
        if (mIsVisible) {
            hideOverlay();
        } else {
            showOverlay();
        }
    }

    /**
     * Hides (dismisses) the overlay view possibly with animation
     *
     * @param animated Whether animation should be used to hide the overlay
     */
    public void hideOverlay(final boolean animated) {
        Logger.log("RP-Gallery", MARK + "hideOverlay: " + animated);

        // do nothing if we are in the middle of an animation or if already hidden
        // also, don't hide that overlay during casting
        if (!mIsVisible || mIsAnimationInProgress || ChromecastManager.isCasting())
            return;

        // A pending delayed show from a system bar change is dropped before asking the listener,
        // so it cannot reopen the overlay right after this hide. Without a listener that pending
        // show is kept.
        if (mVisibilityChangeListener != null) {
            if (mNavVisiblityHandler != null) {
                mNavVisiblityHandler.removeCallbacksAndMessages(null);
            }

            // A veto leaves mIsVisible and mIsAnimationInProgress unchanged.
            if (!mVisibilityChangeListener.pagerOverlayWillHide()) {
                // abort hide
                return;
            }
        }

        // Set before the animation starts so that show and hide calls made meanwhile are ignored.
        mIsAnimationInProgress = true;

        final List<Animator> animatorSetArray = new ArrayList<Animator>();

        AnimatorSet headerOverlayAnimatorSet = new AnimatorSet();
        headerOverlayAnimatorSet.setDuration(animated ? ANIMATION_DURATION : 0);
        headerOverlayAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility only flips when the animation ends. On cancel only the in-progress
                // flag is cleared and mIsVisible keeps its old value.
                mIsVisible = false;
                mIsAnimationInProgress = false;

                if (mVisibilityChangeListener != null) {
                    mVisibilityChangeListener.pagerOverlayDidHide();
                    // The system bars are hidden only when a listener is registered. Clearing
                    // SYSTEM_UI_FLAG_FULLSCREEN later, when the bars come back, triggers
                    // onSystemUiVisibilityChange and shows the overlay again.
                    setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mIsAnimationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });

        // The header slides up by its current height; before the first layout that height is 0 and
        // nothing moves.
        animatorSetArray.add(ObjectAnimator.ofFloat(mHeaderOverlayRoot, "TranslationY", 0.0f, -mHeaderOverlayRoot.getHeight()));
        // The footer is only moved when it holds a view at the time of the call, so an empty
        // footer frame keeps its translation.
        if (mFooterOverlayFrame.getChildCount() != 0) {
            animatorSetArray.add(ObjectAnimator.ofFloat(mFooterOverlayFrame, "TranslationY", 0.0f, mFooterOverlayFrame.getHeight()));
        }

        headerOverlayAnimatorSet.playTogether(animatorSetArray);
        headerOverlayAnimatorSet.start();
    }

    /**
     * Shows (presents) the overlay view with animation
     *
     * @param timeout The timeout value until which to hide the overlay (automatically)
     */
    public void showOverlay(int timeout) {
        showOverlay(timeout, true);
    }

    /**
     * Shows (presents) the overlay view, optionally with animation
     *
     * @param timeout  The timeout value until which to hide the overlay (automatically)
     * @param animated Whether animation should be used to show the overlay
     */
    public void showOverlay(int timeout, final boolean animated) {
        Logger.log("RP-Gallery", MARK + "showOverlay: " + timeout + "   " + animated);
        // Already visible or mid-animation: no new animation and no listener call, but the timeout
        // below is still applied.
        if (!mIsVisible && !mIsAnimationInProgress) {
            if (mVisibilityChangeListener != null) {
                if (!mVisibilityChangeListener.pagerOverlayWillShow()) {
                    // abort show
                    return;
                }
            }
            mIsAnimationInProgress = true;
            final List<Animator> animatorSetArray = new ArrayList<Animator>();

            AnimatorSet headerOverlayAnimatorSet = new AnimatorSet();
            headerOverlayAnimatorSet.setDuration(animated ? ANIMATION_DURATION : 0);
            headerOverlayAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mIsVisible = true;
                    mIsAnimationInProgress = false;

                    if (mVisibilityChangeListener != null) {
                        mVisibilityChangeListener.pagerOverlayDidShow();
                        // Leaves out FULLSCREEN and HIDE_NAVIGATION so the system bars reappear
                        // together with the overlay; the layout flags keep the content from
                        // resizing.
                        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mIsAnimationInProgress = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animatorSetArray.add(ObjectAnimator.ofFloat(mHeaderOverlayRoot, "TranslationY", -mHeaderOverlayRoot.getHeight(), 0.0f));
            if (mFooterOverlayFrame.getChildCount() != 0) {
                animatorSetArray.add(ObjectAnimator.ofFloat(mFooterOverlayFrame, "TranslationY", mFooterOverlayFrame.getHeight(), 0.0f));
            }
            headerOverlayAnimatorSet.playTogether(animatorSetArray);
            headerOverlayAnimatorSet.start();
        }

        // show the overlay and set it to time out if needed
        mCurrentOverlayTimeOut = timeout;
        // A timeout of -1 or lower disables the auto hide; 0 and above are scheduled, so 0 posts a
        // hide for the next loop pass. This block runs even when the show above was skipped
        // because the overlay was already visible or animating, so each call re-arms the timer. A
        // listener veto returns earlier and leaves the timer untouched.
        if (mIsTimeoutModeEnabled && timeout > OVERLAY_TIMEOUT_INFINITE) {
            if (mDelayedHandler == null) {
                mDelayedHandler = new Handler();
            }

            mDelayedHandler.removeCallbacksAndMessages(null);
            mDelayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again when the hide fires because setOverlayProvider can
                    // turn timeout mode off without removing this pending runnable.
                    if (mIsTimeoutModeEnabled) {
                        // The auto hide reuses the animated flag of the show that scheduled it. A
                        // hide that fires while the 250 ms show animation still runs is ignored by
                        // hideOverlay, so timeouts shorter than the animation leave the overlay
                        // up.
                        hideOverlay(animated);
                    }
                }
            }, timeout);
        } else if (mDelayedHandler != null) {
            mDelayedHandler.removeCallbacksAndMessages(null);
        }
    }

    // MARK: Private methods

    private ImageView mTopSocialViewAvatarImage;
    private TextView mTopSocialViewName;
    private ViewGroup mTopSocialView;
    private MediaTransferObserver mMediaTransferObserver;
    private MediaTransferProgressView mMediaTransferBar;

    /**
     * Binds the overlay view to the presented share with null share entity
     * thus the default app presents own content and the top social bar is hidden
     */
    private void onBindToNullShare() {
        mTopSocialViewAvatarImage.cancelImageLoading();
        mTopSocialViewAvatarImage.setImageURL(null);
        mTopSocialViewName.setText("");
        mTopSocialView.setVisibility(GONE);
    }

    /**
     * Binds the overlay view to the presented share
     *
     * @param media The presented media entity
     * @param share The share event of the presented media
     */
    private void onBindToShare(MediaEntity media, ShareEvent share) {
        Resources res = getResources();
        ShareParticipant sharerParticipant = share.getSharer();

        // get the share note (if there is one)
        String shareNotes = share.getNote();
        boolean hasNotes = IMPUtil.hasText(shareNotes);

        if (share.isSharedByMe()) {
            Device primaryDevice = DeviceManager.getInstance().getDevice(8);
            // With no device or no user the image URL is null and only the current user
            // placeholder shows.
            User currentUser = primaryDevice != null ? primaryDevice.getUser() : null;

            mTopSocialViewAvatarImage.setPlaceholderImage(AvatarPlaceholders.getCurrentUserPlaceholder());
            mTopSocialViewAvatarImage.setImageURL(currentUser != null ? currentUser.getAvatarUrl() : null);

        } else {
            // set the presented source avatar
            mTopSocialViewAvatarImage.setPlaceholderImage(AvatarPlaceholders.getParticipantPlaceholder(sharerParticipant));
            mTopSocialViewAvatarImage.setImageURL(sharerParticipant.getAvatarURL());
        }

        // figure out the presentation text, which differs for shares sent by the user and received shares
        String sharerName = sharerParticipant.getDisplayName();

        String text = null;
        // optional line break placed before the note
        String newline = (AppSettings.getInstance().isNoteOnNewLine()) ? "<br/>" : "";

        if (share.isSharedByMe()) {
            if (media.isPhoto()) {
                text = hasNotes
                        ? res.getString(R.string.player_shared_by_me_photo_with_note, sharerName, newline + shareNotes)
                        : res.getString(R.string.player_shared_by_me_photo, sharerName);
            } else if (media.isStory()) {
                text = hasNotes
                        ? res.getString(R.string.player_shared_by_me_story_with_note, sharerName, newline + shareNotes)
                        : res.getString(R.string.player_shared_by_me_story, sharerName);
            } else {
                text = hasNotes
                        ? res.getString(R.string.player_shared_by_me_video_with_note, sharerName, newline + shareNotes)
                        : res.getString(R.string.player_shared_by_me_video, sharerName);
            }
        } else {
            if (media.isPhoto()) {
                text = hasNotes
                        ? res.getString(R.string.player_shared_to_me_photo_with_note, sharerName, newline + shareNotes)
                        : res.getString(R.string.player_shared_to_me_photo, sharerName);
            } else if (media.isStory()) {
                text = hasNotes
                        ? res.getString(R.string.player_shared_to_me_story_with_note, sharerName, newline + shareNotes)
                        : res.getString(R.string.player_shared_to_me_story, sharerName);
            } else {
                text = hasNotes
                        ? res.getString(R.string.player_shared_to_me_video_with_note, sharerName, newline + shareNotes)
                        : res.getString(R.string.player_shared_to_me_video, sharerName);
            }
        }

        // Markup in the string resources and in the note is interpreted as HTML here.
        mTopSocialViewName.setText(Html.fromHtml(text));

        // show the social bar (for own content the social bar is hidden)
        mTopSocialView.setVisibility(VISIBLE);
    }

    /**
     * Updates the top social view padding according to the layout running in portrait or landscape orientation
     *
     * @param config New environment configuration
     */
    private void updateSocialViewPadding(Configuration config) {
        Resources res = getResources();
        final int leftPadding;
        final int rightPadding;

        // landscape uses its own social view padding
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            leftPadding = res.getDimensionPixelSize(R.dimen.player_social_view_land_left_padding);
            rightPadding = res.getDimensionPixelSize(R.dimen.player_social_view_land_right_padding);
        } else {
            leftPadding = res.getDimensionPixelSize(R.dimen.player_social_view_left_padding);
            rightPadding = res.getDimensionPixelSize(R.dimen.player_social_view_right_padding);
        }

        // Only the left and right padding depend on orientation; the top and bottom padding are
        // kept.
        mTopSocialView.setPadding(leftPadding, mTopSocialView.getPaddingTop(), rightPadding, mTopSocialView.getPaddingBottom());

        requestLayout();
    }
}
