/*
 * Shows one photo on a gallery page, loading it in two stages driven by mLoadedState: first a
 * 512x512 artwork image, then the full photo, whose URL is resolved on a background AsyncTask at a
 * target size taken from PHOTO_TARGET_RESOLUTION. Asset and image callbacks can arrive off the UI
 * thread, so each is posted with runOnUiThread and then checked against the page's current
 * binding, focus and mImageRequest before it changes state. If the full photo fails with
 * OutOfMemoryError, it is retried at the next smaller target size. Losing focus, resetting or
 * destroying the page cancels pending work and unloads the image, so the next focus starts again
 * from artwork.
 */
package com.altarel.IMP.activity.gallery;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.action.ActionSet;
import com.altarel.IMP.ui.chromecast.CCButtonOrigin;
import com.altarel.IMP.ui.view.MediaPresenterPageFooterInfo;
import com.altarel.IMP.ui.view.PhotoView;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.FeatureFlags;
import com.altarel.util.URL;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class PhotoMediaPresenterPage extends MediaPresenterPage implements ImageRequestListener, MediaItem.AssetResolveListener, View.OnClickListener
{
    private static final String MARK = "Photo";

    /**
     * Square edge sizes tried in order through mCurrentPhotoTargetResolutionIndex: 2048x2048
     * first, then 1024x1024 after an OutOfMemoryError.
     */
    private static final int[] PHOTO_TARGET_RESOLUTION = new int[] { 2048, 1024 };

    /**
     * Loading stages. Completions only move forward through them; unloadImage is the only place
     * that returns to LOADED_NONE.
     */
    private static final int LOADED_NONE = 0;
    private static final int LOADED_ARTWORK = 1;
    private static final int LOADED_PHOTO = 2;

    private MediaPresenterPageFooterInfo mPresenterFooterInfo;
    private PhotoView mPhotoView;

    /**
     * Keeps trackMediaViewed to one report per binding; doBindPageToMediaEntity clears it.
     */
    private boolean mDidReportViewingActivity;
    private int mLoadedState = LOADED_NONE;
    /**
     * The single outstanding image request. Any completion whose request is not this object is
     * ignored.
     */
    private ImageRequest mImageRequest;
    private int mCurrentPhotoTargetResolutionIndex;
    /**
     * Held so cancelImageLoading can cancel it; onPostExecute clears it once the task finishes.
     */
    private AsyncTask<Void, Void, Void> mUrlResolverAsyncTask;
    /**
     * Set only after the full photo arrives without error; unloadImage clears it.
     */
    private boolean mCanUseImageForPhotoEditing;

    // ----------------------------------------------------------------------
    // PhotoMediaPresenterPage
    // ----------------------------------------------------------------------

    private void loadArtworkImage()
    {
        ImageManager imageManager = ImageManager.getInstance();

        URL artworkURL = getBoundMediaItem().getArtworkURL();
        log("loadArtworkImage(" + 512 + " x " + 512 + ")");
        if (artworkURL != null)
        {
            // On a cache hit no request is made, so no completion follows and nothing chains to
            // loadPhotoImage here. The full photo then loads only when primary focus arrives with
            // the state already at LOADED_ARTWORK.
            Image image = imageManager.getCachedImage(artworkURL, 512, 512, 3);
            if (image != null)
            {
                mPhotoView.setImage(image);
                mLoadedState = LOADED_ARTWORK;
                return;
            }
        }

        ImageRequestOptions imageRequestOptions = new ImageRequestOptions();

        imageRequestOptions.setPriority(5);
        imageRequestOptions.setFilterMode(0);
        imageRequestOptions.setFlags(0);

        // Completes in imageRequestDidComplete while the state is still LOADED_NONE. That moves
        // the page to LOADED_ARTWORK and, on the primary page, goes on to loadPhotoImage.
        mImageRequest = imageManager.requestImage(artworkURL, 512, 512, 1,
            imageRequestOptions, this);
    }

    private void loadPhotoImage()
    {
        // The item and size are captured now, so the background task works with the values current
        // at call time even if the index changes later.
        final MediaItem resolvingMediaItem = getBoundMediaItem();
        final int targetSize = PHOTO_TARGET_RESOLUTION[mCurrentPhotoTargetResolutionIndex];
        log("loadPhotoImage(" + targetSize + " x " + targetSize + ")");
        // Resolving is done off the UI thread. Its result comes back through
        // mediaItemDidResolvePlayableAsset, not through this task's result.
        mUrlResolverAsyncTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    resolvingMediaItem.resolvePlayableAsset(-1, false, targetSize, targetSize,
                        PhotoMediaPresenterPage.this);
                }
                catch (Exception e)
                {
                    // A thrown exception is only logged. The state stays LOADED_ARTWORK, so a
                    // later focus gain tries again.
                    log("Failed to resolve photo asset");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // Clearing the field stops cancelImageLoading from cancelling a task that has
                // already finished.
                mUrlResolverAsyncTask = null;
            }
        };

        mUrlResolverAsyncTask.execute();
    }

    private void unloadImage()
    {
        // The view is null until createPageLayout has run.
        if (mPhotoView != null)
            mPhotoView.setImage(null);
        log("unloadImage()");
        // Resetting to LOADED_NONE makes the next primary focus start with artwork again. Pending
        // requests are not touched here, which is why callers run cancelImageLoading first.
        mLoadedState = LOADED_NONE;
        mCanUseImageForPhotoEditing = false;
    }

    private void cancelImageLoading()
    {
        ImageManager.getInstance().cancelRequest(mImageRequest);
        // With the field cleared, a late completion of the cancelled request fails the identity
        // check in imageRequestDidComplete and is dropped.
        mImageRequest = null;

        if (mUrlResolverAsyncTask != null)
        {
            mUrlResolverAsyncTask.cancel(true);
            mUrlResolverAsyncTask = null;
        }
    }
    
    private void log(String string) {
        Logger.log("RP-Gallery", MARK + "("+ getPagePosition() +")" + "  " + string);
    }

    protected void handlePhotoWasEdited(MediaItem item)
    {
        // The entities are copied into a new list, so inserting here leaves the current
        // presentation's own list unchanged.
        List list = new ArrayList<>(mPageController.pageControllerGetPresentationInfo().getMediaEntities());
        // the edited photo is shown right after the current page
        list.add(mPagePosition + 1, item);

        // The restarted presentation starts at the edited item. For example, if the current page
        // is at position 3, the item is inserted at index 4.
        MediaPresentationInfo presentationInfo = MediaPresentationInfo.getPresentationInfoForEntities(item,
            list);
        mPageController.pageControllerRestartPresentation(presentationInfo);
    }

    @Override
    protected boolean isEditable()
    {
        MediaItem item = getBoundMediaItem();
        if (item.isPhoto())
        {
        }

        // editing is currently disabled
        return false;
    }

    // ----------------------------------------------------------------------
    // MediaPresenterPage
    // ----------------------------------------------------------------------
    
    @Override
    protected boolean areStickersApliable() {
        // True only for photo items. When the Chromecast feature flag is on, it also requires that
        // no Chromecast connection is active.
        return (getBoundMediaItem().isPhoto() &&
            (!FeatureFlags.chromecastEnabled || !ChromecastManager.getInstance().isConnected()));
    }

    @Override
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    protected View createPageLayout(LayoutInflater inflater)
    {
        View pageLayout = inflater.inflate(R.layout.photo_presenter_page_layout, null, false);

        mPhotoView = (PhotoView) pageLayout.findViewById(com.facebook.login.R.id.image);
        // A tap on the photo reaches onClick, which toggles the footer overlay.
        mPhotoView.setOnClickListener(this);

        return pageLayout;
    }

    @Override
    @SuppressLint("InflateParams")
    protected View createFooterOverlayLayout(LayoutInflater inflater)
    {
        View footerOverlayLayout = inflater.inflate(R.layout.photo_presenter_footer_layout, null,
            false);

        mPresenterFooterInfo = (MediaPresenterPageFooterInfo) footerOverlayLayout.findViewById(R.id.presenter_footer_info);

        return footerOverlayLayout;
    }

    @Override
    protected ActionSet createAllowedActionSet(int mainGroup)
    {
        refreshMediaEntity(null);

        ActionSet allowedActionSet = super.createAllowedActionSet(mainGroup);

        // The extra action is added only on tablets in landscape orientation.
        if (UIUtils.isTablet() && UIUtils.isLandscape())
            allowedActionSet.add(30);

        return allowedActionSet;
    }

    @Override
    protected void onPageScrollingStarted()
    {
        // Zoom is reset as soon as a swipe begins.
        if (mPhotoView != null)
            mPhotoView.resetZoom(true);
    }

    @Override
    protected boolean canScrollHorizontally(MotionEvent motionEvent, float distanceX, float distanceY)
    {
        // Returns false until the view exists, and otherwise defers to the view's own pan limits.
        // The same applies to the three methods below.
        return (mPhotoView != null && mPhotoView.canScrollHorizontally(motionEvent, distanceX, distanceY));
    }

    @Override
    protected boolean canScrollVertically(MotionEvent motionEvent, float distanceX, float distanceY)
    {
        return (mPhotoView != null && mPhotoView.canScrollVertically(motionEvent, distanceX, distanceY));
    }

    @Override
    protected boolean isScrollableHorizontally()
    {
        return (mPhotoView != null && mPhotoView.hasHorizontalOverflow());
    }

    @Override
    protected boolean isScrollableVertically()
    {
        return (mPhotoView != null && mPhotoView.hasVerticalOverflow());
    }

    @Override
    protected void onPresenterPrimaryFocusReceived(int focusFlags)
    {
        log("onPrimaryFocusReceived()");

        // Reports the view only on the first focus after each binding.
        if (!mDidReportViewingActivity)
        {
            mDidReportViewingActivity = true;
            EventTracker.getInstance().trackMediaViewed(getBoundMediaEntity());
        }

        markMediaEntityAsWatched();

        // LOADED_NONE starts with artwork, which chains on to the photo. LOADED_ARTWORK goes
        // straight to the photo. LOADED_PHOTO needs no work.
        switch (mLoadedState)
        {
            case LOADED_NONE:
                loadArtworkImage();
                break;

            case LOADED_ARTWORK:
                loadPhotoImage();
                break;
        }
    }

    @Override
    protected void onPresenterPrimaryFocusLost()
    {
        log("onPrimaryFocusLost()");

        if (mPhotoView != null)
            mPhotoView.resetZoom(false);
        // Cancelling before unloading means completions still in flight are dropped instead of
        // being applied to the unloaded page.
        cancelImageLoading();
        unloadImage();

        // Returns to the largest target size, so the next focus tries 2048 again even if an
        // earlier attempt fell back to 1024.
        mCurrentPhotoTargetResolutionIndex = 0;

        // load lower resolution artwork
        loadArtworkImage();
    }

    @Override
    protected void doResetPage()
    {
        // Unbinds the footer so it no longer shows the old entity.
        if (mPresenterFooterInfo != null)
            mPresenterFooterInfo.bind(null, null);

        cancelImageLoading();
        unloadImage();

        mCurrentPhotoTargetResolutionIndex = 0;
    }

    @Override
    protected void doBindPageToMediaEntity(MediaEntity mediaEntity)
    {
        // Later code casts the entity to MediaItem, so any other type is rejected here.
        if (!(mediaEntity instanceof MediaItem))
            throw new IllegalArgumentException("doBindPageToMediaEntity: invalid item! " + mediaEntity);

        // A new binding can report a view again.
        mDidReportViewingActivity = false;

        log("doBindPageToMediaItem " + ((MediaItem) mediaEntity).getTitle());

        if(mPresenterFooterInfo != null) {
            mPresenterFooterInfo.bind(mediaEntity, getSocialContext());
            // Pages shown in a public social context hide the comments counter.
            if (getSocialContext() != null && getSocialContext().getPrivacy().equals(
                            "public")) {
                mPresenterFooterInfo.hideCommentsCounter();
            }
        }
    }

    @Override
    protected void startMediaUrlResolving(MediaEntity mediaEntity, boolean autoPlay)
    {
        // Only the type is checked here. The photo's URL is resolved later in loadPhotoImage.
        if (!(mediaEntity instanceof MediaItem))
            throw new IllegalArgumentException("startMediaUrlResolving: invalid item! " + mediaEntity);

    }

    @Override
    protected void onMediaTitleDidChange(String mediaTitle)
    {
        if (mPresenterFooterInfo != null)
            mPresenterFooterInfo.refreshTitle();
    }

    @Override
    protected CCButtonOrigin getChromecastButtonOrigin()
    {
        return CCButtonOrigin.GALLERY_PHOTO;
    }

    @Override
    public void doDestroy()
    {
        // Cancels first so callbacks for this page are dropped, then releases the shown image.
        cancelImageLoading();
        unloadImage();
    }

    // ----------------------------------------------------------------------
    // MediaItem.AssetResolveListener
    // ----------------------------------------------------------------------

    @Override
    public void mediaItemDidResolvePlayableAsset(final MediaItem item, final MediaItem.ResolvedAsset asset,
                                                 final Exception error)
    {
        log("mediaItemDidResolvePlayableAsset " + item.getTitle());
        // This is called from the resolver's background work, so the checks and the request run on
        // the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A resolve error is only logged. The page stays on artwork and retries on the
                // next focus.
                if (error != null)
                {
                    log("error resolving: " + error);
                    return;
                }

                // The page may have been rebound to a different entity while the asset was
                // resolving.
                if (!isPageBoundToMediaEntity(item))
                    return;

                // Only the focused page still waiting for its full photo starts the request.
                if (!isPrimaryPage() || mLoadedState != LOADED_ARTWORK)
                    return;

                // The index is read now, after any OutOfMemoryError step-down has already been
                // applied.
                int targetSize = PHOTO_TARGET_RESOLUTION[mCurrentPhotoTargetResolutionIndex];

                URL assetURL = asset.getURL();

                ImageRequestOptions imageRequestOptions = new ImageRequestOptions();

                imageRequestOptions.setPriority(4);
                imageRequestOptions.setUpscaleEnabled(false);
                imageRequestOptions.setCropEnabled(false);
                imageRequestOptions.setFilterMode(1);
                imageRequestOptions.setFlags(0);

                // Completes in imageRequestDidComplete with the state at LOADED_ARTWORK.
                mImageRequest = ImageManager.getInstance().requestImage(assetURL, targetSize, targetSize,
                    1, imageRequestOptions, PhotoMediaPresenterPage.this);
            }
        });
    }

    // ----------------------------------------------------------------------
    // ImageRequestListener
    // ----------------------------------------------------------------------

    @Override
    public void imageRequestDidComplete(final ImageRequest request, final Image image,
                                        final Throwable error)
    {
        // State and views are only touched on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A cancelled request counts as an error, so its image is never shown.
                // A completion for a request that is no longer the current one is dropped.
                if (request != mImageRequest)
                    return;

                // A request that finished as cancelled is treated like a failed one.
                final boolean resultError = (error != null || request.isCanceled());

                if (resultError)
                    log("receivedImageError(" + error + ")");
                else
                    log("receivedImage(state: " + mLoadedState + ", image: " + image + ")");

                // Cleared before branching, so a repeated callback for the same request fails the
                // identity check.
                mImageRequest = null;

                switch (mLoadedState)
                {
                    case LOADED_NONE:
                    {
                        // The state moves to LOADED_ARTWORK even when the artwork fails, so the
                        // full photo is still attempted.
                        mLoadedState = LOADED_ARTWORK;
                        if (!resultError)
                            mPhotoView.setImage(image);

                        // Chains on only for the focused page, and not when the artwork request
                        // itself was cancelled.
                        if (isPrimaryPage() && !request.isCanceled())
                            loadPhotoImage();
                        break;
                    }

                    case LOADED_ARTWORK:
                    {
                        if (error instanceof OutOfMemoryError)
                        {
                            // Steps down one size and retries. For example, 2048 runs out of
                            // memory, the index becomes 1 and 1024 is tried. If 1024 also fails,
                            // the artwork stays on screen.
                            if (mCurrentPhotoTargetResolutionIndex < PHOTO_TARGET_RESOLUTION.length - 1)
                            {
                                ++mCurrentPhotoTargetResolutionIndex;
                                loadPhotoImage();
                            }
                            else
                            {
                                // if it fails on all target sizes, consider loading complete
                                mLoadedState = LOADED_PHOTO;
                            }
                        }
                        else
                        {
                            // Any other error also ends at LOADED_PHOTO, with no retry at another
                            // size.
                            mLoadedState = LOADED_PHOTO;

                            if (!resultError)
                            {
                                mCanUseImageForPhotoEditing = true;

                                // Keeps whichever image has more pixels. A 1024x768 photo (786,432
                                // pixels) replaces a 512x384 artwork (196,608). With no current
                                // image, currentPixels is 0.
                                Image currentImage = mPhotoView.getImage();
                                int currentPixels =
                                    (currentImage != null ? currentImage.getRawWidth() *
                                        currentImage.getRawHeight() : 0);
                                int newPixels = image.getRawWidth() * image.getRawHeight();
                                if (newPixels > currentPixels)
                                    mPhotoView.setImage(image);
                            }

                        }
                    }
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    // View counting
    // ----------------------------------------------------------------------

    @Override
    public int viewCountIncrease(String statisticType)
    {
        // Counts 1 only for "Photo_Count". Any other type, including null, counts 0, because
        // equals is called on the literal.
        if ("Photo_Count".equals(statisticType))
            return 1;
        else 
            return 0;
    }
    
    // ----------------------------------------------------------------------
    // Artwork resolver
    // ----------------------------------------------------------------------

    @Override
    public void startResolvingArtwork(MediaPresenterAdapter adapter)
    {
        // The adapter is notified right after the load starts, without waiting for the image to
        // arrive.
        loadArtworkImage();
        adapter.mediaPresenterPageDidResolveArtwork(this);
    }

    @Override
    public void cancelResolvingArtwork()
    {
        // Cancels both the image request and any asset-resolving task still running.
        cancelImageLoading();
    }

    // ----------------------------------------------------------------------
    // View.OnClickListener
    // ----------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        // toggle footer overlay
        toggleOverlay();
    }

    @Override
    protected boolean isPageContentCastable() {
        return true;
    }
}
