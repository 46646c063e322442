package com.altarel.IMP.ui.viewcontroller;

import android.os.Handler;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.stickeredphotoeditor.EditorModel;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.emojimatics.EmojimaticSource;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.medialibrary.MediaQueryListener;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.SortOrder;
import com.altarel.IMP.medialibrary.sql.MediaPropertyKeys;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The MediaContentQuery object is a controller for making queries to the media-library
 * and obtaining the result.  The MediaContentQuery object includes a delegate whose callback
 * methods are called while executing queries.
 */
@SuppressWarnings("rawtypes")
public class MediaContentQuery implements MediaQueryListener<MediaRecord>
{
    private static final boolean LOG = false;
    private static final int MIN_ITEMS_FOR_THUMBNAILS = 5;

    /**
     * The Delegate provides interface to define callback methods of MediaContentQuery to be
     * implmented by the delegate object.
     */
    public interface Delegate
    {
        /**
         * Called when the MediaContentQuery object begins executing.
         *
         * @param mediaContentQuery - the MediaContentQuery object being executed.
         */
        void mediaContentQueryWillBegin(MediaContentQuery mediaContentQuery);

        /**
         * Called when the MediaContentQuery object did end executing.
         *
         * @param mediaContentQuery - the MediaContentQuery object being executed.
         * @param results - the results of the query.
         * @param exception - the exception of the query.
         */
        void mediaContentQueryDidEnd(MediaContentQuery mediaContentQuery,
                MediaContentQueryResult results, Exception exception);
    }

    private Delegate mDelegate;
    private Handler mDelegateHandler;
    private MediaContentQueryDescriptor mQueryDescriptor;
    private TableView.ScrollPosition mTargetScrollPosition;
    private boolean mIsRefreshingQuery;

    private List<MediaEntity> mPredefinedResults;
    private MediaItemGroup mGroupWhoseContentToQuery;

    // queries still to run; also used as the lock for the in-flight state
    private List<MediaQuery> mInFlightQueryQueue = new ArrayList<MediaQuery>();
    /**
     * Per-batch state, replaced by executeMediaQueries() and guarded by mInFlightQueryQueue.
     */
    private List<MediaEntity> mInFlightQueryResult;
    private List<ShareEvent> mInFlightShareEventResult;
    private Comparator<MediaEntity> mInFlightSortComparator;
    private MediaContentQueryDescriptor mInFlightQueryDescriptor;

    /**
     * Token of the query currently running. It is null when none is running, which makes cancel()
     * a no-op.
     */
    private MediaLibrary.OperationToken mInFlightQueryToken;

    private boolean mInFlightQueryCanceled;

    public MediaContentQuery()
    {
    }

    /**
     * Item queries from this instance are limited to this group's items when its id is nonzero.
     */
    public MediaContentQuery(MediaItemGroup groupWhoseContentToQuery)
    {
        mGroupWhoseContentToQuery = groupWhoseContentToQuery;
    }

    /**
     * queryMediaItems() delivers these results as they are, and no library query runs.
     */
    public MediaContentQuery(List<MediaEntity> predefinedResults)
    {
        mPredefinedResults = predefinedResults;
    }

    /**
     * Add a screen shot predicate to the media query, if the descriptor specifies
     * one. The predicate is inserted at the specified offset.
     *
     * @param query The media query.
     * @param queryDescriptor The query descriptor.
     * @param offset The offset.
     */
    private void addScreenshotFilterPredicate(MediaQuery query,
                                              MediaContentQueryDescriptor queryDescriptor,
                                              int offset)
    {
        // The screenshot filter is read from getResultLimit(). A value of 0 adds nothing, 2 uses
        // comparison 8 against flag 256, and any other nonzero value uses comparison 10.
        int screenshotFilter = queryDescriptor.getResultLimit();

        if (screenshotFilter != 0)
        {
            // Filter for screenshots if we are excluding or requesting only them.
            boolean match = (screenshotFilter == 2);
            int comparison = match ? 8 : 10;
            MediaPropertyPredicate predicate = new MediaPropertyPredicate(256,
                                                                          MediaEntity.FLAGS,
                                                                          comparison);

            query.addPredicateAt(predicate, offset);
        }
    }

    /**
     * Creates and returns a predicate to exclude external storage items, based on the given deviceId.
     *
     * @return The <code>MediaPropertyPredicate</code> to exclude external capture items
     */
    private MediaPropertyPredicate createPredicateToExcludeExternalStorage(String deviceId)
    {
        return new MediaPropertyPredicate(deviceId,
                MediaItem.DEVICE_ID, 2);
    }

    /**
     * Creates and returns a predicate to exclude external storage items, which means
     * all non DBX items.
     *
     * @return The <code>MediaPropertyPredicate</code> to exclude external capture items
     */
    private MediaPropertyPredicate createPredicateToExcludeExternalStorage()
    {
        return createPredicateToExcludeExternalStorage("DBX");
    }

    /**
     * Creates and returns a predicate to exclude story videos
     *
     * @return The <code>MediaPropertyPredicate</code> on the story video item flag
     */
    private MediaPropertyPredicate createPredicateToExcludeStoryVideos()
    {
        return new MediaPropertyPredicate(256,
                                          MediaItem.ITEM_FLAGS, 10);
    }

    /**
     * Creates a predicate to exclude/include an entity based on its state (hidden or visible).
     *
     * @param hidden Indicates whether to create an exclude ("hidden") or include ("visible") predicate.
     * @return A MediaPropertyPredicate to be used in a media property
     */
    private MediaPropertyPredicate createPredicateToForEntityHideState(boolean hidden)
    {
        // true uses comparison 8 and false uses comparison 10, both against flag 524288. Every
        // caller here passes false.
        int comparison = hidden ? 8 : 10;
        MediaPropertyPredicate predicate = new MediaPropertyPredicate(524288,
                                                                      MediaEntity.FLAGS,
                                                                      comparison);
        return predicate;
    }

    /**
     * Creates share event query
     *
     * @return The <code>MediaQuery</code> for share events query.
     */
    private MediaQuery createSharingEventsQuery(MediaContentSortDescriptor sortDescriptor,
            int direction)
    {
        // creates search sort orders
        SortOrder secondarySortOrder =
            (sortDescriptor != null) ? sortDescriptor.createSecondarySortOrder() : null;
        SortOrder primarySortOrder = (sortDescriptor != null) ? sortDescriptor.createPrimarySortOrder() : null;

        // Direction 2 builds a type 5 query; any other direction builds a type 4 query.
        boolean shared = (direction == 2);

        MediaQuery sharingQuery =
            new MediaQuery((shared ? 5 : 4));

        // record the share direction as the descriptor's offset
        switch (direction)
        {
            // This writes to mQueryDescriptor as a side effect. Directions other than 1 and 2
            // leave the offset unchanged.
            case 1:
                mQueryDescriptor.setOffset(1);
                break;

            case 2:
                mQueryDescriptor.setOffset(2);
                break;
        }
        sharingQuery.setLimit(4, 0);
        sharingQuery.setLimit(5, 0);
        sharingQuery.setLimit(7, 0);
        sharingQuery.setLimit(6, 0);
        sharingQuery.setLimit(9, Integer.MAX_VALUE);
        // The descriptor's secondary order goes to slot 0 and its primary order to slot 1, with
        // the share date appended after both.
        sharingQuery.setSortKeyAt(secondarySortOrder, 0);
        sharingQuery.setSortKeyAt(primarySortOrder, 1);
        sharingQuery.addSortKey(new SortOrder(ShareEvent.SHARE_DATE, false));
        sharingQuery.setExclusive(false);

        // Direction 1 takes the descriptor's primary predicate and any other direction the
        // secondary one. The insert index, 4 or 5, equals the query type.
        MediaContentQueryDescriptor qd = mQueryDescriptor;
        MediaPropertyPredicate predicate =
            (direction == 1 ?
                    qd.getPrimaryPredicate() :
                    qd.getSecondaryPredicate());
        if (predicate != null)
        {
            sharingQuery.addPredicateAt(predicate, shared ? 5 : 4);
        }
        return sharingQuery;
    }

    private void executeMediaQuery(final MediaQuery query)
    {
        synchronized (mInFlightQueryQueue) {
            MediaLibrary mediaLibrary = MediaLibrary.getInstance();

            // A fresh token is created for each query and kept so cancel() can finish the query
            // currently running.
            mInFlightQueryToken = mediaLibrary.createOperationToken();
            mediaLibrary.queryAsyncWithToken(query, 3, mInFlightQueryToken, this);
        }
    }

    /**
     * Returns device id list to execute the query with
     *
     * @return ArrayList<String> list of device ids
     */
    private
    ArrayList<String> getDeviceIDsForQuery()
    {
        ArrayList<String> deviceIDs = new ArrayList<String>();

        //  get our devices
        Device device = mQueryDescriptor.getDevice();
        // A descriptor bound to one device yields at most that id; otherwise every device matching
        // the descriptor's flags is considered. Either way shouldIncludeDeviceForQuery() filters
        // them, and an empty list makes queryMediaItems() end without querying.
        if (device != null) // single device
        {
            if (shouldIncludeDeviceForQuery(device))
            {
                deviceIDs.add(device.getId());
            }
        }
        else // multiple devices. collect their ids
        {
            // params for the device query
            List<Device> devices = DeviceManager.getInstance().getDevices(mQueryDescriptor.getFlags());
            for (Device devic : devices)
            {
                if (shouldIncludeDeviceForQuery(devic))
                {
                    deviceIDs.add(devic.getId());
                }
            }
        }

        return deviceIDs;
    }

    /**
     * Create the share event queries for both directions
     *
     * @return The list of share event queries.
     */
    private ArrayList<MediaQuery> getSharingEventQueries(MediaContentSortDescriptor sortDescriptor)
    {
        ArrayList<MediaQuery> queries = new ArrayList<MediaQuery>(2);
        // share events of direction 1
        MediaQuery sharingQuery = createSharingEventsQuery(sortDescriptor, 1);
        if (sharingQuery != null)
        {
            queries.add(sharingQuery);
        }
        // share events of direction 2
        sharingQuery = createSharingEventsQuery(sortDescriptor, 2);
        if (sharingQuery != null)
        {
            queries.add(sharingQuery);
        }

        return queries;
    }

    private void log(String message)
    {
        Logger.info("RP-Application", "[" + this + "] " + message);
    }

    /**
     * Handle the post query filtering and process of results
     *
     * @param allResults the full list of results
     * @param queryDescriptor the query descriptor that was used for the query
     */
    protected List<MediaEntity> filterResults(
            List<MediaEntity> allResults, MediaContentQueryDescriptor queryDescriptor)
    {
        // Hook for subclasses, called after sorting and before sections are generated. This
        // default returns the same list.
        return allResults;
    }

    private void onQueryDidEnd(final List<MediaEntity> allResults,
            final List<Section> sections,
            final MediaContentQueryDescriptor queryDescriptor,
            final Exception exception)
    {
        // Callbacks are posted to mDelegateHandler, so the delegate runs on that handler's thread,
        // after earlier posts such as the will-begin callback. Without a delegate the results are
        // discarded.
        final Delegate delegate = mDelegate;
        final Handler delegateHandler = mDelegateHandler;
        if (delegate != null && delegateHandler != null)
        {
            delegateHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    MediaContentQueryResult filteredResults = null;

                    if (allResults != null)
                    {
                        try
                        {
                            List<Device> devices = null;
                            if (queryDescriptor.getActive())
                            {
                                devices =
                                    DeviceManager.getInstance().getDevices(queryDescriptor.getFlags());
                            }
                            else
                            {
                                devices =
                                    DeviceManager.getInstance().getOtherDevices(queryDescriptor.getFlags());
                            }

                            // Entities are delivered only if at least one device is found: all
                            // devices for active descriptors, the other devices otherwise. With
                            // none, or if the lookup throws, the delegate gets a null list but
                            // keeps the sections.
                            if (devices.size() > 0)
                            {
                                filteredResults = new MediaContentQueryResult(allResults, sections);
                            }
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }

                    if (filteredResults == null)
                    {
                        filteredResults = new MediaContentQueryResult(null, sections);
                    }

                    try
                    {
                        // Exceptions from the delegate are logged here rather than escaping the
                        // posted Runnable.
                        delegate.mediaContentQueryDidEnd(MediaContentQuery.this,
                                filteredResults, exception);
                    }
                    catch (Exception e)
                    {
                        Logger.error("RP-Application", "onQueryDidEnd(): ", e);
                    }
                }
            });
        }
    }

    private void onQueryWillBegin()
    {
        if (mDelegate != null)
        {
            mDelegateHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mDelegate.mediaContentQueryWillBegin(MediaContentQuery.this);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Handle post query filtering
     *
     * @param allResults the full list of results
     * @param queryDescriptor the query descriptor that was used for the query
     */
    private void postQueryFilterResults(
            List<MediaEntity> allResults, MediaContentQueryDescriptor queryDescriptor)
    {
        // is content type flag 8 requested?
        boolean filterVideos = ((queryDescriptor.getContentType() & 8) != 0);

        // This edits allResults in place through its iterator, so the list must be modifiable.
        // Both lists passed from mediaLibraryDidFinishQuery() are ArrayLists.
        if (filterVideos)
        {
            Iterator<MediaEntity> it = allResults.iterator();
            while (it.hasNext())
            {
                // get the item
                MediaEntity entity = it.next();

                // drop entities that are both searchable and playable
                boolean isWrappable = entity.isSearchable() && entity.isPlayable();
                if (isWrappable)
                {
                    // remove it
                    it.remove();
                }
            }
        }
    }

    /**
     * Prepare queries and execute them
     */
    private boolean prepareAndExecuteQuery(ArrayList<String> deviceIDs, boolean sectioned)
    {
        // get query content type
        int contentType = mQueryDescriptor.getContentType();
        // Content type bits: 2 and 4 select groups, 1 selects items, and any of 0x8, 0x10, 0x80 or
        // 0x100 (mask 0x198) selects stories. For example, contentType 0x9 with offset 0 gives an
        // item query and a story query, so numberOfQueries is 2 and the merged comparator is used.
        boolean shouldQueryGroups =
            ((contentType & 6) != 0);
        boolean shouldQueryItems =
            ((contentType & 1) != 0);
        boolean shouldQueryStories =
            ((contentType & 0x198) != 0);
        // A nonzero offset marks a social query. The share event queries are added first because
        // the other queries are restricted by the events they return.
        boolean shouldQuerySharingEvents = (mQueryDescriptor.getOffset() != 0);
        // get section index
        int sectionIndex = mQueryDescriptor.getSectionIndex();
        // get sort descriptor
        MediaContentSortDescriptor sortDescriptor = mQueryDescriptor.getSortDescriptor();
        // create the medialibray query based on group
        int numberOfQueries =
            (shouldQuerySharingEvents ? 1 : 0)
            + (shouldQueryGroups ? 1 : 0)
            + (shouldQueryItems ? 1 : 0)
            + (shouldQueryStories ? 1 : 0);
        // Share event queries count as one here, although getSharingEventQueries() builds two. The
        // count only sizes the list and decides whether a merged comparator is used.
        ArrayList<MediaQuery> mediaQueries = new ArrayList<MediaQuery>(numberOfQueries);
        Comparator<MediaEntity> sortComparator = null;
        // when several queries are combined, sort the merged results with a comparator
        // built from the sort descriptor instead of sorting inside each query
        if (numberOfQueries > 1 && sortDescriptor != null)
        {
            // create the sort comparator from the descriptor
            sortComparator = new DescriptorComparator(sortDescriptor);
            // flip it if we're ordering the list other way around
            if (sortDescriptor.isAscending() == false)
            {
                // Descending order is applied by reversing the comparator, because the merged list
                // is sorted after all queries finish.
                sortComparator = Collections.reverseOrder(sortComparator);
            }
            // the queries themselves are then created without a sort
            sortDescriptor = null;
        }
        // add share events queries
        if (shouldQuerySharingEvents)
        {
            // add the queries to the list
            mediaQueries.addAll(getSharingEventQueries(sortDescriptor));
        }
        // should we query any groups
        if (shouldQueryGroups)
        {
            // create query
            MediaQuery mediaQuery = createGroupQuery(deviceIDs, sortDescriptor, sectionIndex);

            // valid query?
            if (mediaQuery != null)
            {
                mediaQueries.add(mediaQuery);
            }
        }

        // should we query any media items (assets)
        if (shouldQueryItems)
        {
            // create query
            MediaQuery mediaQuery = createItemQuery(deviceIDs, sortDescriptor);

            // valid query?
            if (mediaQuery != null)
            {
                mediaQueries.add(mediaQuery);
            }
        }

        // should we query any stories
        if (shouldQueryStories)
        {
            // create query
            MediaQuery mediaQuery = createStoryQuery(deviceIDs, sortDescriptor, sectionIndex);

            // valid query?
            if (mediaQuery != null)
            {
                mediaQueries.add(mediaQuery);
            }
        }

        // query now
        if (mediaQueries.size() > 0)
        {
            // execute all queries
            executeMediaQueries(mediaQueries, sortComparator);
            // This becomes true only when at least one query was started. Otherwise the caller's
            // value is returned unchanged, and queryMediaItems() reports an empty result itself.
            sectioned = true;
        }
        return sectioned;
    }

    /**
     * Restricts a query to the ids referenced by the share events of the matching type.
     *
     * @param targetQuery - the query to restrict.
     * @param results - the share events collected so far.
     * @return boolean true if this query should be executed, otherwise - false.
     */
    private boolean restrictQueryByEvents(MediaQuery targetQuery, List<ShareEvent> results)
    {
        // Query type 0 is restricted by events of type 1, type 1 by events of type 2, and any
        // other type except 5 by events of type 0. Type 5 always runs unrestricted.
        int type;
        // map the query type to the share event type whose ids restrict it
        switch(targetQuery.getType()) {
            case 0:
                type = 1; break;
            case 1:
                type = 2; break;
            case 5:
                return true;
            default:
                type = 0; break;
        }

        List<Long> ids = new ArrayList<Long>();
        // The events' getAddedTime() values are what get matched against ITEM_IDS.
        for(ShareEvent event: results) {
            if(event.getEventType() == type) {
                ids.add(event.getAddedTime());
            }
        }

        // With no matching ids nothing is added and false is returned, so the caller removes the
        // query without running it.
        boolean executeQuery = !ids.isEmpty();
        if(executeQuery) {
            targetQuery.addPredicate(new MediaPropertyPredicate(ids, MediaPropertyKeys.ITEM_IDS,
                                     5));
        }
        return executeQuery;
    }

    /**
     * Helper to determine if this device should be included in the query
     *
     * @param device - the device to check
     * @return
     *   boolean - if true, should be included
     */
    private boolean shouldIncludeDeviceForQuery(Device device) {
        // State 3 is always included. Other states are included only for active descriptors: cloud
        // device types when UIUtils reports them available, and any other type unconditionally.
        boolean result = device.getState() == 3;
        // if it's not in that state and this is an active query, see if it meets our needs
        if (!result && mQueryDescriptor.getActive()) {
            // if it's a cloud device, see if it's actually "available"
            if (UIUtils.isCloudDeviceType(device.getType())) {
                result = UIUtils.isDeviceAvailable(device.getType());
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Merges social share info into the media entities.
     *
     * This method creates set of media/media group proxies to merge social info into them.
     */
    private List<MediaEntity> transformSocialInfo(
            List<MediaEntity> sourceObjects, List<ShareEvent> sourceEvents)
    {
        // allocate memory for result set
        List<MediaEntity> mediaObjects = new ArrayList<MediaEntity>(sourceObjects.size());
        // ids of media/media groups already added to the result
        Set<Long> inboundMedia = new HashSet<Long>();
        // The output holds one entry per accepted share event, in event order, not one per entity.
        // Entities with no matching event are left out. These sets record which ids already
        // produced an entry, so a later event for the same id is handled as a repeat below.
        Set<Long> inboundMediaGroups = new HashSet<Long>();
        // available media and media groups
        Map<Long, MediaEntity> mediaObjectsMap = new HashMap<Long, MediaEntity>();
        Map<Long, MediaEntity> mediaGroupsMap = new HashMap<Long, MediaEntity>();

        // index all the incoming media objects
        for (MediaEntity mediaObject : sourceObjects)
        {
            // An EditableMediaItem is indexed under its source item's id, so events referring to
            // the source item find the wrapper. Without a source item it cannot be matched and is
            // dropped.
            if (mediaObject instanceof EditableMediaItem)
            {
                MediaItem mediaItem = ((EditableMediaItem)mediaObject).getSourceItem();
                if (mediaItem != null)
                {
                    mediaObjectsMap.put(mediaItem.getId(), mediaObject);
                }
            }
            else if (mediaObject instanceof MediaItem)
            {
                mediaObjectsMap.put(mediaObject.getId(), mediaObject);
            }
            else if (mediaObject instanceof MediaItemGroup)
            {
                mediaGroupsMap.put(mediaObject.getId(), mediaObject);
            }
        }

        // travel share events
        for (ShareEvent sourceEvent : sourceEvents)
        {
            // check if we have at least one accepted receiver
            boolean isAccepted = false;
            for (ShareParticipant receiver : sourceEvent.getParticipants())
            {
                // A receiver counts as accepted when its share id type is not 2 and its status has
                // bit 2 set. The first such receiver is enough.
                isAccepted = (receiver.getShareIdType() != 2) &&
                        ((receiver.getStatus() & 2) != 0);
                if (isAccepted)
                {
                    break;
                }
            }
            // skip event without an accepted receiver
            if (!isAccepted)
            {
                continue;
            }
            boolean isOwned = sourceEvent.isOwned();
            // determines received item id
            boolean isMedia = false;
            MediaEntity mediaObject = null;
            // Event type 1 looks up media and type 2 looks up groups. Any other type leaves
            // mediaObject null, and the event is skipped below.
            switch (sourceEvent.getEventType())
            {
                case 1:
                    mediaObject = mediaObjectsMap.get(sourceEvent.getAddedTime());
                    isMedia = true;
                    break;

                case 2:
                    mediaObject = mediaGroupsMap.get(sourceEvent.getAddedTime());
                    break;
            }
            // skip missing media objects, and owned ones without share state flag 8
            if (mediaObject == null || (isOwned && (mediaObject.getShareState() & 8) == 0))
            {
                continue;
            }
            // create shared media object or media group duplicate if necessary
            Long mediaObjectId = mediaObject.getId();
            if (isMedia ? inboundMedia.contains(mediaObjectId) :
                          inboundMediaGroups.contains(mediaObjectId))
            {
                // merge the participants into the last added entry if it is the same object
                // for the same share event, instead of adding another entry
                if (!isOwned)
                {
                    // Consecutive received events for the same object with equal event ids are
                    // folded into one entry by appending their participants to the last entry's
                    // share event. Only the last entry is checked, so such events are folded only
                    // when they are adjacent.
                    MediaEntity mediaObjectRecent = (mediaObjects.isEmpty() ?
                            null : mediaObjects.get(mediaObjects.size() - 1));

                    if (mediaObjectRecent != null && mediaObjectRecent.getId() == mediaObjectId)
                    {
                        String id1 = mediaObjectRecent.getShareEvent().getEventId();
                        String id2 = sourceEvent.getEventId();
                        if (id1 != null && id2 != null && id1.equals(id2))
                        {
                            mediaObjectRecent.getShareEvent().getParticipants().addAll(sourceEvent.getParticipants());
                            continue;
                        }
                    }
                }

                // A repeated id gets a new instance where its type is recognised, so attaching
                // this event's participants does not overwrite the earlier entry. The group
                // subclass is taken from the first matching flag, in this order.
                if (mediaObject instanceof MediaItemGroup)
                {
                    // instantiate duplicate
                    if (mediaObject.isFavorite())
                    {
                        mediaObject = new Album(mediaObject.getLibraryId(), false);
                    }
                    else if (mediaObject.isSearchable())
                    {
                        mediaObject = new RealTimesGroup(mediaObject.getLibraryId(), false, null, null);
                    }
                    else if (mediaObject.isRenamable())
                    {
                        mediaObject = new PhotoCollage(mediaObject.getLibraryId(), false);
                    }
                    else if (mediaObject.isArchived())
                    {
                        mediaObject = new EditorModel(mediaObject.getLibraryId(), false);
                    }
                    else if (mediaObject.isSyncable())
                    {
                        mediaObject = new EmojimaticSource(mediaObject.getLibraryId(), false);
                    }
                    else if (mediaObject.isShareable())
                    {
                        mediaObject = new Story(mediaObject.getLibraryId(), false);
                    }
                    else
                    {
                        log("transformSocialInfo: Unexpected group type, please add " +
                            "it " + mediaObject.getClass());
                    }
                }
                else if (mediaObject instanceof EditableMediaItem)
                {
                    mediaObject = new EditableMediaItem(((EditableMediaItem)mediaObject).getMediaItem());
                }
                else if (mediaObject instanceof MediaItem)
                {
                    mediaObject = new MediaItem(mediaObject.getLibraryId(), false);
                }
                else
                {
                    // skip all other entities
                    continue;
                }
                // set media id for item only as group id already installed
                if (!mediaObject.isContainer())
                {
                    mediaObject.setId(mediaObjectId);
                }
            }
            else if (isMedia)
            {
                inboundMedia.add(mediaObjectId);
            }
            else
            {
                inboundMediaGroups.add(mediaObjectId);
            }
            // install share event and participants
            if (isOwned)
            {
                // Owned events fill the share participants and received ones the other
                // participants. Either way the event itself is attached next.
                mediaObject.setShareParticipants(sourceEvent.getParticipants());
            }
            else
            {
                mediaObject.setOtherParticipants(sourceEvent.getParticipants());
            }
            // set last sender id
            mediaObject.setShareEvent(sourceEvent);
            // append shared media object
            mediaObjects.add(mediaObject);
        }

        return mediaObjects;
    }

    /**
     * Creates media group query based on the given parameters.
     *
     * @param deviceIDs the devices to query
     * @param sortDescriptor the sort descriptor, may be null
     * @param groupType the group type to match, or -1 for any
     * @return the group query
     */
    protected
    MediaQuery createGroupQuery(
            ArrayList<String> deviceIDs, MediaContentSortDescriptor sortDescriptor, int groupType)
    {
        // create parsing options
        MediaQueryOptions options = mQueryDescriptor.getQueryOptions();

        // creates search sort orders
        SortOrder secondarySortOrder =
            (sortDescriptor != null) ? sortDescriptor.createSecondarySortOrder() : null;
        SortOrder primarySortOrder = (sortDescriptor != null) ? sortDescriptor.createPrimarySortOrder() : null;

        boolean sortAsc = mQueryDescriptor.getSortAscending();

        // are we getting a specific group? this is driven by if this descriptor has an
        // itemGroup attached to it
        boolean hasItemGroup = (mQueryDescriptor.getItemGroup() != null);
        // is this a filtered query request
        boolean filtered = mQueryDescriptor.getFiltered();
        // create the query
        MediaQuery mediaQuery = null;
        MediaEntity desc = mQueryDescriptor.getItemGroup();
        if (desc != null)
        {
            // query by the persistent id of the given group
            ArrayList<String> groupPIDs = new ArrayList<String>(1);
            groupPIDs.add(desc.getPersistentId());
            mediaQuery = MediaQuery.queryByGroupPersistentIds(groupPIDs, deviceIDs, primarySortOrder);
        }
        else
        {
            mediaQuery = MediaQuery.queryByNames(deviceIDs, primarySortOrder);
            // For offsets 1 and 2, the GROUP_PROPERTY predicate at index 0 is dropped when it has
            // no value.
            if (mQueryDescriptor.getOffset() == 2
                    || mQueryDescriptor.getOffset() == 1)
            {
                MediaPropertyPredicate predicate = mediaQuery.getPredicate(
                        MediaItemGroup.GROUP_PROPERTY, 0);
                Object value = predicate.getValue();
                if (value == null)
                {
                    mediaQuery.removePredicate(predicate);
                }
            }
        }

        // AND it with NOT of hidden
        mediaQuery.addPredicate(createPredicateToForEntityHideState(false));

        // exclude story videos from filtered queries
        if (filtered)
        {
            MediaPropertyPredicate predicate = createPredicateToExcludeStoryVideos();
            mediaQuery.addPredicateAt(predicate, 0);
        }

        // add screen shot filter
        addScreenshotFilterPredicate(mediaQuery, mQueryDescriptor, 0);

        // this is the OR of the requested group flags
        int groupFlags = 0;
        int cType = mQueryDescriptor.getContentType();
        // Only bits 2 and 4 carry over, so contentType 7 gives groupFlags 6.
        if ((cType & 2) != 0)
        {
            groupFlags |= 2;
        }
        if ((cType & 4) != 0)
        {
            groupFlags |= 4;
        }
        MediaPropertyPredicate contentType =
            new MediaPropertyPredicate(groupFlags, MediaItemGroup.GROUP_FLAGS, 8);
        // Inserting at 0 and 1 shifts what is already there. With filtered set and a screenshot
        // filter, the head becomes screenshot, group flags, story-video exclusion, followed by the
        // queryByNames predicates and the hide-state predicate. A nonzero item limit is later
        // inserted in front of all of them.
        mediaQuery.addPredicateAt(contentType, 1);

        // add group ID, if given
        MediaPropertyPredicate propertyPredicate;
        // A groupType of -1 means any group type. prepareAndExecuteQuery() passes the descriptor's
        // section index here.
        if (groupType != -1)
        {
            propertyPredicate = new MediaPropertyPredicate(groupType, MediaItemGroup.GROUP_TYPE,
                                                    8);
            mediaQuery.addPredicate(propertyPredicate);
        }

        int itemLimit = mQueryDescriptor.getItemLimit();
        if (itemLimit != 0)
        {
            propertyPredicate = new MediaPropertyPredicate(itemLimit,
                                              MediaItem.CONTENT_TYPE,
                                              8);
            // add it at the start of the list
            mediaQuery.addPredicateAt(propertyPredicate, 0);
        }

        // do not return any rows
        mediaQuery.setLimit(7, 0);
        mediaQuery.setLimit(6, 0);
        mediaQuery.setLimit(5, 0);

        // The later setExclusive() call, based on the descriptor's include-unavailable flag, is
        // the value that remains.
        mediaQuery.setExclusive(false);

        if (!hasItemGroup)
        {
            // when sorting ascending, also match on the entity state
            if (sortAsc)
            {
                propertyPredicate = new MediaPropertyPredicate(1,
                                                        MediaEntity.STATE,
                                                        9);
                // add it at the end of the list - AND it with the rest
                mediaQuery.addPredicate(propertyPredicate);
            }
        }

        // list groups only for the current account
        String accountId = UIUtils.getAccountId();
        // Without an account id no owner predicate is added, so groups of every owner match.
        if (accountId != null)
        {
            // Add a predicate so we're limited to the current account.
            propertyPredicate =
                new MediaPropertyPredicate(accountId, MediaEntity.OWNER_ID,
                                           1);
            mediaQuery.addPredicate(propertyPredicate);
        }

        // replace the secondary sort
        mediaQuery.setSortKeyAt(secondarySortOrder, 0);

        // we might get unavailable groups
        mediaQuery.setExclusive(mQueryDescriptor.getIncludeUnavailable());

        mediaQuery.setAscending(mQueryDescriptor.getGrouped());

        // custom parsing options
        mediaQuery.setOptions(options);

        return mediaQuery;
    }

    /**
     * MediaQuery to get the asset items
     *
     * @param deviceIDs the devices to query
     * @param sortDescriptor the sort descriptor, may be null
     */
    protected MediaQuery createItemQuery(ArrayList<String> deviceIDs,
            MediaContentSortDescriptor sortDescriptor)
    {
        // create parsing options
        MediaQueryOptions options = mQueryDescriptor.getQueryOptions();
        // creates search sort orders
        SortOrder sortOrderAsset =
            (sortDescriptor != null) ? sortDescriptor.createSecondarySortOrder() : null;
        boolean inCapture = AppConfiguration.getInstance().isExternalStorageEnabled();

        boolean sortAsc = mQueryDescriptor.getSortAscending();
        boolean filtered = mQueryDescriptor.getFiltered();

        // predicates for specific device
        String otherDevice = mQueryDescriptor.getTitle();

        // create the query
        MediaQuery mediaQuery =
            MediaQuery.queryByTypeAndNameList(mQueryDescriptor.getItemLimit(),
                    deviceIDs, mQueryDescriptor.getSkipCount(), sortOrderAsset);

        MediaPropertyPredicate propertyPredicate;
        // We may be looking for a particular item flag value.
        if ((mQueryDescriptor.getStartIndex() != 0))
        {
            propertyPredicate =
                new MediaPropertyPredicate(mQueryDescriptor.getStartIndex(), MediaItem.ITEM_FLAGS,
                                8);
            mediaQuery.addPredicate(propertyPredicate);
        }

        // add a predicate for a specific device
        if (otherDevice != null)
        {
            propertyPredicate =
                new MediaPropertyPredicate(otherDevice, MediaItem.DEVICE_ID,
                                1);
            mediaQuery.addPredicate(propertyPredicate);
        }
        // AND it with NOT of hidden
        mediaQuery.addPredicate(createPredicateToForEntityHideState(false));

        // exclude story videos from filtered queries
        if (filtered)
        {
            MediaPropertyPredicate predicate = createPredicateToExcludeStoryVideos();
            mediaQuery.addPredicate(predicate);
        }

        // add screen shot filter
        addScreenshotFilterPredicate(mediaQuery, mQueryDescriptor, 0);

        // we might not be looking for external capture items
        if (!inCapture)
        {
            // Each device from this lookup gets its own DEVICE_ID exclusion at index 0. The "DBX"
            // exclusion below is inserted last at index 0 and so ends up first.
            List<Device> externalCaptureDevices =
                DeviceManager.getInstance().getDevices(393344);

            for (Device device : externalCaptureDevices)
            {
                String deviceId = device.getId();
                // Add a predicate to avoid external capture items.
                MediaPropertyPredicate capturePredicate = createPredicateToExcludeExternalStorage(deviceId);
                mediaQuery.addPredicateAt(capturePredicate, 0);
            }
        }

        // we might not be looking for external capture items
        if (!inCapture)
        {
            // Add a predicate to avoid external capture items.
            MediaPropertyPredicate capturePredicate = createPredicateToExcludeExternalStorage();
            mediaQuery.addPredicateAt(capturePredicate, 0);
        }

        if (sortAsc)
        {
            // when sorting ascending, also match on the entity state
            propertyPredicate = new MediaPropertyPredicate(1,
                                                           MediaEntity.STATE,
                                                           9);
            mediaQuery.addPredicate(propertyPredicate);
        }

        // list items only in case we need items in a collection
        if (mGroupWhoseContentToQuery != null && mGroupWhoseContentToQuery.getId() != 0)
        {
            propertyPredicate =
                new MediaPropertyPredicate(mGroupWhoseContentToQuery.getId(),
                                           MediaItem.GROUP_ID,
                                           0);
            mediaQuery.addPredicate(propertyPredicate);
        }

        // Add additional predicates if specified in the descriptor. The predicates
        // are for matching additional properties or comparing particular values.
        HashSet<MediaPropertyPredicate> predicates = mQueryDescriptor.getPredicates();
        // Descriptor predicates are appended last. They come from a HashSet, so their relative
        // order is unspecified.
        if (!predicates.isEmpty())
        {
            for (MediaPropertyPredicate hiddenPredicate : predicates)
            {
                mediaQuery.addPredicate(hiddenPredicate);
            }
        }

        // we might get unavailable groups
        mediaQuery.setExclusive(mQueryDescriptor.getIncludeUnavailable());
        mediaQuery.setAscending(mQueryDescriptor.getGrouped());
        // custom parsing options
        mediaQuery.setOptions(options);

        return mediaQuery;
    }

    /**
     * Builds the story query much like createGroupQuery(), but maps story content bits to group
     * flags. It always adds the owner predicate, even when getAccountId() returns null.
     */
    protected MediaQuery createStoryQuery(ArrayList<String> deviceIDs,
            MediaContentSortDescriptor sortDescriptor, int groupType)
    {
        MediaQueryOptions options = mQueryDescriptor.getQueryOptions();

        // creates search sort orders
        SortOrder secondarySortOrder =
            (sortDescriptor != null) ? sortDescriptor.createSecondarySortOrder() : null;
        SortOrder primarySortOrder = (sortDescriptor != null) ? sortDescriptor.createPrimarySortOrder() : null;

        // create the query
        MediaQuery mediaQuery = null;

        MediaEntity desc = mQueryDescriptor.getItemGroup();
        if (desc != null)
        {
            // query by the persistent id of the given group
            ArrayList<String> groupPIDs = new ArrayList<String>(1);
            groupPIDs.add(desc.getPersistentId());
            mediaQuery = MediaQuery.queryByGroupPersistentIds(groupPIDs, deviceIDs, primarySortOrder);
        }
        else
        {
            mediaQuery = MediaQuery.queryByNames(deviceIDs, primarySortOrder);
            if (mQueryDescriptor.getOffset() == 2
                    || mQueryDescriptor.getOffset() == 1)
            {
                MediaPropertyPredicate predicate = mediaQuery.getPredicate(
                        MediaItemGroup.GROUP_PROPERTY, 0);
                Object value = predicate.getValue();
                if (value == null)
                {
                    mediaQuery.removePredicate(predicate);
                }
            }
        }

        // AND it with NOT of hidden
        mediaQuery.addPredicate(createPredicateToForEntityHideState(false));

        // map the requested content type flags to group flags
        int groupFlags = 0;
        int cType = mQueryDescriptor.getContentType();
        if ((cType & 8) != 0)
        {
            groupFlags |= 8;
        }
        if ((cType & 0x10) != 0)
        {
            groupFlags |= 0x10;
        }
        // Bits 0x8 and 0x10 keep their value, 0x80 becomes 0x20 and 0x100 becomes 0x40. For
        // example, contentType 0x180 gives groupFlags 0x60.
        if ((cType & 0x80) != 0)
        {
            groupFlags |= 0x20;
        }
        if ((cType & 0x100) != 0)
        {
            groupFlags |= 0x40;
        }
        MediaPropertyPredicate contentType = new MediaPropertyPredicate(groupFlags,
                                                                        MediaItemGroup.GROUP_FLAGS,
                                                                        8);
        mediaQuery.addPredicateAt(contentType, 1);

        // add group ID, if given
        MediaPropertyPredicate propertyPredicate;
        if (groupType != -1)
        {
            propertyPredicate = new MediaPropertyPredicate(groupType, MediaItemGroup.GROUP_TYPE,
                                                           8);
            mediaQuery.addPredicate(propertyPredicate);
        }

        // do not return any rows
        mediaQuery.setLimit(7, 0);
        mediaQuery.setLimit(6, 0);
        mediaQuery.setLimit(5, 0);

        mediaQuery.setExclusive(false);

        // list groups only for the current account
        propertyPredicate =
            new MediaPropertyPredicate(UIUtils.getAccountId(), MediaEntity.OWNER_ID,
                                       1);
        mediaQuery.addPredicate(propertyPredicate);

        // replace the secondary sort
        mediaQuery.setSortKeyAt(secondarySortOrder, 0);

        // we might get unavailable groups
        mediaQuery.setExclusive(mQueryDescriptor.getIncludeUnavailable());

        mediaQuery.setAscending(mQueryDescriptor.getGrouped());

        // custom parsing options
        mediaQuery.setOptions(options);

        return mediaQuery;
    }

    protected final void executeMediaQueries(List<MediaQuery> mediaQueries,
                                             Comparator<MediaEntity> sortComparator)
    {
        // Starting a batch discards any previous queue and results and clears the cancel flag. A
        // late callback from an earlier batch then fails the indexOf check, unless an equal query
        // is queued again. Only the head query is started here; the rest are chained from
        // mediaLibraryDidFinishQuery().
        synchronized (mInFlightQueryQueue) {
            mInFlightQueryCanceled = false;
            mInFlightQueryQueue.clear();
            mInFlightQueryQueue.addAll(mediaQueries);
            mInFlightQueryResult = new ArrayList<MediaEntity>();
            mInFlightShareEventResult = new ArrayList<ShareEvent>();
            mInFlightSortComparator = sortComparator;
            // A new descriptor built from the current one is kept for this batch. A later
            // setQueryDescriptor() replaces mQueryDescriptor but not this one.
            mInFlightQueryDescriptor = new MediaContentQueryDescriptor(mQueryDescriptor);

            if (mInFlightQueryQueue.size() > 0)
            {
                executeMediaQuery(mInFlightQueryQueue.get(0));
            }
        }
    }

    public Delegate getDelegate()
    {
        return mDelegate;
    }

    public MediaContentQueryDescriptor getQueryDescriptor()
    {
        return mQueryDescriptor;
    }

    public TableView.ScrollPosition getTargetScrollPosition()
    {
        return mTargetScrollPosition;
    }

    public boolean isRefreshingQuery()
    {
        return mIsRefreshingQuery;
    }

    /**
     * from MediaQueryListener
     */
    @Override
    public final void mediaLibraryDidFinishQuery(MediaLibrary library, MediaQuery query,
                                                 MediaQueryResult<MediaRecord> results,
                                                 Exception exception)
    {
        // Runs once per finished library query. Queries run one at a time. This callback either
        // starts the next queued query and returns, or, once the queue is empty, merges, filters,
        // sorts and sections everything collected and reports it. Holding the queue lock keeps
        // cancel() and a new executeMediaQueries() from changing the in-flight state midway.
        synchronized (mInFlightQueryQueue) {
            // cache context
            MediaContentQueryDescriptor queryDescriptor = mInFlightQueryDescriptor;
            queryDescriptor.getContentType();
            boolean socialQuery = (queryDescriptor.getOffset() != 0);

            mInFlightQueryToken = null;
            // After cancel(), whatever the library reported becomes an AbortedException. Nothing
            // collected is delivered, the queue is not advanced, and the delegate receives a null
            // result list.
            if (mInFlightQueryCanceled)
            {
                exception = new AbortedException();
            }

            List<MediaEntity> allResults = null;
            List<Section> sections = null;
            if (mInFlightQueryCanceled == false)
            {
                // make sure the results correspond to an in-flight query
                if (mInFlightQueryQueue.indexOf(query) == -1)
                {
                    return;
                }
                if (results != null)
                {
                    // Query types 4 and 5 are the share event queries, and their records go to the
                    // share event list. All other queries feed the entity list. Records of any
                    // other class are skipped.
                    if (query.getType() == 4 ||
                            query.getType() == 5) {
                        for (Object obj : results) {
                            if (obj instanceof ShareEvent) {
                                mInFlightShareEventResult.add((ShareEvent)obj);
                            }
                        }
                    } else {
                        for (Object obj : results) {
                            if (obj instanceof MediaEntity) {
                                mInFlightQueryResult.add((MediaEntity)obj);
                            }
                        }
                    }
                }
                // Any failure abandons the whole batch. The remaining queries are discarded and
                // partial results cleared, so the delegate gets the exception with a null list
                // rather than a partial one.
                if (exception != null)
                {
                    mInFlightQueryQueue.clear();
                    mInFlightQueryResult.clear();
                    mInFlightShareEventResult.clear();
                }

                if (exception == null)
                {
                    // Only the finished query is removed. The next one stays queued until its own
                    // callback arrives, which is what the indexOf check above relies on.
                    mInFlightQueryQueue.remove(query);
                    // travel the rest of queue if available
                    while (!mInFlightQueryQueue.isEmpty())
                    {
                        // take the head of the queue and execute if necessary
                        MediaQuery targetQuery = mInFlightQueryQueue.get(0);
                        // For a social query the share event queries sit at the head of the queue,
                        // so by the time another query reaches the head its events are already
                        // collected and restrictQueryByEvents() can narrow it to their ids. A
                        // query it rejects is removed without running, and the loop moves on to
                        // the next one.
                        if (!socialQuery || restrictQueryByEvents(targetQuery, mInFlightShareEventResult))
                        {
                            executeMediaQuery(targetQuery);
                            // terminate execution.
                            return;
                        }
                        mInFlightQueryQueue.remove(targetQuery);
                    }

                    // the queue empty - time to stop the query
                    List<MediaEntity> list = mInFlightQueryResult;
                    if (socialQuery)
                    {
                        // merge events with media metadata, reconstruct media objects if necessary
                        list = transformSocialInfo(mInFlightQueryResult, mInFlightShareEventResult);
                    }

                    // process list of results
                    postQueryFilterResults(list, queryDescriptor);

                    // The comparator is set only when several queries were merged. A single query
                    // carries the descriptor's sort orders itself.
                    if (mInFlightSortComparator != null)
                    {
                        Collections.sort(list, mInFlightSortComparator);
                    }
                    allResults = filterResults(list, queryDescriptor);
                    // do we need to generate sections for this query result?
                    if (queryDescriptor.getExpanded())
                    {
                        MediaContentSortDescriptor sortDescriptor = queryDescriptor.getSortDescriptor();
                        if (sortDescriptor != null)
                        {
                            sections = SectionsGenerator.generateSections(sortDescriptor, allResults,
                                                                          App.getInstance().getContext());
                        }
                    }
                }
                mInFlightQueryResult = null;
                mInFlightQueryDescriptor = null;
                mInFlightQueryCanceled = false;
            }
            Logger.debug("RP-MediaLibrary", "query --  query end, before UI notification");
            // Reached at the end of every batch, including cancel and error. onQueryDidEnd()
            // itself does nothing when no delegate is set.
            onQueryDidEnd(allResults, sections, queryDescriptor, exception);
        }
    }

    public void queryMediaItems()
    {
        Logger.debug("RP-MediaLibrary", "query --  query start, preparing querie(s)");
        // Device ids are gathered before the will-begin callback is posted. This also happens for
        // predefined results, which do not use them.
        ArrayList<String> deviceIDs = getDeviceIDsForQuery();
        onQueryWillBegin();
        // Predefined results skip the library entirely and are delivered as given, without
        // sorting, filtering or sections.
        if (mPredefinedResults != null)
        {
            onQueryDidEnd(mPredefinedResults, null, mQueryDescriptor, null);
        }
        else
        {
            // run this query
            boolean bQueryExecuted = false;
            // With no eligible device, or when no query was built, the delegate still gets a
            // did-end callback with a null list and no exception.
            if (deviceIDs.size() > 0)
            {
                bQueryExecuted = prepareAndExecuteQuery(deviceIDs, bQueryExecuted);

                if (!bQueryExecuted)
                {
                    onQueryDidEnd(null, null, mQueryDescriptor, null);
                }
            }
            else
            {
                onQueryDidEnd(null, null, mQueryDescriptor, null);
            }
        }
    }

    public void setDelegate(Delegate delegate, Handler delegateHandler)
    {
        mDelegate = delegate;
        if (delegate != null)
        {
            // new Handler() binds to the calling thread's Looper. Without an explicit handler this
            // must be called on a thread that has one, and callbacks then run there.
            mDelegateHandler = (delegateHandler != null) ? delegateHandler : new Handler();
        }
        else
        {
            mDelegateHandler = null;
        }
    }

    public void setQueryDescriptor(MediaContentQueryDescriptor queryDescriptor)
    {
        // A descriptor is required, since the query builders read mQueryDescriptor without null
        // checks.
        if (queryDescriptor == null)
        {
            throw new NullPointerException();
        }
        mQueryDescriptor = queryDescriptor;
    }

    public void setRefreshingQuery(boolean refreshingQuery)
    {
        mIsRefreshingQuery = refreshingQuery;
    }

    public void setTargetScrollPosition(TableView.ScrollPosition targetScrollPosition)
    {
        mTargetScrollPosition = targetScrollPosition;
    }

    public void cancel()
    {
        // Only a running query can be canceled; with no token this does nothing. If the library
        // still calls back, the flag makes that callback report an AbortedException.
        synchronized (mInFlightQueryQueue) {
            if (mInFlightQueryToken != null)
            {
                mInFlightQueryCanceled = true;
                mInFlightQueryToken.finish();
                mInFlightQueryToken = null;

            }
        }
    }
}
