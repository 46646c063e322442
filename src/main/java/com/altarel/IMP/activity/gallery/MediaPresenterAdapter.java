/*
 * ViewPager adapter that shows one presenter page per playlist entity. Pages come in three kinds,
 * and each kind has its own pool of recycled pages and its own map from position to active page. A
 * page moves from pool to map in instantiateItem and back in destroyItem. Each instantiated page
 * is queued for artwork resolution, and the queue is worked through one page at a time. As the
 * page-change listener, the adapter also reports changes of primary page, scroll start and end,
 * and in-drag direction to an OnMediaPresenterChangeListener. Page selections made during a drag
 * are held back until the pager goes idle.
 */
package com.altarel.IMP.activity.gallery;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class MediaPresenterAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
{

    /**
     * Chosen in onPageScrolled: LEFT when the pager's offset grows between callbacks, RIGHT
     * otherwise.
     */
    public enum ScrollingDirection
    {
        RIGHT,
        LEFT
    }

    ;

    private static final String LOGGING_MARK = "MediaPresenterAdapter ";

    // There are three types of media presenters: photo, video and real times
    private static final int MEDIA_PRESENTER_TYPES_COUNT = 3;
    /**
     * These indices are the keys of both SparseArrays and the cases in newMediaPresenter, so a new
     * kind of presenter needs a new index below MEDIA_PRESENTER_TYPES_COUNT.
     */
    private static final int MEDIA_PRESENTER_TYPE_PHOTO_INDEX = 0;
    private static final int MEDIA_PRESENTER_TYPE_REALTIMES_INDEX = 2;

    private static final int MEDIA_PRESENTER_TYPE_VIDEO_INDEX = 1;

    // maps <type, pages available for reuse>
    private SparseArray<ArrayDeque<MediaPresenterPage>> mRecyclablePresenters;

    // maps <type, map<position, MediaPresenterPage>>
    private SparseArray<SparseArray<MediaPresenterPage>> mActivePresenters;

    /**
     * Pages waiting for artwork, in FIFO order; the page being resolved has already been taken off
     * the front.
     */
    private ArrayList<MediaPresenterPage> mArtworkResolutionQueue;

    /**
     * Offsets at or below this count as no movement, so onPageScrolled reports nothing for them.
     */
    private static final float POSITION_OFFSET_THRESHOLD = 0.0000001f;

    /**
     * Non-null while one page is resolving; this is what keeps resolution to a single page at a
     * time.
     */
    private MediaPresenterPage mCurrentlyArtworkResolvingPage;

    /**
     * -2 means no primary page yet; it is passed as the old index in the first onPrimaryPageSet.
     */
    private int mCurrentPosition = -2;

    private boolean mIsScrolling;
    private boolean mIsTrackingScrollingDirection;
    private boolean mWasInitalItemPresented;
    private List<MediaEntity> mMediaPlaylist;
    private MediaPresentationInfo mMediaPresentationInfo;
    private OnMediaPresenterChangeListener mOnMediaPresenterChangeListener;
    /**
     * Starts at 0, the value of ViewPager.SCROLL_STATE_IDLE, so an initial IDLE report is ignored
     * as no change.
     */
    private int mPageScrollState;
    /**
     * -2 means no selection is waiting for the scroll to end.
     */
    private int mSavedOnPageSelectedPosition = -2;
    /**
     * Offset from the previous onPageScrolled call during a drag, used as the baseline for
     * direction.
     */
    private float mScrollingPositionOffset;

    /**
     * Keeps the info's own playlist list rather than a copy, so doCleanUp empties the info's list
     * as well.
     */
    public MediaPresenterAdapter(MediaPresentationInfo mediaPresentationInfo)
    {
        mMediaPresentationInfo = mediaPresentationInfo;
        mMediaPlaylist = mMediaPresentationInfo.getMediaEntities();

        mRecyclablePresenters = new SparseArray<ArrayDeque<MediaPresenterPage>>();
        mActivePresenters = new SparseArray<SparseArray<MediaPresenterPage>>();

        mArtworkResolutionQueue = new ArrayList<MediaPresenterPage>();
        for (int i = 0; i < MEDIA_PRESENTER_TYPES_COUNT; i++)
        {
            mRecyclablePresenters.put(i, new ArrayDeque<MediaPresenterPage>());
            mActivePresenters.put(i, new SparseArray<MediaPresenterPage>());
        }
    }

    /**
     * Starts resolution only when the queue was empty and nothing is in progress; otherwise the
     * chain picks this page up once earlier pages finish through
     * mediaPresenterPageDidResolveArtwork.
     */
    private void addMediaPresenterPageForArtworkResolution(MediaPresenterPage mediaPresenterPage)
    {
        boolean wasEmpty = mArtworkResolutionQueue.isEmpty();

        mArtworkResolutionQueue.add(mediaPresenterPage);
        if (wasEmpty && mCurrentlyArtworkResolvingPage == null)
        {
            resolveNextMediaPresenterPageArtwork();
        }
    }

    /**
     * Checks run in order and the first true one wins, so an entity that is both selectable and
     * purchased gets the video presenter. Throws for an entity matching none; isSupportedMediaType
     * tests the same three predicates, which lets isValidInfo screen these out early.
     */
    private int getPresenterTypeIndexForMediaEntity(MediaEntity mediaEntity)
    {
        if (mediaEntity.isSelectable())
        {
            return MEDIA_PRESENTER_TYPE_VIDEO_INDEX;
        }
        if (mediaEntity.isPurchased())
        {
            return MEDIA_PRESENTER_TYPE_PHOTO_INDEX;
        }
        if (mediaEntity.isSearchable())
        {
            return MEDIA_PRESENTER_TYPE_REALTIMES_INDEX;
        }

        throw new IllegalArgumentException("getPresenterTypeIndexForMediaType: unknown type: " + mediaEntity);
    }

    public static boolean isSupportedMediaType(MediaEntity mediaEntity)
    {
        return mediaEntity.isSelectable() || mediaEntity.isPurchased() || mediaEntity.isSearchable();
    }

    private MediaPresenterPage newMediaPresenter(MediaEntity mediaEntity)
    {
        MediaPresenterPage mediaPresenterPage = null;
        int typeIndex = getPresenterTypeIndexForMediaEntity(mediaEntity);

        switch (typeIndex)
        {
            case MEDIA_PRESENTER_TYPE_PHOTO_INDEX:
                mediaPresenterPage = new PhotoMediaPresenterPage();
                break;

            case MEDIA_PRESENTER_TYPE_VIDEO_INDEX:
                mediaPresenterPage = new VideoMediaPresenterPage();
                break;

            case MEDIA_PRESENTER_TYPE_REALTIMES_INDEX:
                mediaPresenterPage = new RealTimesPresenterPage();
                break;

            default:
                // never supposed to happen
                break;
        }

        return mediaPresenterPage;
    }

    /**
     * The type is recomputed from the playlist entry, so the entity at this position must be the
     * same kind it was when the page was instantiated, or the lookup hits the wrong map.
     */
    private MediaPresenterPage recycleMediaPresenterAtPosition(int position)
    {
        int presenterTypeIndex = getPresenterTypeIndexForMediaEntity(mMediaPlaylist.get(position));
        MediaPresenterPage mediaPresenterPage = mActivePresenters.get(presenterTypeIndex).get(position);

        Logger.log("RP-Gallery", LOGGING_MARK + "recycleMediaPresenterAtPosition: " + " pos: " + position + " ti: " + presenterTypeIndex + " mp: " + mediaPresenterPage);

        // Added at the tail; requestMediaPresenterForPosition takes from the tail, so the most
        // recently recycled page of a type is reused first.
        mRecyclablePresenters.get(presenterTypeIndex).add(mediaPresenterPage);
        mActivePresenters.get(presenterTypeIndex).remove(position);

        return mediaPresenterPage;
    }

    /**
     * Only pages still waiting in the queue are handled; for anything else indexOf gives -1 and
     * nothing is cancelled. The finally block runs even if cancelResolvingArtwork throws.
     */
    private void removeMediaPresenterPageFromArtworkResolution(MediaPresenterPage mediaPresenterPage)
    {
        int index = mArtworkResolutionQueue.indexOf(mediaPresenterPage);
        if (index == -1)
        {
            return;
        }

        mArtworkResolutionQueue.remove(index);

        try
        {
            mediaPresenterPage.cancelResolvingArtwork();
        }
        finally
        {
            if (mediaPresenterPage == mCurrentlyArtworkResolvingPage)
            {
                mediaPresenterPageDidResolveArtwork(mediaPresenterPage);
            }
        }
    }

    /**
     * Reuses a pooled page of the entity's type when one exists; only brand-new pages get
     * instantiate(), so reused pages rely on resetPage having run in destroyItem. Either way the
     * page is registered as active at this position.
     */
    private MediaPresenterPage requestMediaPresenterForPosition(int position)
    {
        MediaEntity mediaEntity = mMediaPlaylist.get(position);
        int presenterTypeIndex = getPresenterTypeIndexForMediaEntity(mediaEntity);
        ArrayDeque<MediaPresenterPage> recycledPresenters = mRecyclablePresenters.get(presenterTypeIndex);
        MediaPresenterPage mediaPresenterPage = null;

        if (recycledPresenters.size() != 0)
        {
            mediaPresenterPage = recycledPresenters.removeLast();
        }

        if (mediaPresenterPage == null)
        {
            mediaPresenterPage = newMediaPresenter(mediaEntity);

            mediaPresenterPage.instantiate();

            Logger.log("RP-Gallery", LOGGING_MARK + "requestMediaPresenterForPosition (NEW): " + " pos: " + position + " ti: " + presenterTypeIndex + " mp: " + mediaPresenterPage);
        }
        else
        {
            Logger.log("RP-Gallery", LOGGING_MARK + "requestMediaPresenterForPosition (REUSING): " + " pos: " + position + " ti: " + presenterTypeIndex + " mp: " + mediaPresenterPage);
        }

        SparseArray<MediaPresenterPage> intValToPageTable = mActivePresenters.get(presenterTypeIndex);
        intValToPageTable.put(position, mediaPresenterPage);

        return mediaPresenterPage;
    }

    /**
     * Takes the next page and hands it this adapter. If startResolvingArtwork throws, that page is
     * dropped and the method recurses to the next, so one failing page does not stall the queue.
     */
    private void resolveNextMediaPresenterPageArtwork()
    {
        if (mArtworkResolutionQueue.isEmpty())
        {
            return;
        }

        mCurrentlyArtworkResolvingPage = mArtworkResolutionQueue.remove(0);

        try
        {
            mCurrentlyArtworkResolvingPage.startResolvingArtwork(this);
        }
        catch (Exception e)
        {
            mCurrentlyArtworkResolvingPage = null;
            resolveNextMediaPresenterPageArtwork();
        }
    }

    /**
     * Fires onPrimaryPageSet only when the position changes and a page is active there. It passes
     * the previous position, -2 on the first call, before storing the new one.
     */
    private void updateCurrentPosition(int position)
    {
        if (mCurrentPosition != position && getPresenterAtPosition(position) != null)
        {
            Logger.log("RP-Gallery", LOGGING_MARK + "updateCurrentPosition: " + position);

            if (mOnMediaPresenterChangeListener != null)
            {
                mOnMediaPresenterChangeListener.onPrimaryPageSet(position, mCurrentPosition);
            }

            mCurrentPosition = position;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // Order matters: the page leaves the active map and enters the pool first, then its
        // pending artwork is cancelled and its state reset before its view is detached.
        MediaPresenterPage mediaPresenterPage = recycleMediaPresenterAtPosition(position);

        removeMediaPresenterPageFromArtworkResolution(mediaPresenterPage);
        mediaPresenterPage.resetPage();

        container.removeView(mediaPresenterPage.getRootView());

    }

    /**
     * Cancels queued artwork, ignoring failures, then destroys every pooled and active page and
     * empties all maps. After this getCount returns 0 and the shared playlist is empty.
     */
    public void doCleanUp()
    {
        for (MediaPresenterPage mediaPresenterPage : mArtworkResolutionQueue)
        {
            try
            {
                mediaPresenterPage.cancelResolvingArtwork();
            }
            catch (Exception e)
            {
            }
        }

        mArtworkResolutionQueue.clear();
        mMediaPlaylist.clear();

        for (int typeIndex = 0; typeIndex < MEDIA_PRESENTER_TYPES_COUNT; typeIndex++)
        {
            Iterator<MediaPresenterPage> it = mRecyclablePresenters.get(typeIndex).iterator();

            while (it.hasNext())
            {
                MediaPresenterPage mediaPresenter = it.next();
                mediaPresenter.destroy();
                it.remove();
            }

            SparseArray<MediaPresenterPage> intValToPageTable = mActivePresenters.get(typeIndex);

            // Active maps are keyed by position, so values are read through keyAt rather than by
            // index.
            for (int index = 0; index < intValToPageTable.size(); index++)
            {
                MediaPresenterPage mediaPresenterPage = intValToPageTable.get(intValToPageTable.keyAt(index));
                mediaPresenterPage.destroy();
            }

            intValToPageTable.clear();
        }

        mActivePresenters.clear();
        mRecyclablePresenters.clear();
    }

    @Override
    public int getCount()
    {
        return mMediaPlaylist.size();
    }

    public MediaPresenterPage getCurrentPresenter()
    {
        return getPresenterAtPosition(mCurrentPosition);
    }

    public OnMediaPresenterChangeListener getOnMediaPresenterChangeListener()
    {
        return mOnMediaPresenterChangeListener;
    }

    /**
     * Returns null for positions outside the playlist or with no active page, which
     * updateCurrentPosition uses to skip positions not yet instantiated.
     */
    public MediaPresenterPage getPresenterAtPosition(int position)
    {
        MediaPresenterPage mediaPresenterPage = null;

        if (position >= 0 && position <= mMediaPlaylist.size() - 1)
        {
            int presenterTypeIndex = getPresenterTypeIndexForMediaEntity(mMediaPlaylist.get(position));
            mediaPresenterPage = mActivePresenters.get(presenterTypeIndex).get(position);
        }

        return mediaPresenterPage;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        boolean isInitiallyPlaying = false;
        boolean isResuming = false;

        MediaPresenterPage mediaPresenter = requestMediaPresenterForPosition(position);

        // Only the first page ever instantiated gets the resume flag and a chance to auto-start.
        if (!mWasInitalItemPresented)
        {
            mWasInitalItemPresented = true;
            isResuming = mMediaPresentationInfo.getIsResume();
            // That first page starts playing only if it sits at the initial index and auto-start
            // is on. Example: initial index 3 with auto-start; if position 3 is instantiated first
            // it plays, but if another position comes first no page gets the start flag.
            isInitiallyPlaying = position == mMediaPresentationInfo.getInitalIndex() && mMediaPresentationInfo.getIsAutoStartMode();
        }

        mediaPresenter.bindPageToMediaEntity(mMediaPlaylist.get(position), mMediaPresentationInfo.getSocialContext(), mMediaPresentationInfo.getGroupContext(), isInitiallyPlaying, isResuming, position, mMediaPresentationInfo.getOriginPage());
        // Queued only after binding, so resolution works on the entity just bound.
        addMediaPresenterPageForArtworkResolution(mediaPresenter);

        container.addView(mediaPresenter.getRootView());

        return mediaPresenter;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the page itself, so the key object is the page and its root view
        // is the matching view.
        return ((MediaPresenterPage) object).getRootView() == view;
    }

    /**
     * Frees the single resolving slot and moves on to the next queued page.
     * removeMediaPresenterPageFromArtworkResolution also calls it when it removes the resolving
     * page.
     */
    public void mediaPresenterPageDidResolveArtwork(MediaPresenterPage mediaPresenterPage)
    {
        mCurrentlyArtworkResolvingPage = null;
        resolveNextMediaPresenterPageArtwork();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        // Repeated reports of the same state are ignored, so listeners get each start and end once
        // per change.
        if (mPageScrollState != state)
        {
            switch (state)
            {
                case ViewPager.SCROLL_STATE_IDLE:
                    // Applies a selection held back during the drag, so onPrimaryPageSet fires
                    // before onPageScrollingCompleted and the completion reports the new position.
                    if (mSavedOnPageSelectedPosition != -2)
                    {
                        int position = mSavedOnPageSelectedPosition;

                        mSavedOnPageSelectedPosition = -2;
                        updateCurrentPosition(position);
                    }

                    if (mOnMediaPresenterChangeListener != null)
                    {
                        mOnMediaPresenterChangeListener.onPageScrollingCompleted(mCurrentPosition);
                    }

                    mIsScrolling = false;
                    mIsTrackingScrollingDirection = false;
                    break;

                case ViewPager.SCROLL_STATE_SETTLING:
                    break;

                // Only dragging counts as scrolling; a programmatic change that goes straight to
                // settling leaves mIsScrolling false, so onPageSelected applies it at once.
                case ViewPager.SCROLL_STATE_DRAGGING:
                    if (mOnMediaPresenterChangeListener != null)
                    {
                        mOnMediaPresenterChangeListener.onPageScrollingStarted(mCurrentPosition);
                    }

                    mIsScrolling = true;
                    break;
            }

            mPageScrollState = state;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // Direction is reported only during a user drag and only when a listener is set.
        if (mIsScrolling && mOnMediaPresenterChangeListener != null)
        {
            // The first callback of a drag only records the baseline offset, since direction needs
            // two samples.
            if (!mIsTrackingScrollingDirection)
            {
                mIsTrackingScrollingDirection = true;
                mScrollingPositionOffset = positionOffset;
            }
            else
            {
                if (positionOffset > POSITION_OFFSET_THRESHOLD)
                {
                    int newCurrentPosition = mCurrentPosition;
                    int newIndex;

                    // ViewPager reports the left-hand page of the pair in view. If that is the
                    // current page, the user is moving toward current+1; otherwise toward
                    // current-1. Example: current 4, position 4, offset 0.2 then 0.3 gives
                    // nextIndex 5 and LEFT; current 4, position 3, offset 0.8 then 0.7 gives
                    // nextIndex 3 and RIGHT.
                    if (position == newCurrentPosition)
                    {
                        newIndex = newCurrentPosition + 1;
                    }
                    else
                    {
                        newIndex = newCurrentPosition - 1;
                    }

                    ScrollingDirection scrollingDirection;

                    if (positionOffset > mScrollingPositionOffset)
                    {
                        scrollingDirection = ScrollingDirection.LEFT;
                    }
                    else
                    {
                        scrollingDirection = ScrollingDirection.RIGHT;
                    }

                    mOnMediaPresenterChangeListener.onPageScrolled(mCurrentPosition, newIndex, scrollingDirection);
                }

                // The baseline is updated even when the offset is below the threshold, so the next
                // comparison uses the latest sample.
                mScrollingPositionOffset = positionOffset;
            }

        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // While dragging, the selection is only saved and applied when the pager goes idle;
        // otherwise it takes effect at once and clears any saved one.
        if (mIsScrolling)
        {
            mSavedOnPageSelectedPosition = position;
        }
        else
        {
            mSavedOnPageSelectedPosition = -2;
            updateCurrentPosition(position);
        }
    }

    public void setOnMediaPresenterChangeListener(OnMediaPresenterChangeListener listener)
    {
        mOnMediaPresenterChangeListener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        updateCurrentPosition(position);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        // Null observers are ignored rather than passed to the base class.
        if (observer != null)
        {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * Callbacks from the adapter: primary page changes, the start and end of drags, and in-drag
     * moves toward a neighbouring index.
     */
    interface OnMediaPresenterChangeListener
    {
        void onPageScrolled(int primaryIndex, int nextIndex, ScrollingDirection scrollingDirection);

        void onPageScrollingCompleted(int primaryIndex);

        void onPageScrollingStarted(int primaryIndex);

        void onPrimaryPageSet(int primaryIndex, int oldPrimaryIndex);
    }

}
