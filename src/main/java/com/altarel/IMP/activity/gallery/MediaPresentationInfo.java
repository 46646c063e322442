/*
 * Describes what the gallery should play: an ordered playlist of media entities, the index and
 * entity to start on, and optional context (group, notification, share event, origin page, resume
 * and auto-start flags) set after construction. The static factory getPresentationInfoForEntities
 * picks a playlist-building rule from the type and state of the item to start with, then calls the
 * constructor, which checks the list is non-empty and the index is in range. isValidInfo lets
 * callers reject an instance whose entities MediaPresenterAdapter cannot show. The playlist
 * returned by getMediaEntities is the instance's own list, so whoever clears it changes this
 * object too.
 */
package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MediaPresentationInfo
{
    private int mEventPanelPageContex;
    private MediaItemGroup mGroupContext;
    /**
     * Defaults to true, so the first page the adapter instantiates auto-starts unless
     * setIsAutoStartMode(false) is called before the adapter is built.
     */
    private boolean mIsAutoStartMode = true;
    private boolean mIsResume;
    /**
     * Captured once from the constructor's list and never updated, even if the playlist is later
     * changed through getMediaEntities.
     */
    private MediaEntity mInitalEntity;
    private int mInitalIndex;
    private List<MediaEntity> mMediaPlaylist;
    private Notification mNotification;
    private ShareEvent mSocialContext;

    /**
     * Rejects a null or empty list with IllegalArgumentException and an index outside 0..size-1
     * with IndexOutOfBoundsException, so a constructed instance always has a real initial entity.
     */
    public MediaPresentationInfo(int initialIndex, List<MediaEntity> mediaItems)
    {
        if (mediaItems == null || mediaItems.size() == 0)
        {
            throw new IllegalArgumentException("MediaPresentationInfo: missing media entities!");
        }

        if (initialIndex < 0 || initialIndex > mediaItems.size() - 1)
        {
            throw new IndexOutOfBoundsException("MediaPresentationInfo: invalid initialIndex: " + initialIndex);
        }

        mInitalIndex = initialIndex;
        mInitalEntity = mediaItems.get(mInitalIndex);

        // A new ArrayList, so later changes to the caller's list do not reach the playlist (the
        // entities themselves are shared).
        mMediaPlaylist = new ArrayList<MediaEntity>(mediaItems);
    }

    /**
     * A null start item falls back to the filtered list starting at 0; a RealTimesGroup plays
     * alone; any other MediaItemGroup plays its own items from 0 and ignores mediaItems.
     */
    public static MediaPresentationInfo getPresentationInfoForEntities(MediaEntity itemToInitiallyPlay,
                                                                       List<MediaEntity> mediaItems)
    {
        if (itemToInitiallyPlay == null)
        {
            return getPresentationInfoForEntities(mediaItems);
        }

        if (itemToInitiallyPlay instanceof RealTimesGroup)
        {
            return getPresentationInfoForRealTimes(itemToInitiallyPlay, mediaItems);
        }

        if (itemToInitiallyPlay instanceof MediaItemGroup)
        {
            return getPresentationInfoForMediaItems(((MediaItemGroup) itemToInitiallyPlay).getItems());
        }
        else
        {
            // A start item that reports isDownloaded() is rejected outright with
            // IllegalArgumentException.
            if (itemToInitiallyPlay.isDownloaded())
            {
                throw new IllegalArgumentException("getPresentationInfoForEntities - Invalid initalItem: " + itemToInitiallyPlay);
            }
            else
            {
                List<MediaEntity> mediaPlaylist = new ArrayList<MediaEntity>();
                // -1 means the start item has not been found in the filtered list yet.
                int initialIndex = -1;

                if (mediaItems == null || mediaItems.size() == 0)
                {
                    initialIndex = 0;
                    mediaPlaylist.add(itemToInitiallyPlay);
                }
                else
                {
                    // Keeps only MediaItems that are not downloaded, and records the first match
                    // of the start item by equals. Example: [A, B(downloaded), C] with start C
                    // gives playlist [A, C] and initialIndex 1.
                    for (MediaEntity mi : mediaItems)
                    {
                        if (mi instanceof MediaItem && !mi.isDownloaded())
                        {
                            mediaPlaylist.add(mi);

                            if (initialIndex == -1 && mi.equals(itemToInitiallyPlay))
                            {
                                initialIndex = mediaPlaylist.size() - 1;
                            }
                        }
                    }
                }

                // If the start item was filtered out or absent, -1 becomes 0; if nothing passed
                // the filter the list is empty and the constructor throws.
                return new MediaPresentationInfo(Math.max(0, initialIndex), mediaPlaylist);
            }
        }
    }

    /**
     * Copies the items in order into a List<MediaEntity> so it fits the constructor's type, and
     * always starts at index 0.
     */
    private static MediaPresentationInfo getPresentationInfoForMediaItems(List<MediaItem> mediaItems)
    {
        if (mediaItems == null || mediaItems.size() == 0)
        {
            throw new IllegalArgumentException("getPresentationInfoForMediaItems - Invalid argument: " + mediaItems);
        }

        List<MediaEntity> mediaPlaylist = new ArrayList<MediaEntity>();

        for (MediaItem mi : mediaItems)
        {
            mediaPlaylist.add(mi);
        }

        return new MediaPresentationInfo(0, mediaPlaylist);
    }

    /**
     * Same filter as the non-empty branch above but starts at 0; a non-empty input whose entries
     * all fail the filter still ends in the constructor's exception.
     */
    private static MediaPresentationInfo getPresentationInfoForEntities(List<MediaEntity> mediaItems)
    {
        if (mediaItems == null || mediaItems.size() == 0)
        {
            throw new IllegalArgumentException("getPresentationInfoForEntities - Invalid argument: " + mediaItems);
        }

        List<MediaEntity> mediaPlaylist = new ArrayList<MediaEntity>();

        for (MediaEntity mi : mediaItems)
        {
            if (mi instanceof MediaItem && !mi.isDownloaded())
            {
                mediaPlaylist.add(mi);
            }
        }

        return new MediaPresentationInfo(0, mediaPlaylist);
    }

    /**
     * mediaItems is ignored; the playlist is the single group entity.
     */
    private static MediaPresentationInfo getPresentationInfoForRealTimes(MediaEntity itemToInitiallyPlay,
                                                                         List<MediaEntity> mediaItems)
    {
        List<MediaEntity> mediaPlaylist;

        mediaPlaylist = new ArrayList<MediaEntity>();
        mediaPlaylist.add(itemToInitiallyPlay);

        return new MediaPresentationInfo(0, mediaPlaylist);
    }

    /**
     * Returns false for null, for an empty playlist, or at the first entity MediaPresenterAdapter
     * does not support (logging that one). This uses the same test the adapter applies when it
     * picks a presenter, so entities that pass here will not make the adapter throw.
     */
    public static boolean isValidInfo(MediaPresentationInfo info)
    {
        boolean validInfo = false;

        if (info != null)
        {
            validInfo = true;

            if (info.mMediaPlaylist == null || info.mMediaPlaylist.isEmpty())
            {
                validInfo = false;
            }
            else
            {
                for (MediaEntity me : info.mMediaPlaylist)
                {
                    if (!MediaPresenterAdapter.isSupportedMediaType(me))
                    {
                        Logger.log("RP-Gallery", "invalid media type: " + me);
                        validInfo = false;
                        break;
                    }
                }
            }
        }

        return validInfo;
    }

    public MediaItemGroup getGroupContext()
    {
        return mGroupContext;
    }

    public int getInitalIndex()
    {
        return mInitalIndex;
    }

    public MediaEntity getInitalItem()
    {
        return mInitalEntity;
    }

    public boolean getIsAutoStartMode()
    {
        return mIsAutoStartMode;
    }

    public boolean getIsResume()
    {
        return mIsResume;
    }

    /**
     * Returns null instead of throwing for an index outside the playlist.
     */
    public MediaEntity getItemAtIndex(int index)
    {
        MediaEntity result = null;

        if (index >= 0 && index < mMediaPlaylist.size())
        {
            result = mMediaPlaylist.get(index);
        }

        return result;
    }

    /**
     * Returns the internal list itself; MediaPresenterAdapter.doCleanUp clears it, which also
     * empties this instance.
     */
    public List<MediaEntity> getMediaEntities()
    {
        return mMediaPlaylist;
    }

    public Notification getNotification()
    {
        return mNotification;
    }

    public int getOriginPage()
    {
        return mEventPanelPageContex;
    }

    /**
     * The stored event is handed out only when IMPUtil.isOAuthParentPartner() is true; otherwise
     * callers get null even if one was set.
     */
    public ShareEvent getSocialContext()
    {
        return IMPUtil.isOAuthParentPartner() ? mSocialContext : null;
    }

    public void setGroupContext(MediaItemGroup groupContext)
    {
        mGroupContext = groupContext;
    }

    public void setIsAutoStartMode(boolean isAutoStartMode)
    {
        mIsAutoStartMode = isAutoStartMode;
    }

    public void setIsResume(boolean isResume)
    {
        mIsResume = isResume;
    }

    public void setNotification(Notification notification)
    {
        mNotification = notification;
    }

    public void setOriginPage(int pageContext)
    {
        mEventPanelPageContex = pageContext;
    }

    public void setSocialContext(ShareEvent socialContext)
    {
        mSocialContext = socialContext;
    }

}
