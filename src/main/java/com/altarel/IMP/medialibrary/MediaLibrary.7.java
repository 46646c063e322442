package com.altarel.IMP.medialibrary;

import android.content.Context;
import android.database.Cursor;

import com.altarel.IMP.medialibrary.sql.ColumnMapping;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.IMP.medialibrary.sql.MediaPropertyKeys;
import com.altarel.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MediaLibrary {

    private static int counter;
    private DatabaseAccess             _database;
    private Date lastModified;
    /**
     * The log level is read once, when the library is created. Timing logs follow that value, not
     * later changes.
     */
    boolean debugLogging = Logger.getLogLevel("RP-MediaLibrary") == 2;
    private Context context;

    /**
     * Returns the number of deleted rows. A null item gives 0 without logging; an item without a
     * positive id gives 0 with a warning.
     */
    private int deleteItem(MediaItem item, long sourceGroupId, OperationToken token) {
        int deleted = 0;
        long id = (item != null) ? item.getId() : 0;
        if (id > 0) {
            if (sourceGroupId > 0) {

                DatabaseAccess dbAccess = openDatabase(token);

                // The membership is removed before the remaining groups are read. That way the
                // check below sees only the other groups, and the item row is deleted only when
                // none are left.
                dbAccess.removeFromGroup(sourceGroupId, id);

                // let's see if this media item is still part of any other group
                List<MediaRecord> media_groups = openDatabase(token).getGroupsForItem(id);
                if (media_groups.size() == 0) {
                    deleted += openDatabase(token).delete(item);
                }
            } else {
                deleted += openDatabase(token).delete(item);
                // Without a source group, the item is deleted outright and its group links are
                // removed with group id 0.
                openDatabase(token).removeFromGroup(0,id);

            }

            // Share events and logs referencing the item are removed only when a row was actually
            // deleted. An item that only left one of several groups keeps them.
            if (deleted > 0) {
                // delete the share event records that reference this item
                MediaPropertyPredicate predicate = new MediaPropertyPredicate(1, ShareEvent.eventType, 0);
                openDatabase(token).deleteShareEvents(id, 0, predicate);
                openDatabase(token).deleteShareEventLogs(id, 0, predicate);
            }
        } else if (item != null) {
            Logger.warn("RP-MediaLibrary", "MediaLibrary deleteMediaItems skipping deletion since ID is not specified, not deleting: " + item);
        }

        return deleted;
    }

    /**
     * Only a MediaEntity gets a create date. An existing date is kept, and a missing one becomes
     * the current time.
     */
    private void stampCreationDate(MediaRecord record, boolean isCreateStampNecessary) {
        // ensure that the media entity has a create-date
        if ((record != null) && isCreateStampNecessary) {
            if (record instanceof MediaEntity) {
                MediaEntity ent = (MediaEntity) record;

                Date createDate = ent.getCreateDate();
                if (createDate == null) {
                    long currentTime = System.currentTimeMillis();
                    createDate = new Date(currentTime);
                    ent.setCreateDate(createDate);
                }
            }
        }
    }

    Cursor loadCursor(int queryType, long[] entitySources, int mediaItemTypesSupported, int count) {
        return _database.queryCursor(queryType, entitySources, mediaItemTypesSupported, count);
    }

    public ColumnMapping[] mapCursor(Cursor cursor, int options) {
        return _database.mapColumns(cursor, options);
    }

    ItemResult mapCursorRow(Cursor testCursor, int queryType, ColumnMapping[] columnMaps) {
        return _database.mapRow(testCursor, queryType, columnMaps);
    }

    <T extends MediaRecord> List<T> readItems(MediaQuery query, Cursor cursor, List<String> groups, OperationToken token) {
        checkNotAborted(token);

        ArrayList<T> items = new ArrayList<T>();

        // Reading always starts from the first row, wherever the cursor stood. An empty cursor
        // gives an empty list. The token is checked before each row, so an abort stops the read
        // part-way.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            checkNotAborted(token);

            T item = readEntity(query, cursor, groups, token);
            items.add(item);

            cursor.moveToNext();
        }

        return items;
    }

    <T extends MediaRecord> T fetchEntity(MediaQuery query, long id, ItemResult itemResult, MediaQueryOptions queryOptions, List<String> groups, OperationToken token) {
        // Nested data is loaded only when limit slot 1 is positive. Types 3, 6 and 7 never load
        // nested data.
        boolean get_nested_data = ((query.getLimit(1)>0)? true : false);

        int queryType = query.getType();
        switch( queryType )
        {
            case 0:
                MediaItem elem = (MediaItem) openDatabase(token).loadEntity(MediaItem.class,
                        id, itemResult, queryOptions);
                if (get_nested_data) {
                    loadItemRelations(elem, query, token);
                }
                return (T)elem;

            case 1:
                MediaItemGroup groupElem = (MediaItemGroup) openDatabase(token).loadEntity(MediaItemGroup.class, id, itemResult, queryOptions);
                if (get_nested_data) {
                    fillGroupItems(groupElem, query, groups, token);
                }
                return (T)groupElem;

            case 2:
                ShareParticipant part = (ShareParticipant) openDatabase(token).loadEntity(ShareParticipant.class, id, itemResult, queryOptions);
                if (get_nested_data) {
                    fillParticipant(part, query, groups, token);
                }
                return (T)part;

            case 3:
                Notification notification = (Notification) openDatabase(token).loadEntity(Notification.class, id, itemResult, queryOptions);
                return (T)notification;

            case 4: {
                SharedItemRecord seL = (SharedItemRecord) openDatabase(token).loadEntity(SharedItemRecord.class, id, itemResult, queryOptions);
                if (get_nested_data) {
                    fillShareEvent(seL, query, token);
                }
                return (T) seL;
            }

            case 5: {
                ShareRecord shareEvent = (ShareRecord) openDatabase(token).loadEntity(ShareRecord.class, id, itemResult, queryOptions);
                if (get_nested_data) {
                    fillShareEvent(shareEvent, query, token);
                }
                return (T) shareEvent;
            }

            case 6:
                Person person = (Person) openDatabase(token).loadEntity(Person.class, id, itemResult, queryOptions);
                return (T) person;

            case 7:
                MediaCollection mediaCollection = (MediaCollection) openDatabase(token).loadEntity(MediaCollection.class, id, itemResult, queryOptions);
                return (T) mediaCollection;

            // Any type outside 0 to 7 is rejected with IllegalArgumentException.
            default:
                throw new IllegalArgumentException( "unknown query type: "+queryType );
        }
    }

    private <T extends MediaRecord> MediaQueryResult<T> buildQueryResult(MediaQuery query,
                                                                         Cursor itemsCursor,
                                                                         List<MediaRecord> additionalRecords,
                                                                         List<String> groupIds,
                                                                         OperationToken token) {
        ArrayList<MediaRecord> result = new ArrayList<>();
        ArrayList<MediaItem> items = new ArrayList<>();

        checkNotAborted(token);

        Iterator<MediaRecord> it = (additionalRecords != null && additionalRecords.size() > 0) ? additionalRecords.iterator() : null;
        String key;

        // per key, the first item found or the editable item that combines the items sharing that key
        HashMap<String, MediaItem> virtualItemsList = new HashMap<>();

        // Items come from two sources: rows of the cursor and the caller's additionalRecords. The
        // loop runs until both are used up, and either one may be null. Non-MediaItem rows go
        // straight into the result, so they end up ahead of every item added by the final pass.
        if (itemsCursor != null) {
            itemsCursor.moveToFirst();
        }

        // process items from cursor, augmenting them with changes found in additionalRecords
        while ((itemsCursor != null && !itemsCursor.isAfterLast()) || (it != null && it.hasNext())) {
            checkNotAborted(token);

            boolean itemFromCursor;
            MediaItem newItem = null;
            boolean skipItem = true;

            // Unless the query is complete, additionalRecords are used first and the cursor is
            // read only once they run out. With a complete query the cursor is used first, and
            // only the unsaved additional items (id 0) are kept after it.
            if (query.getComplete() || it == null || !it.hasNext()) {
                if (itemsCursor != null && !itemsCursor.isAfterLast()) {
                    MediaRecord record = openDatabase(token).readRecord(itemsCursor, MediaItem.class);
                    if (record instanceof MediaItem) {
                        newItem = (MediaItem) record;
                    }

                    // if it's not a MediaItem, simply add it to the result
                    if (newItem == null) {
                        result.add(record);
                        itemsCursor.moveToNext();
                        continue;
                    }
                    itemFromCursor = true;
                } else if (query.getComplete() && it != null && it.hasNext()) {
                    MediaRecord record = it.next();
                    if (record instanceof MediaItem) {
                        newItem = (MediaItem) record;
                        // stored items have already been read from the cursor
                        if (itemsCursor != null && newItem.getId() != 0) {
                            continue;
                        }
                    }
                    itemFromCursor = false;
                } else {
                    itemFromCursor = true;
                }
            } else {
                MediaRecord record = it.next();
                if (record instanceof MediaItem) {
                    newItem = (MediaItem) record;
                }
                itemFromCursor = false;
            }

            // fill-out item details based on what was requested
            if (query.getLimit(1) > 0 && itemsCursor != null) {
                // Relations are loaded only when a cursor was given. Callers that pass only
                // additionalRecords, such as fillGroupItems and fillParticipant, get their items
                // back without relations.
                loadItemRelations(newItem, query, token);
            }

            // check if one with the same key already exists in the list
            key = newItem.getMediaKey();
            // Items without a media key are always kept. For a keyed item, the first one seen is
            // stored with its editable link cleared. A later item with the same key is kept only
            // if it differs from the stored one and merging it changes something; identical
            // duplicates are dropped.
            if (key != null && !key.isEmpty()) {
                MediaItem existingItem = virtualItemsList.get(key);
                if (existingItem == null) {
                    newItem.setEditableItem((EditableMediaItem) null);
                    virtualItemsList.put(key, newItem);
                    skipItem = false;
                } else {
                    // does the existing item have changes?
                    if (existingItem.compareProperties((Object) newItem, true) != 0) {
                        // if already editable, let's check if the combination yields a meaningful result
                        if (existingItem instanceof EditableMediaItem) {
                            EditableMediaItem editableItem = (EditableMediaItem) existingItem;
                            // if it makes a difference to add this one to the first, do so
                            if (editableItem.merge(newItem)) {
                                newItem.setEditableItem(editableItem);
                                skipItem = false;
                            }
                        } else {
                            // The first difference for a key turns the stored item into an
                            // EditableMediaItem. Both items then point at it, and the map entry is
                            // replaced, so later items with that key merge into the same object.
                            EditableMediaItem newEditableItem = new EditableMediaItem(existingItem);
                            existingItem.setEditableItem(newEditableItem);
                            newEditableItem.merge(newItem);
                            newItem.setEditableItem(newEditableItem);

                            // add it to the changed items list
                            virtualItemsList.put(key, newEditableItem);
                            skipItem = false;
                        }
                    }
                }
            } else {
                skipItem = false;
            }

            if (!skipItem) {
                items.add(newItem);
            }

            // the cursor is moved to the next position at the end of the loop
            if (itemFromCursor) {
                itemsCursor.moveToNext();
            }
        }

        // collect the keys and ids of the items found so far, to look up their complete versions
        ArrayList<String> changedMediaKeys = new ArrayList<String>();
        // Ids of 0 belong to unsaved items and are left out of the id filter. Their keys are still
        // searched.
        ArrayList<Long> changedMediaIds = new ArrayList<Long>();

        for (Map.Entry<String, MediaItem> entryitem : virtualItemsList.entrySet()) {
            key = entryitem.getKey();
            long id = entryitem.getValue().getId();

            changedMediaKeys.add(key);
            if (id != 0) {
                changedMediaIds.add(id);
            }
        }

        MediaQueryResult<MediaRecord> completeUpdates = null;
        // Complete versions are looked up only when group ids are given. Without them, only the
        // merges from the loop above apply.
        if (changedMediaKeys.size() > 0 && groupIds != null && groupIds.size() > 0) {
            MediaQuery updatesQuery = MediaQuery.forItemKeys(changedMediaKeys, groupIds, null);
            if (!changedMediaIds.isEmpty()) {
                MediaPropertyPredicate idFilter = new MediaPropertyPredicate(changedMediaIds, MediaPropertyKeys.ID, 6);
                updatesQuery.addPredicate(idFilter);
            }
            // The lookup asks for raw records without nested relations and without the edited
            // view. Every record it returns is cast to MediaItem.
            updatesQuery.setLimit(1, 0);
            updatesQuery.setEditedView(false);

            completeUpdates = executeQuery(updatesQuery, token);
        }

        // let the complete versions augment the items found so far
        if (completeUpdates != null) {
            Iterator<MediaRecord> records = completeUpdates.iterator();
            while (records.hasNext()) {
                checkNotAborted(token);
                MediaItem updatedItem = (MediaItem) records.next();

                // only items without state flags or with the first flag set are used
                int state = updatedItem.getStateFlags();
                // Only records whose state is 0 or has bit 1 set may change the result. An updated
                // record whose key was not seen in the loop above is ignored.
                if ((state == 0) || ((state & 1) != 0)) {
                    key = updatedItem.getMediaKey();
                    if (key != null && !key.isEmpty()) {
                        MediaItem existingItem = virtualItemsList.get(key);

                        // if already an EditableMediaItem, merge the properties into it
                        if (existingItem != null && (existingItem instanceof EditableMediaItem)) {
                            EditableMediaItem editableItem = (EditableMediaItem) existingItem;
                            editableItem.merge(updatedItem, true);
                            continue;
                        } else if (!updatedItem.equals(existingItem)) {
                            // if not already editable, let's create an EditableMediaItem and put the original state in
                            if (existingItem != null) {
                                EditableMediaItem newEditableItem = new EditableMediaItem(existingItem);
                                existingItem.setEditableItem(newEditableItem);

                                newEditableItem.merge(updatedItem, true);
                                updatedItem.setEditableItem(newEditableItem);

                                virtualItemsList.put(key, newEditableItem);
                            }
                        }
                    }
                }
            }
        }

        // get the sort property to compare the items with their edited versions
        PropertyKey sortProperty = null;
        MediaSortOrder sortOrder = query.getSortOrder();
        if (sortOrder != null) {
            sortProperty = sortOrder.getPropertyKey();
        }
        for (MediaItem element : items) {
            checkNotAborted(token);

            key = element.getMediaKey();
            // The sort value is compared only when there is a sort order and a cursor; otherwise
            // every edited element stays in place. An empty string counts as no value, so an
            // element whose sort value is null or empty also stays in place.
            boolean predicateTest = (sortProperty != null) && (itemsCursor != null );
            EditableMediaItem mitem = element.getEditableItem();
            if (mitem == null) {
                result.add(element);
                continue;
            }
            boolean result1 = false;

            Object property1 = null;
            if (predicateTest){
                property1 = element.getProperty(sortProperty);
                if (property1 instanceof String && (((String) property1).isEmpty())){
                    property1 = null;
                }
            }

            // The edited version takes the element's position only if it keeps the same sort
            // value, so the cursor's order still holds. For example, an element sorted under "A"
            // whose edit still reads "A" stays where it is.
            if ((property1 != null && property1.equals(mitem.getProperty(sortProperty))) || (property1 == null)) {
                result1 = true;
            }

            // the edited item takes the place of this element, once per key
            if (result1) {
                // Removing the key means only the first element of a key group emits the committed
                // edited item. Later elements sharing that editable item are dropped.
                if (virtualItemsList.remove(key) != null) {
                    EditableMediaItem newItem = element.getEditableItem();
                    newItem.commitChanges();
                    result.add(newItem);
                }
            }
        }

        // the remaining edited items are appended at the end of the result
        boolean shouldSorted = false;
        // Editable items still in the map either changed their sort value or were never placed,
        // and they go at the end out of order. Plain items left in the map are not added again,
        // since they were already placed above.
        for (MediaItem item : virtualItemsList.values()) {
            if (item instanceof EditableMediaItem) {
                result.add(item);
                shouldSorted = true;
            }
        }

        if (shouldSorted) {
            Logger.warn("RP-MediaLibrary", "Some virtual items at the end of the list are not sorted in correctly, due to the augmented function override!");
        }

        return new MediaQueryResultImpl<T>((List) result);
    }



    void fillGroupItems(MediaItemGroup group, MediaQuery imgQuery, List<String> groups, OperationToken token) {
        long beforeTime = 0;
        if (debugLogging) {
            beforeTime = System.currentTimeMillis();
        }

        checkNotAborted(token);

        // Fill a group of media items using a query.

        // if there's no query, we use a default one with the item limit set
        if (imgQuery == null) {
            // Without a query, the default query asks for edited items in the default sort order.
            // Integer.MAX_VALUE in slot 5 means no item limit.
            imgQuery = new MediaQuery(0);
            imgQuery.setEditedView(true);
            imgQuery.addSortOrder(new MediaSortOrder(MediaEntity.DEFAULT_SORT_PROPERTY, false));
            imgQuery.setLimit(5, Integer.MAX_VALUE);
        }

        // let's get the elements
        int limit = imgQuery.getLimit(5);
        if (limit > 0) {
            if (group.hasItems()) {
                group.getItems().clear();
            }

            List<MediaRecord> elements = new ArrayList<MediaRecord>();
            List<MediaSortOrder> sorts = imgQuery.getSortOrders(0);
            Set<MediaPropertyPredicate> filters = imgQuery.getPredicates(0);
            boolean isFiltered = (filters != null) && (filters.size() > 0);
            // A filter alone also sends the group through executeQuery. Only a query with neither
            // sort orders nor filters reads the group's items straight from the database.
            boolean isSorted = ((sorts != null && sorts.size() > 0)) ? true : isFiltered;

            List<MediaRecord> found;
            if (isSorted) {
                // the query is sorted, perform the query and get the results
                MediaQuery imgFinalQuery = new MediaQuery(0);
                imgFinalQuery.setSortOrders(sorts, 0);
                imgFinalQuery.setPredicates(filters, 0);
                MediaQuery.setGroupFilter(imgFinalQuery, group.getId());

                if (limit != 0){
                    imgFinalQuery.setLimit(0,limit);
                }

                found = MediaQueryResult.toList(executeQuery(imgFinalQuery, token));
            } else {
                // the query is not sorted, let's query the DB explicitly
                found = openDatabase(token).getGroupItems(group.getId(), imgQuery);
            }

            // adding the elements
            if (found != null) {
                elements.addAll(elements.size(), found);
            }

            imgQuery.getComplete();

            if (elements.size() > 0){
                List<MediaItem> unfinishedItems = new ArrayList<>();
                // The edited view dedupes by media key and merges edits. No cursor is passed, so
                // no relations are loaded. Only MediaItems are kept in the group.
                if ( imgQuery.isEditedView()) {
                    MediaQueryResult<MediaRecord> editedImages = buildQueryResult(imgQuery, null, elements, groups, token);
                    elements = MediaQueryResult.toList(editedImages);
                }
                List<MediaItem> mediaElemnts = new ArrayList<MediaItem>(elements.size());
                Iterator<MediaRecord> records = elements.iterator();
                while (records.hasNext()) {
                    checkNotAborted(token);
                    MediaRecord element = (MediaRecord) records.next();
                    if (element instanceof MediaItem) {
                        mediaElemnts.add((MediaItem) element);
                    }
                }

                group.setItems(mediaElemnts);
            } else {
                // An empty result still replaces the group's items, so earlier items do not
                // linger.
                group.setItems(new ArrayList(0));
            }
        }

        // fill the collections of this group
        limit = imgQuery.getLimit(4);
        if (limit > 0) {
            ArrayList gnames = new ArrayList();
            ArrayList gids = new ArrayList();
            gnames.add(group.getGroupName());
            gids.add(group.getGroupId());
            MediaQuery imgFinalQuery = MediaQuery.forGroups(gnames, gids, null);
            imgQuery.copyOptionsTo(imgFinalQuery);
            // The collections sub-query takes its item and collection limits from slots 7 and 6.
            // This keeps the nesting depth separate from this level's limits 5 and 4.
            imgFinalQuery.setLimit(5, imgQuery.getLimit(7));
            imgFinalQuery.setLimit(4, imgQuery.getLimit(6));

            MediaQueryResult<MediaRecord> collectionsyes = executeQuery(imgFinalQuery, token);
            List collections =  MediaQueryResult.toList(collectionsyes);
            group.getCollections().clear();

            group.setCollections(collections);
        }

        // let's get the participants
        int seLimit =  imgQuery.getLimit(2);
        int partLimit = imgQuery.getLimit(3);

        long groupID =  group.getId();
        // Participants are read only for stored groups (id > 0) whose state flags have bit 2
        // (share participants) or bit 4 (shared participants) set. Otherwise the existing lists
        // are left untouched.
        if (groupID > 0) {
            if (partLimit > 0) {
                if ((group.getStateFlags() & 2) == 2) {
                    List<MediaRecord> items = openDatabase(token).getGroupShareParticipants(groupID, imgQuery);
                    int count = items.size();

                    group.getShareParticipants().clear();
                    if (count > 0) {
                        ArrayList<ShareParticipant> participants = new ArrayList<ShareParticipant>(count);

                        // keep the share participants only
                        Iterator<MediaRecord> records = items.iterator();
                        while (records.hasNext()) {
                            checkNotAborted(token);
                            MediaRecord item = (MediaRecord) records.next();
                            if (item instanceof ShareParticipant) {
                                participants.add((ShareParticipant) item);
                            }
                        }

                        group.setShareParticipants(participants);
                    }
                }
            }

            if (seLimit > 0) {
                if ((group.getStateFlags() & 4) == 4) {
                    List<MediaRecord> items = openDatabase(token).getGroupSharedParticipants(groupID, imgQuery);
                    int count = items.size();

                    group.getSharedParticipants().clear();
                    if (count > 0) {
                        ArrayList<ShareParticipant> participants = new ArrayList<ShareParticipant>(count);

                        Iterator<MediaRecord> records = items.iterator();
                        while (records.hasNext()) {
                            checkNotAborted(token);
                            MediaRecord item = (MediaRecord) records.next();
                            if (item instanceof ShareParticipant) {
                                participants.add((ShareParticipant) item);
                            }
                        }
                        group.setSharedParticipants(participants);
                    }
                }
            }
        }

        if ( debugLogging ) {
            long afterTime = System.currentTimeMillis();
            long difference = afterTime - beforeTime;
            Logger.info("RP-MediaLibrary", "fillGroupItems finished in : " + difference+" ms");
        }
    }

    // replaces the item's group names with the names of the groups that contain it
    public void fillGroupNames(MediaItem item, MediaQuery mediaQuery, OperationToken token) {
        long id = item.getId();
        if (id != 0) {
            List<MediaRecord> groups = openDatabase(token).getItemGroups(id, mediaQuery);
            int count = groups.size();

            // The item's own list is cleared and refilled in place. An item with id 0 keeps its
            // list unchanged.
            List<String> groupNames = item.getGroupNames();
            groupNames.clear();
            if (count > 0) {
                for (MediaRecord record : groups) {
                    if (record instanceof MediaItemGroup) {
                        groupNames.add(((MediaItemGroup) record).getGroupName());
                    }
                }
            }
        }
    }

    public void fillNotificationParticipants(Notification nfi, MediaQuery mediaQuery, OperationToken token){
        checkNotAborted(token);
        long id = nfi.getId();
        // Without a query there is no participant limit. Slot 11 limits the participants
        // otherwise, and a limit of 0 leaves the existing list untouched.
        int partLimit = Integer.MAX_VALUE;
        if (mediaQuery != null){
            partLimit = mediaQuery.getLimit(11);
        }

        if (id > 0  && partLimit > 0 ) {
            List<MediaRecord> items = openDatabase(token).getNotificationParticipants(id, mediaQuery);
            int count = items.size();

            nfi.getParticipants().clear();
            if (count > 0) {
                ArrayList<ShareParticipant> participants = new ArrayList<ShareParticipant>(count);

                Iterator<MediaRecord> records = items.iterator();
                while (records.hasNext()) {
                    checkNotAborted(token);
                    MediaRecord item = (MediaRecord) records.next();
                    if (item instanceof ShareParticipant) {
                        participants.add((ShareParticipant) item);
                    }
                }

                nfi.setParticipants(participants);
            }
        }


    }

    public List<String> getGroupNames(MediaItem item)
    {
        long id = item.getId();
        List<String> groupNames = new ArrayList<String>();


        if (id != 0) {
            // Reads the database field directly, with no token and no abort check. Always returns
            // a new list, which is empty for id 0.
            List<MediaRecord> groups =  _database.getGroupsForItem(id);


            Iterator it = groups.iterator();
            while (it.hasNext()) {
                MediaRecord record = (MediaRecord) it.next();
                if (record instanceof MediaItemGroup) {
                    groupNames.add(((MediaItemGroup) record).getGroupName());
                }
            }
        }
        return groupNames;
    }


    /**
     * The query must be non-null. Slot 10 limits the entities; it becomes limit slot 1 of the
     * sub-query, and the same sub-query is used for both shared and owned entities.
     */
    private void fillParticipant(ShareParticipant person, MediaQuery mediaquery, List<String> groups, OperationToken token) {
        checkNotAborted(token);
        long id = person.getId();
        int partLimit = mediaquery.getLimit(10);

        if (id != 0 && partLimit > 0) {
            MediaQuery imgFinalQuery = new MediaQuery(0);

            List<MediaSortOrder> sorts =  mediaquery.getSortOrders(0);
            imgFinalQuery.setSortOrders(sorts, 0);

            sorts =  mediaquery.getSortOrders(1);
            imgFinalQuery.setSortOrders(sorts, 1);

            imgFinalQuery.setLimit(1, partLimit);

            List<MediaRecord> items = openDatabase(token).getParticipantEntities(id, imgFinalQuery);

            Iterator<MediaRecord> records;

            List<MediaEntity> eventparts = person.getEntities();
            eventparts.clear();

            if (items != null && items.size() > 0) {

                //If we have an edited view then update the items
                if (mediaquery.isEditedView()) {
                    // This path casts every edited record to MediaEntity. The plain path below
                    // keeps only MediaItems.
                    MediaQueryResult<MediaRecord> editedImages = buildQueryResult(imgFinalQuery, null, items, groups, token);
                    records = editedImages.iterator();
                    while (records.hasNext()) {
                        MediaEntity element = (MediaEntity) records.next();
                        person.addEntity(element);
                    }
                } else {
                    records = items.iterator();
                    while (records.hasNext()) {
                        MediaRecord element = (MediaRecord) records.next();
                        if (element instanceof MediaItem) {
                            person.addEntity((MediaItem) element);
                        }
                    }
                }
            }

            List<MediaRecord> sselog = openDatabase(token).getParticipantSharedEntities(id, imgFinalQuery);
            List<MediaEntity> eventshareparts = person.getSharedEntities();
            eventshareparts.clear();
            if (sselog != null && sselog.size() > 0) {


                if (mediaquery.isEditedView()) {
                    MediaQueryResult<MediaRecord> editedImages = buildQueryResult(imgFinalQuery, null, sselog, groups, token);
                    records = editedImages.iterator();
                    while (records.hasNext()) {
                        MediaEntity element = (MediaEntity) records.next();
                        person.addSharedEntity(element);
                    }
                } else {
                    records = sselog.iterator();
                    while (records.hasNext()) {
                        MediaRecord element = (MediaRecord) records.next();
                        if (element instanceof MediaItem) {
                            person.addSharedEntity((MediaItem) element);
                        }
                    }
                }
            }
        }

    }

    /**
     * The query must be non-null. Slot 8 controls updated entities and slot 9 updated
     * participants.
     */
    private void fillShareEvent(ShareEvent event, MediaQuery mediaquery, OperationToken token) {
        checkNotAborted(token);
        int partLimit = mediaquery.getLimit(8);
        if (partLimit > 0) {
            // The value of getAddedTime is matched against MediaPropertyKeys.ID. A value of 0
            // skips the query.
            long id = event.getAddedTime();
            MediaQueryResult<MediaRecord> updates = null;
            if (id != 0) {

                MediaQuery imgFinalQuery;
                List<MediaSortOrder> sorts;
                Set<MediaPropertyPredicate> filters;

                // When eventType has bit 2 set, item groups are queried using the caller's type-1
                // sorts and filters. Otherwise items are queried using the type-0 ones. In both
                // cases they are placed in slot 0 of the new query.
                boolean isTypeActivity = ((event.getEventType() & 2)==2);

                // for this event type, item groups are queried instead of items
                if (isTypeActivity) {
                    imgFinalQuery = new MediaQuery(1);
                    sorts =  mediaquery.getSortOrders(1);
                    filters = mediaquery.getPredicates(1);
                } else {
                    imgFinalQuery = new MediaQuery(0);
                    sorts = mediaquery.getSortOrders(0);
                    filters = mediaquery.getPredicates(0);
                }
                imgFinalQuery.setSortOrders(sorts, 0);
                imgFinalQuery.setPredicates(filters, 0);

                imgFinalQuery.addPredicate( new MediaPropertyPredicate(Long.valueOf(id), MediaPropertyKeys.ID, 0));

                mediaquery.setEditedView(mediaquery.isEditedView());

                // queries the media to check the updates
                updates = executeQuery(imgFinalQuery, token);
            }
            // set or clean items
            if (updates == null) {
                // A missing result still replaces the event's list with an empty one rather than
                // keeping the old entries.
                updates = new EmptyStateView();
            }

            event.setUpdatedEntities(MediaQueryResult.toList(updates));

        }


        partLimit = mediaquery.getLimit(9);
        if (partLimit > 0) {
            long id = event.getUpdatedTime();
            MediaQueryResult<MediaRecord> updates = null;
            if (id != 0) {
                MediaQuery imgFinalQuery = new MediaQuery(2);

                List<MediaSortOrder> sorts = mediaquery.getSortOrders(2);
                Set<MediaPropertyPredicate> filters =  mediaquery.getPredicates(2);


                imgFinalQuery.setSortOrders(sorts, 2);
                imgFinalQuery.setPredicates(filters, 2);

                imgFinalQuery.addPredicate( new MediaPropertyPredicate(Long.valueOf(id), MediaPropertyKeys.ID, 0));


                // queries the participants to check the updates
                updates = executeQuery(imgFinalQuery, token);
            }

            // set or clean items
            if (updates == null) {
                updates = new EmptyStateView();
            }

            event.setUpdatedParticipants(MediaQueryResult.toList(updates));
        }
    }

    private int insertParticipant(ShareParticipant item, int options, OperationToken token) {
        if (item == null) {
            return 0;
        }
        long id = 0;
        int elements = 0;

        // Option bit 1 means insert only: an item that already has an id is rejected, and a failed
        // insert throws. Without it, a failed insert leaves the item's id unchanged and adds
        // nothing to the count.
        boolean noUpdateFlag = (options & 1) == 1;
        if (noUpdateFlag) {
            id = item.getId();

            if (id != 0) {
                throw new RuntimeException(new IOException("Insert failed item contains alredy DB id: " + id));
            }
        }

        stampCreationDate(item, true);

        if (noUpdateFlag) {
            id = openDatabase(token).insertParticipant(item,true);
        } else {
            id = openDatabase(token).insertParticipant(item,false);
        }

        if (id > -1) {
            elements++;
            item.setId(id);
        } else {
            if (noUpdateFlag) {
                throw new RuntimeException(new IOException("Insert failed since item is already in the database , id: " + id));
            }
        }

        // Insert the mediaEntities associated with this shareparticipant
        boolean isNotBasePartOnUpdate = (options & 4) == 4;
        // Option bit 4 skips the related entities. They are also skipped when the participant has
        // no positive id after the insert.
        if (!isNotBasePartOnUpdate) {
            if (id > 0) {
                long participant_ID = item.getId();

                List<MediaEntity> sharepart = item.getEntities();
                elements += insertEntities(sharepart,2,token);

                for (MediaEntity ene : sharepart) {
                    // A share record is written only for entities that ended up with a database
                    // id. MediaItems and other entities get different record classes. Share
                    // records are not counted in the returned number.
                    if (ene.getId() > 0) {
                        ShareRecord sendintent = null;
                        if (ene instanceof MediaItem) {
                            sendintent = new ItemShareEventRecordImpl();
                        } else {
                            sendintent = new ItemShareEventRecord();
                        }

                        sendintent.setEventId((String) item.getProperty(ShareEvent.eventId));
                        sendintent.setShareInfo(item.getShareInfo());
                        sendintent.setShareNote((String) item.getProperty(ShareEvent.shareNote));

                        sendintent.setParticipantId(participant_ID);
                        sendintent.setEntityId(ene.getId());
                        insertShareRecord(sendintent, 0, token);
                    }
                }

                List<MediaEntity> sharepartShared = item.getSharedEntities();
                // Shared entities get log records built from getSharedInfo, while the entities
                // above use getShareInfo. Both take eventId and shareNote from the participant's
                // properties.
                elements += insertEntities(sharepartShared,2,token);


                for (MediaEntity ene : sharepartShared) {
                    if (ene.getId() > 0) {
                        SharedItemRecord sendintent = null;
                        if (ene instanceof MediaItem) {
                            sendintent = new ItemShareEventLog();
                        } else {
                            sendintent = new ShareEventLogImpl();
                        }

                        sendintent.setEventId((String) item.getProperty(ShareEvent.eventId));
                        sendintent.setShareInfo(item.getSharedInfo());
                        sendintent.setShareNote((String) item.getProperty(ShareEvent.shareNote));
                        sendintent.setParticipantId(participant_ID);
                        sendintent.setEntityId(ene.getId());
                        insertSharedItemRecord(sendintent, 0, token);
                    }
                }
            } else {
                Logger.warn("RP-MediaLibrary", "xInsertMediaShareParticipant the Object of share participant is not there, so not adding relationships to mediaItems");
            }
        }

        return elements;
    }

    private int deleteEntity(MediaRecord item, OperationToken token) {
        if (item == null) {
            return 0;
        }
        int elements = 0;

        long id = item.getId();

        // nothing to delete without a database id
        if (id == 0L) {
            return 0;
        }

        elements += (int) openDatabase(token).delete(item);
        // The cascade runs only when the delete reported a removed row. Only one level of nested
        // groups is removed, using deleteGroup rather than deleteEntity.
        if (elements > 0) {
            // a deleted group also loses its nested groups and the share events that reference it
            if (item instanceof MediaItemGroup) {
                deleteNestedGroups((MediaItemGroup) item, token);

                MediaPropertyPredicate predicate = new MediaPropertyPredicate(2, ShareEvent.eventType, 0);

                openDatabase(token).deleteShareEvents(id, 0, predicate);
                openDatabase(token).deleteShareEventLogs(id, 0, predicate);
            }
        }

        return elements;
    }

    private void deleteNestedGroups(MediaItemGroup groupElem, OperationToken token) {
        List<MediaRecord> nestedGroups = openDatabase(token).getNestedGroups(groupElem.getId());

        if (nestedGroups.size() > 0) {
            Iterator<MediaRecord> it = nestedGroups.iterator();
            while (it.hasNext()) {
                MediaRecord elem = it.next();

                if (elem instanceof MediaItemGroup) {
                    openDatabase(token).deleteGroup(elem.getId());
                }
            }
        }
    }

}
