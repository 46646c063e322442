/*
 * Runs one full-screen gallery at a time that pages through the media entries of a
 * MediaPresentationInfo. The static startPresentation methods create the single instance under
 * sLock, or reuse it, and doStartPresentation sets up the adapter, pauses background work,
 * prefetches nearby artwork, may send a Chromecast playlist, subscribes to dialog and menu
 * notifications and shows the modal after a 50 ms delay. onCreateContentView connects the pager to
 * the adapter. Pager callbacks, key events and lifecycle events go to the current
 * MediaPresenterPage, and scroll events also go to a Chromecast scroll consumer. willDismiss
 * reverses the setup and reports view counts, then doCleanUp releases the views and clears the
 * singleton.
 */
package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.altarel.IMP.activity.video.VeilViewController;
import com.altarel.IMP.activity.video.VideoPlayerUriResolverViewController;
import com.altarel.IMP.chromecast.ChromecastEvent;
import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.SocialNotification;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.ActivityStateManager;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.VolumeController;
import com.altarel.IMP.ui.viewcontroller.social.CommentsViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public final class GalleryViewController extends ViewController implements MediaPresenterAdapter.OnMediaPresenterChangeListener, MediaPresenterPage.PageController, ChromecastManager.ChromecastListener, NotificationListener
{
    /**
     * The live gallery, or null. It is always read and written while holding sLock.
     * startPresentation sets it, and it is cleared by doCleanUp, or by doStartPresentation when
     * there is no current activity.
     */
    private static GalleryViewController sInstance;
    private static final Object sLock = new Object();

    /**
     * Non-null only from onCreateContentView until doCleanUp. isLayoutInitialized uses it to tell
     * whether the pager exists yet.
     */
    private View mView;
    private MediaPresenterAdapter mMediaPresenterAdapter;
    /**
     * Created lazily in onPageScrollingStarted or onPrimaryPageSet. onPageScrolled and
     * onPageScrollingCompleted use it without a null check, so one of those two callbacks must
     * have run first.
     */
    private MediaPresenterAdapter.OnMediaPresenterChangeListener mChromeChangeListener;
    private CommentsViewController mCommentsViewController;
    /**
     * Captured in willDismiss from the current page when it is a RealTimesPresenterPage, and false
     * otherwise. It stays readable through hasUserSavedVideoStory after the gallery is gone.
     */
    private boolean mDidSaveVideoStoryOnExit;

    private MediaPresenterPager mPager;
    /**
     * Initial page index from the presentation info. It is applied to the pager in
     * onCreateContentView and updatePresentation, and it is the start index of the Chromecast
     * playlist sent in doStartPresentation.
     */
    private int mStartingPosition;
    /**
     * Kept until willDismiss so that the view counts can be tracked against the item the gallery
     * opened on. It is then cleared.
     */
    private MediaEntity mInitialItem;
    /**
     * Page at the position where the latest scroll started. The rest of that scroll's callbacks go
     * to it.
     */
    private MediaPresenterPage mScrolledMediaPresenter;
    private MediaPresenterPagerOverlay mMediaPresenterPagerOverlay;
    private VeilViewController mBackgroundVeil;

    /**
     * Both counters are reset in onCreateContentView, raised in onPrimaryPageSet and reported in
     * willDismiss.
     */
    private int mVideoCount = 0;
    private int mPhotoCount = 0;

    /**
     * The orientation the activity requested before the gallery forced full-sensor rotation.
     * willDismiss restores it.
     */
    private int mApplicationRequestedOrientation;

    /**
     * Notifiers of the dialogs and menus now shown over the current page that the page chose to be
     * told about. Being a set, a repeated show from the same notifier is recorded once. The
     * initial capacity is 4.
     */
    private HashSet<Object> mActiveDialogs = new HashSet<Object>(4);

    /**
     * Current presentation data. updatePresentation replaces it. It is the source for the
     * Chromecast playlist, the eligibility check and the comments notification.
     */
    private MediaPresentationInfo mMediaPresentationInfo;

    /**
     * Runs from both willDismiss and onDetach, so it can run twice. Every step null-checks, which
     * makes the second run a no-op apart from the listener removal; sInstance is cleared only while
     * it is still this instance.
     */
    private void doCleanUp()
    {
        if (mView != null)
        {
            mView = null;
        }

        ChromecastManager.getInstance().removeListener(this);

        if (mPager != null)
        {
            // The adapter and the page listener are detached before the adapter's own doCleanUp
            // runs, so the pager no longer refers to an adapter that is being torn down.
            mPager.setAdapter(null);
            mPager.setOnPageChangeListener(null);
            mPager.removeAllViews();
            mPager = null;
        }

        if (mMediaPresenterAdapter != null)
        {
            mMediaPresenterAdapter.doCleanUp();
            mMediaPresenterAdapter = null;
        }

        if (mMediaPresenterPagerOverlay != null)
        {
            mMediaPresenterPagerOverlay.doCleanUp();
            mMediaPresenterPagerOverlay = null;
        }

        synchronized (sLock)
        {
            if (sInstance == this)
            {
                sInstance = null;
            }
        }

    }

    /**
     * Called only from startPresentation, while sLock is held and sInstance already points to this
     * instance. If the info is invalid, endPresentationWithError dismisses this not-yet-shown
     * instance and shows an alert. If there is no current activity, only the singleton slot is
     * released, because nothing else has been set up yet.
     */
    private void doStartPresentation(final MediaPresentationInfo presentationInfo, final PresentationCompletionHandler presentationHandler)
    {
        if (!MediaPresentationInfo.isValidInfo(presentationInfo))
        {
            endPresentationWithError(R.string.videoplayer_error_general);
            return;
        }

        Activity rootActivity = App.getInstance().getCurrentActivity();
        if (rootActivity == null)
        {
            synchronized (sLock)
            {
                if (sInstance == this)
                {
                    sInstance = null;
                }
            }
            return;
        }

        // suspend the background threads and activities as soon as possible once the gallery become active
        ActivityStateManager.getInstance().suspendBackgroundActivities();

        // suspend background activity
        NotificationCenter.getDefaultCenter().postNotification("app.suspend.background.activity", null, this);

        // Prefetch important artworks as soon as possible
        ImageManager.getInstance().requestImages(getInitiallyImportantArtworkURLs(presentationInfo), Integer.MAX_VALUE, Integer.MAX_VALUE, 1);

        // Registered here so that onEvent can resend the playlist when a cast session connects.
        // doCleanUp removes it.
        ChromecastManager.getInstance().addListener(this);

        // adapt presentation data
        mStartingPosition = presentationInfo.getInitalIndex();
        mInitialItem = presentationInfo.getInitalItem();
        mMediaPresenterAdapter = new MediaPresenterAdapter(presentationInfo);

        mMediaPresentationInfo = presentationInfo;

        // adapt the presentation data
        mMediaPresenterAdapter.setOnMediaPresenterChangeListener(this);

        mBackgroundVeil = VeilViewController.createVeilController();

        // The playlist is sent only while casting and only for eligible info. A failure is logged
        // and the gallery still opens.
        if(shouldSendPlaylist())
        {
            try
            {
                ChromecastManager.getInstance().sendPlaylist(mStartingPosition, presentationInfo);
            }
            catch (Exception e)
            {
                Logger.warn("RP-ChromeCast", "Should properly handle this case!");
            }
        }

        // listen to dialog changes in order track them for callbacks to 'active presenter' page
        NotificationCenter.getDefaultCenter().addObserver(this, "dialog.will.show");
        NotificationCenter.getDefaultCenter().addObserver(this, "dialog.will.hide");

        // listen to menu controller changes as well
        NotificationCenter.getDefaultCenter().addObserver(this, "menucontroller.will.show");
        NotificationCenter.getDefaultCenter().addObserver(this, "menucontroller.did.hide");

        // Delay the presentation by 50ms
        App.getInstance().getCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The Handler is created inside the UI-thread runnable, so it binds to the main
                // looper. The no-argument constructor would throw on a thread without a looper.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showModal(presentationHandler);
                    }
                }, 50);
            }
        });

    }

    /**
     * Holds sLock across dismiss. Java monitors are reentrant, so if dismissal reaches doCleanUp
     * on this same thread, its synchronized block does not block.
     */
    public static void endPresentation()
    {
        Logger.debug("RP-Gallery", "endPresentation");

        synchronized(sLock)
        {
            if (sInstance != null)
            {
                sInstance.dismiss();
            }
        }
    }

    /**
     * The alert is shown even when no gallery was presenting, since endPresentation then does
     * nothing.
     */
    public static void endPresentationWithError(int message)
    {
        endPresentation();

        AlertPresenter.showAlert(R.string.videoplayer_title_unavailable, message, R.string.ok, null);
    }

    /**
     * Collects artwork for the initial entry and the two entries on each side of it. For an
     * initial index of 3 it asks for indexes 1 to 5. Indexes below zero or past the end are passed
     * to getItemAtIndex unchanged. Only MediaItem results with a non-null artwork URL are kept, so
     * the list holds at most five URLs.
     */
    private List<URL> getInitiallyImportantArtworkURLs(MediaPresentationInfo presentationInfo)
    {
        final int INITIALLY_IMPORTANT_ARTWORKS = 2;
        int initialIndex = presentationInfo.getInitalIndex();
        ArrayList<URL> artworkURLs = new ArrayList<URL>(2 * INITIALLY_IMPORTANT_ARTWORKS + 1);
        for (int i = initialIndex - INITIALLY_IMPORTANT_ARTWORKS; i <= initialIndex + INITIALLY_IMPORTANT_ARTWORKS; i++)
        {
            MediaEntity mediaEntity = presentationInfo.getItemAtIndex(i);
            if (mediaEntity instanceof MediaItem)
            {
                URL url = ((MediaItem)mediaEntity).getArtworkURL();
                if (url != null)
                {
                    artworkURLs.add(url);
                }
            }

        }

        return artworkURLs;
    }

    /**
     * Volume overlays are skipped here, as they are on show. The page is told only when the
     * notifier was recorded on show. The boolean says whether no tracked dialogs remain: with two
     * shown, the first hide passes false and the second passes true.
     */
    private void handleDialogWillHide(Object notifier)
    {
        if ((notifier != null) && (notifier instanceof VolumeController))
        {
            return;
        }

        if (mActiveDialogs.remove(notifier))
        {
            if (mMediaPresenterAdapter != null)
            {
                MediaPresenterPage currentPage = mMediaPresenterAdapter.getCurrentPresenter();
                if (currentPage != null)
                {
                    currentPage.dialogDidDeactivated(notifier, mActiveDialogs.isEmpty());
                }
            }
        }
    }

    /**
     * A notifier is recorded only when the current page opts in through
     * shouldReceiveDialogActivationCallbacks. A null notifier passes the VolumeController check
     * and is offered to the page.
     */
    private void handleDialogWillShow(Object notifier)
    {
        if ((notifier != null) && (notifier instanceof VolumeController))
        {
            return;
        }

        if (mMediaPresenterAdapter != null)
        {
            MediaPresenterPage currentPage = mMediaPresenterAdapter.getCurrentPresenter();
            if ((currentPage != null) && currentPage.shouldReceiveDialogActivationCallbacks(notifier))
            {
                mActiveDialogs.add(notifier);
                currentPage.dialogDidActivated(notifier);
            }
        }
    }

    /**
     * Reads sInstance without sLock, so the answer reflects whatever reference this thread sees at
     * that moment.
     */
    public static boolean isActiveDialog()
    {
        // check if we are showing as a dialog?
        return (ViewController.getActiveDialog() == sInstance);
    }

    /**
     * Returns false for missing or empty entries. A single-entry list is refused when its initial
     * item is selectable or searchable. Every other case is eligible. The single-entry branch
     * calls methods on getInitalItem without a null check.
     */
    private boolean isInfoPlaylistEligable()
    {
        if ((mMediaPresentationInfo == null) || (mMediaPresentationInfo.getMediaEntities() == null) ||
                mMediaPresentationInfo.getMediaEntities().isEmpty())
        {
            return false;
        }

        if (mMediaPresentationInfo.getMediaEntities().size() == 1)
        {
            MediaEntity mediaEntity = mMediaPresentationInfo.getInitalItem();
            if (mediaEntity.isSelectable() || mediaEntity.isSearchable())
            {
                return false;
            }
        }

        return true;
    }

    private boolean isLayoutInitialized()
    {
        return mView != null;
    }

    public static boolean isPresentationActive()
    {
        synchronized (sLock)
        {
            return (sInstance != null);
        }
    }

    /**
     * Uses reflection to swap ViewPager's private mScroller for a ViewPagerScroller with a linear
     * interpolator. Any failure, such as a renamed field or a denied access, is swallowed and the
     * default scroller stays in place. mPager must already be assigned.
     */
    private void setPagerScroller()
    {
        try
        {
            Field f = ViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            ViewPagerScroller scroller =  new ViewPagerScroller(mPager.getContext(), new LinearInterpolator());
            f.set(mPager, scroller);
        }
        catch (Exception ignore)
        {}
    }

    private boolean shouldSendPlaylist()
    {
        boolean castingState = ChromecastManager.getInstance().isCasting();
        return castingState && isInfoPlaylistEligable();
    }

    /**
     * Opens comments only for a notification whose property type is 2, and only when no comments
     * controller is already showing. The notification is then cast to SocialNotification. The
     * controller is cleared when comments finish, so a later onVisible opens them again while the
     * info still carries that notification.
     */
    private void showCommentsDialogIfNeeded()
    {
        Notification notification = mMediaPresentationInfo.getNotification();
        if((notification != null) && (notification.getPropertyType() == 2) &&
                (mCommentsViewController == null))
        {
            MediaEntity mediaEntity = notification.getMediaEntity();
            ShareEvent shareEvent = notification.getShareEvent();
            mCommentsViewController = new CommentsViewController();
            mCommentsViewController.setMedia(mediaEntity, shareEvent);
            mCommentsViewController.setPendingCommentId(((SocialNotification)notification).getCommentId());

            mCommentsViewController.showModal(new PresentationCompletionHandler()
            {
                @Override
                public void viewControllerDidFinishPresentation(final ViewController viewController,
                                                                final int finishCode)
                {
                    mCommentsViewController = null;
                }
            });
        }
    }

    /**
     * Background work is suspended before the resolver is shown. This path neither creates nor
     * touches sInstance.
     */
    private static void showModalVideoPlayerUriResolverViewController(Uri uri, boolean isFromNotification, PresentationCompletionHandler presentationHandler)
    {
        ActivityStateManager.getInstance().suspendBackgroundActivities();

        VideoPlayerUriResolverViewController uriResolver = new VideoPlayerUriResolverViewController();
        uriResolver.showModal(uri, isFromNotification, presentationHandler);
    }

    /**
     * A null info throws. A gallery with a built layout gets the new data swapped in place. One
     * still waiting for its view, for example inside the 50 ms show delay, gets one retry on the
     * next pass of this thread's message loop, and if the layout is still missing then, the
     * request is dropped. With no gallery, a new one is created and started under the lock.
     */
    public static void startPresentation(final MediaPresentationInfo presentationInfo, final boolean isFromNotification, final PresentationCompletionHandler presentationHandler)
    {
        if (presentationInfo == null)
        {
            throw new IllegalArgumentException("GalleryViewController: presentation info!");
        }

        synchronized(sLock)
        {
            if (sInstance != null)
            {
                if (sInstance.isLayoutInitialized())
                {
                    sInstance.updatePresentation(presentationInfo, presentationHandler);
                }
                else
                {
                    Handler handler = new Handler();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (sLock)
                            {
                                if ((sInstance != null) && sInstance.isLayoutInitialized())
                                {
                                    sInstance.updatePresentation(presentationInfo, presentationHandler);
                                }
                            }
                        }
                    });
                }
            }
            else
            {
                sInstance = new GalleryViewController();
                sInstance.doStartPresentation(presentationInfo, presentationHandler);
            }
        }
    }

    /**
     * Callers reach this only once isLayoutInitialized is true, and mPager is assigned in the same
     * onCreateContentView call as mView. Unlike doStartPresentation, it sends no Chromecast
     * playlist and leaves the view counters as they are.
     */
    private void updatePresentation(MediaPresentationInfo presentationInfo, PresentationCompletionHandler presentationHandler)
    {
        if (!MediaPresentationInfo.isValidInfo(presentationInfo))
        {
            endPresentationWithError(R.string.videoplayer_error_general);
            return;
        }

        // adapt presentation data
        mStartingPosition = presentationInfo.getInitalIndex();
        mInitialItem = presentationInfo.getInitalItem();
        mMediaPresenterAdapter = new MediaPresenterAdapter(presentationInfo);
        mMediaPresentationInfo = presentationInfo;

        mMediaPresenterAdapter.setOnMediaPresenterChangeListener(this);

        mPager.setAdapter(mMediaPresenterAdapter);
        mPager.setOnPageChangeListener(mMediaPresenterAdapter);
        mPager.setCurrentItem(mStartingPosition);
    }

    /**
     * Notification names are compared with ==. This matches because string literals with the same
     * text are interned, so posters must pass such literal constants and not strings built at run
     * time.
     */
    @Override
    public void handleNotification(String notificationName, Object data, Object sender)
    {
        // Dialog notifications whose sender is this gallery are ignored, so the gallery's own
        // modal presentation is never tracked as a dialog over its page. Menu controller
        // notifications are always passed on.
        if (((notificationName == "dialog.will.show") && (sender != this)) || (notificationName == "menucontroller.will.show"))
        {
            handleDialogWillShow(sender);
        }
        else if (((notificationName == "dialog.will.hide") && (sender != this)) || (notificationName == "menucontroller.did.hide"))
        {
            handleDialogWillHide(sender);
        }
    }

    public boolean hasUserSavedVideoStory()
    {
        return mDidSaveVideoStoryOnExit;
    }

    @Override
    public boolean onBackKeyPressed()
    {
        boolean handled = false;

        // allow current media presenter to handle 'back' key press event first
        if (mMediaPresenterAdapter != null)
        {
            MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getCurrentPresenter();
            if (currentMediaPresenter != null)
            {
                handled = currentMediaPresenter.onBackKeyPressed();
            }
        }

        if (!handled)
        {
            dismiss();
            return true;
        }

        return false;
    }


    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.gallery_layout, container, false);

        Activity activity = getActivity();
        // The previous orientation is saved before full-sensor rotation is forced, so that
        // willDismiss can restore it.
        mApplicationRequestedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        mPager = (MediaPresenterPager) mView.findViewById(R.id.pager);

        // The adapter built in doStartPresentation is attached here. setCurrentItem then moves to
        // the starting page before the overlay and the scroller are set up.
        mPager.setAdapter(mMediaPresenterAdapter);
        mPager.setOnPageChangeListener(mMediaPresenterAdapter);
        mPager.setCurrentItem(mStartingPosition);

        mMediaPresenterPagerOverlay = (MediaPresenterPagerOverlay) mView.findViewById(R.id.pager_overlay);

        // Replace the pager's scroller with one using a linear interpolator
        setPagerScroller();

        mView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackKeyPressed();
            }
        });

        // Reset viewcount
        mVideoCount = 0;
        mPhotoCount = 0;

        // Hides the status bar while keeping a stable full-screen layout. willDismiss applies the
        // same layout flags with STATUS_BAR_VISIBLE.
        mMediaPresenterPagerOverlay.setSystemUiVisibility(View.STATUS_BAR_HIDDEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        return mView;
    }

    @Override
    public void onDetach()
    {
        // Runs cleanup before the base detach. After willDismiss has run, this second call finds
        // the fields already null.
        doCleanUp();
        super.onDetach();
    }


    // listening to Chromecast events
    @Override
    public void onEvent(ChromecastEvent chromecastEvent)
    {
        // A newly connected cast session gets the playlist starting at the page shown now, not at
        // the starting position. Nothing is sent once cleanup has nulled the pager, and failures
        // are only logged.
        if(chromecastEvent == ChromecastEvent.SESSION_CONNECTED)
        {
            Logger.info("RP-ChromeCast", "Session connected received, invoking send playlist from GalleryViewController.");
            try{
                if(mPager!=null)
                    if(shouldSendPlaylist())
                    {
                        ChromecastManager.getInstance().sendPlaylist(mPager.getCurrentItem(), mMediaPresentationInfo);
                    }
            }
            catch (Exception e)
            {
                Logger.error("RP-ChromeCast", "Failed to load playlist", e);
            }
        }
    }

    @Override
    protected void onHidden()
    {
        super.onHidden();

        if (mMediaPresenterAdapter != null)
        {
            MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getCurrentPresenter();
            if (currentMediaPresenter != null)
            {
                // Paired with resumePresentationAfterSuspend in onVisible.
                currentMediaPresenter.suspendPresentation();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // Allow current media presenter to handle 'key down' event first
        if (mMediaPresenterAdapter != null)
        {
            MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getCurrentPresenter();
            if (currentMediaPresenter != null)
            {
                // While a cast session is active, the volume keys below are always consumed and
                // routed to VolumeController, even if the page already handled them. Any other key
                // returns the page's result or falls back to the base class.
                handled = currentMediaPresenter.onKeyEvent(keyCode, event);
            }
        }

        if (ChromecastManager.isCastSessionActive())
        {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                VolumeController.volumeUp();
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
                VolumeController.volumeDown();
                return true;
            }
        }

        return (handled ? handled : super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // allow current media presenter to handle 'key up' event first
        if (mMediaPresenterAdapter != null)
        {
            MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getCurrentPresenter();
            if (currentMediaPresenter != null)
            {
                // Key-up events have no cast volume handling. The page sees them through the same
                // onKeyEvent used for key-down.
                handled = currentMediaPresenter.onKeyEvent(keyCode, event);
            }
        }

        return (handled ? handled : super.onKeyUp(keyCode, event));
    }

    @Override
    public void onPageScrolled(int currentPosition, int nextPosition, MediaPresenterAdapter.ScrollingDirection direction)
    {
        // The Chromecast consumer is notified before the page where the scroll began.
        mChromeChangeListener.onPageScrolled(currentPosition, nextPosition, direction);
        if (mScrolledMediaPresenter!=null)
        {
            mScrolledMediaPresenter.onPageScrolled(currentPosition, nextPosition, direction);
        }
    }

    @Override
    public void onPageScrollingCompleted(int position)
    {
        mChromeChangeListener.onPageScrollingCompleted(position);
        if (mScrolledMediaPresenter!=null)
        {
            mScrolledMediaPresenter.onPageScrollingCompleted();
        }
    }

    @Override
    public void onPageScrollingStarted(int position)
    {
        if(mChromeChangeListener == null)
            mChromeChangeListener = new ChromecastScrollConsumer();
        mChromeChangeListener.onPageScrollingStarted(position);
        // Remembers the page at the start position, so that this scroll's later callbacks reach
        // the page the user dragged from.
        mScrolledMediaPresenter = mMediaPresenterAdapter.getPresenterAtPosition(position);
        if (mScrolledMediaPresenter!=null)
        {
            mScrolledMediaPresenter.onPageScrollingStarted();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mMediaPresenterAdapter != null)
        {
            MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getCurrentPresenter();
            if (currentMediaPresenter != null)
            {
                currentMediaPresenter.pausePresentation();// presenter should pause all runs
            }
        }
    }

    @Override
    public void onPrimaryPageSet(int currentPosition, int previousPosition)
    {
        Logger.verbose("RP-Gallery", "onPrimaryPageSet: " + currentPosition + " (" + previousPosition + ")");
        if(mChromeChangeListener == null)
            mChromeChangeListener = new ChromecastScrollConsumer();
        mChromeChangeListener.onPrimaryPageSet(currentPosition, previousPosition);
        // The previous page gives up the page controller and focus before the new page receives
        // them. So pageController calls from a page that has lost focus no longer reach this
        // gallery.
        MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getPresenterAtPosition(previousPosition);
        if (currentMediaPresenter != null)
        {
            // clear the page controller
            currentMediaPresenter.setPageController(null);
            currentMediaPresenter.presenterLostPrimaryFocus();
        }

        MediaPresenterPage nextMediaPresenter = mMediaPresenterAdapter.getPresenterAtPosition(currentPosition);
        if (nextMediaPresenter != null)
        {
            // update the overlay with the new presenter
            mMediaPresenterPagerOverlay.setOverlayProvider(nextMediaPresenter);
            // set the presentation controller
            nextMediaPresenter.setPageController(this);
            nextMediaPresenter.presenterDidReceivePrimaryFocus(currentPosition, mMediaPresenterPagerOverlay);

            // Update view counters
            mVideoCount += nextMediaPresenter.viewCountIncrease("Video_Count");
            // Counts accumulate on every focus change, so returning to a page adds whatever
            // viewCountIncrease returns again.
            mPhotoCount += nextMediaPresenter.viewCountIncrease("Photo_Count");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mMediaPresenterAdapter != null)
        {
            MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getCurrentPresenter();
            if (currentMediaPresenter != null)
            {
                // Paired with pausePresentation in onPause.
                currentMediaPresenter.resumePresentationAfterPause();
            }
        }
    }

    @Override
    public int getModalTheme()
    {
        return R.style.Theme_RPC_Dark_NoActionBar;
    }

    @Override
    protected void onVisible()
    {
        super.onVisible();

        if (mMediaPresenterAdapter != null)
        {
            MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getCurrentPresenter();
            if (currentMediaPresenter != null)
            {
                // Resumes the page suspended in onHidden, then checks whether to open comments.
                currentMediaPresenter.resumePresentationAfterSuspend();
            }
        }

        // show comments dialog if the presentation carries a comments notification
        showCommentsDialogIfNeeded();
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // not in use for now
    }

    // -- implementing PageController

    //sets that paging is enabled or disabled according to the value of the enabled parameter.
    @Override
    public void pageControllerSetIsPagingEnabled(boolean enabled)
    {
        if (mPager != null)
        {
            // Ignored once cleanup has cleared the pager.
            mPager.setIsPagingEnabled(enabled);
        }
    }

    @Override
    public void pageControllerFinishPresentation()
    {
        dismiss();
    }

    @Override
    public MediaPresentationInfo pageControllerGetPresentationInfo()
    {
        return mMediaPresentationInfo;
    }

    @Override
    public void pageControllerRestartPresentation(MediaPresentationInfo presentationInfo)
    {
        // Goes through the public entry point. While this gallery is alive and laid out, the new
        // info is swapped in place rather than a new gallery being opened.
        GalleryViewController.startPresentation(presentationInfo, true, null);
    }

    @Override
    public void onThumbnailLoaded()
    {
    }

    @Override
    public void showModal(final PresentationCompletionHandler presentationHandler)
    {
        super.showModal(presentationHandler);
    }

    @Override
    public void onMediaStatusUpdated(MediaItem currentMedia, String playerState, int idleReason)
    {
        // Not used for now
    }

    @Override
    protected void willDismiss(int userInfo)
    {
        NotificationCenter.getDefaultCenter().removeObserver(this, "dialog.will.show");
        NotificationCenter.getDefaultCenter().removeObserver(this, "dialog.will.hide");
        NotificationCenter.getDefaultCenter().removeObserver(this, "menucontroller.will.show");
        NotificationCenter.getDefaultCenter().removeObserver(this, "menucontroller.did.hide");

        // Assumes a shown presentation, since the adapter, veil and overlay are used without null
        // checks. The saved-story flag is read here, before doCleanUp drops the adapter.
        MediaPresenterPage currentMediaPresenter = mMediaPresenterAdapter.getCurrentPresenter();
        if ((currentMediaPresenter != null) && (currentMediaPresenter instanceof RealTimesPresenterPage))
        {
            mDidSaveVideoStoryOnExit = ((RealTimesPresenterPage)currentMediaPresenter).hasUserSavedVideoStory();
        }
        else
        {
            mDidSaveVideoStoryOnExit = false;
        }

        try
        {
            // A failure to unload the cast playlist is logged so that the rest of the teardown
            // still runs.
            ChromecastManager.getInstance().unloadPlaylist();
        }
        catch (Exception e)
        {
            Logger.error("RP-ChromeCast", "Error when unloading playlist.", e);
        }
        mBackgroundVeil.dismissThySelf();

        mMediaPresenterPagerOverlay.setSystemUiVisibility(View.STATUS_BAR_VISIBLE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Restores the orientation saved in onCreateContentView.
        getActivity().setRequestedOrientation(mApplicationRequestedOrientation);

        // Counts are reported only when the opening entry is a MediaItem.
        if (mInitialItem instanceof MediaItem)
        {
            EventTracker.getInstance().trackGalleryViewCounts(mVideoCount, mPhotoCount, (MediaItem)mInitialItem);
        }

        mInitialItem = null;

        // clear dialog tracking
        mActiveDialogs.clear();

        ImageManager.getInstance().requestImages((Collection)null, 1024, 1024, 3);
        // a video page that was playing paused the loading of images
        ImageManager.getInstance().resumeLoading();

        // Undoes the suspension done in doStartPresentation, with the matching notification and
        // the state-manager call.
        NotificationCenter.getDefaultCenter().postNotification("app.resume.background.activity", null, this);
        ActivityStateManager.getInstance().resumeBackgroundActivities();

        // Comes last because it nulls the adapter and overlay used by the steps above.
        doCleanUp();
    }

    public static void startPresentation(Uri videoUri, boolean isFromNotification, PresentationCompletionHandler presentationHandler)
    {
        // A null URI is ignored without error.
        if (videoUri == null)
        {
            return;
        }

        boolean presenting = false;
        synchronized(sLock)
        {
            // Only the flag is read under the lock. The lock is released before endPresentation,
            // which takes it again.
            presenting = (sInstance != null);
        }

        if (presenting)
        {
            // The running gallery is dismissed, and the resolver is posted to the next pass of the
            // message loop so that dismissal goes first. This path never creates a gallery
            // instance.
            endPresentation();

            Handler handler = new Handler();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    GalleryViewController.showModalVideoPlayerUriResolverViewController(videoUri, isFromNotification, presentationHandler);
                }
            });

            Logger.debug("RP-Gallery", "startPresentation: Already presenting - Restarting!");
            return;
        }

        GalleryViewController.showModalVideoPlayerUriResolverViewController(videoUri, isFromNotification, presentationHandler);
    }
}
