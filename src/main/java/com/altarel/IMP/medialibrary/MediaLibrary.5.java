package com.altarel.IMP.medialibrary;

import android.content.Context;
import android.util.Log;
import com.altarel.IMP.medialibrary.executor.TaskExecutor;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.util.Logger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Reconciles stored media records with incoming ones by merge-joining lists sorted with
 * compareEntities. The resulting inserts, updates and deletes are collected in caller-supplied
 * lists.
 */
public final class MediaLibrary {

    private static int __XID = 0;

    private Context context;
    private DatabaseAccess database;
    private TaskExecutor executor;

    /**
     * Read once per instance; later changes to the log level are not seen.
     */
    boolean debugLogging = Logger.getLevel("RP-MediaLibrary") == Log.VERBOSE;

    /**
     * Returns how many records were deleted; a null or empty list yields 0. Container items are
     * skipped and not counted.
     */
    private <T extends MediaRecord> int deleteItems(List<T> deleteList, long deletion_reason,
            OperationToken token) {
        int numberOfItemsDeleted = 0;
        if (deleteList != null && deleteList.size() > 0) {
            Iterator<T> deletedItemIterator = deleteList.iterator();
            int deleted;

            while (deletedItemIterator.hasNext()) {
                T deletedItem = deletedItemIterator.next();
                if (deletedItem instanceof MediaItemGroup) {
                    deleted = deleteItem(deletedItem, token);
                } else if (deletedItem instanceof ShareParticipant) {
                    deleted = deleteItem(deletedItem, token);
                } else if (deletedItem instanceof MediaItem) {
                    MediaItem toDeleteItem = (MediaItem) deletedItem;
                    if (toDeleteItem.isContainer()) {
                        // We do not handle deleting virtual media items in the reconciliation
                        Logger.debug("RP-MediaLibrary",
                                "Do not support deleting virtual media items, skipping the item!");
                        continue;
                    }
                    deleted = deleteItem(toDeleteItem, deletion_reason, token);
                } else {
                    // Items before an unsupported type have already been deleted when this throws.
                    throw new IllegalArgumentException();
                }
                numberOfItemsDeleted += deleted;
            }

        }
        return numberOfItemsDeleted;
    }

    /**
     * Phase one matches stored records against removedList; phase two matches them against
     * incomingList. Both phases depend on sortList and removeDuplicates running first, since the
     * walk only compares current heads. The result has bit 1 set when partial incoming items were
     * skipped, and bit 2 when a matched item differed from the stored one.
     */
    private <T extends MediaRecord> int reconcileLists(List<T> oldList, List<T> removedList,
            List<T> incomingList, int which_fields, Date date, int reconcile_flags,
            List<MediaRecord> insertItemList, List<MediaRecord> deleteItemList,
            List<MediaRecord> updateItemList, HashSet<PropertyKey> updateFields,
            OperationToken token) {

        sortList(oldList);
        removeDuplicates(oldList, reconcile_flags, token);

        // Flag 0x40 also turns on partial-object handling, so matched incoming objects are merged
        // with stored data. With 0x200 or 0x400 set, partial objects are still inserted. With 0x40
        // alone, they are only reported through bit 1 of the result. Example: flags 0x40 yield no
        // inserts, while 0x240 inserts them.
        boolean replaceIds = (reconcile_flags & 0x40) == 0x40;
        // The incoming objects carry only partial information
        boolean processPartialObjects = replaceIds;
        // Partial objects may still be inserted into the DB
        boolean processOUROUR = (reconcile_flags & 0x200) == 0x200
                || (reconcile_flags & 0x400) == 0x400;
        // 0x200 or 0x400 imply partial handling even without 0x40.
        if (!processPartialObjects && processOUROUR) {
            processPartialObjects = true;
        }

        boolean foundChanges;
        // Phase one: match our existing objects with the objects to remove
        if (removedList != null && removedList.size() > 0) {
            // Removed objects are deleted unless 0x08 or 0x10 is set together with 0x40. In that
            // case the removed object takes over the stored id and is merged instead.
            boolean keepMatches = ((reconcile_flags & 0x18) != 0) && replaceIds;
            boolean checkShareState = (reconcile_flags & 0x80) != 0;

            sortList(removedList);

            Iterator<T> list1Iter = oldList.iterator();
            Iterator<T> list2Iter = removedList.iterator();
            boolean fetch1 = true;
            boolean fetch2 = true;
            foundChanges = false;
            MediaRecord data1 = null;
            MediaRecord data2 = null;

            while (true) {
                // check termination event
                checkNotAborted(token);

                // fetch an item if necessary
                if (fetch1 && fetch2) {
                    if (!list1Iter.hasNext() || !list2Iter.hasNext()) {
                        break;
                    }
                    data1 = list1Iter.next();
                    data2 = list2Iter.next();
                } else if (fetch1) {
                    if (!list1Iter.hasNext()) {
                        break;
                    }
                    data1 = list1Iter.next();
                } else if (fetch2) {
                    if (!list2Iter.hasNext()) {
                        break;
                    }
                    data2 = list2Iter.next();
                }

                int comparison = compareEntities(data1, data2);

                if (comparison == 0) {
                    boolean process = true;

                    if (checkShareState && data1 instanceof MediaEntity) {
                        MediaEntity entity = (MediaEntity) data1;
                        int shareState = entity.getShareState();
                        // Bit 0x1 turns a removal into an update that clears bits 0x4 and 0x8.
                        // Example: share state 0xD becomes 0x1 and the record stays.
                        if ((shareState & 0x1) != 0) {
                            entity.setShareState(shareState & ~0xc);
                            updateItemList.add(data1);
                            process = false;
                        }
                    }

                    if (process) {
                        if (!keepMatches) {
                            deleteItemList.add(data1);
                        } else {
                            // The removed object carries the stored id from here on, so later
                            // writes target the existing row.
                            data2.setId(data1.getId());
                            if (processPartialObjects) {
                                mergeEntities(data2, data1, reconcile_flags);
                            }
                        }
                    }

                    // Flip flags to notify iterator to grab the next elements
                    fetch1 = true;
                    fetch2 = true;
                    // Any match here sets foundChanges, which phase two passes to computeChanges
                    // from its first match on.
                    foundChanges = true;
                } else if (comparison < 0) {
                    // Both lists ascend, so only the side with the smaller key advances. Removed
                    // entries with no stored match are ignored.
                    fetch1 = true;
                    fetch2 = false;
                } else if (comparison > 0) {
                    fetch1 = false;
                    fetch2 = true;
                }
            }
        } else {
            foundChanges = false;
        }

        // Phase two: reconcile our existing objects with the incoming objects
        if (incomingList != null) {
            // The incoming list is sorted and deduplicated in place, so the caller's list is
            // modified.
            sortList(incomingList);
            removeDuplicates(incomingList, reconcile_flags, token);

            Iterator<T> list1Iter = oldList.iterator();
            Iterator<T> list2Iter = incomingList.iterator();
            boolean fetch1 = true;
            boolean fetch2 = true;
            // true while the last fetched incoming object has not been handled yet
            boolean pendingNew = false;
            MediaRecord newItem = null;
            MediaRecord oldItem = null;
            int updateCount = 0;
            int returnValue = 0;

            while (true) {
                // check termination event
                checkNotAborted(token);

                // fetch an item if necessary
                boolean fetched;
                if (fetch1 && fetch2) {
                    fetched = list1Iter.hasNext() && list2Iter.hasNext();
                    if (fetched) {
                        oldItem = list1Iter.next();
                        newItem = list2Iter.next();
                        pendingNew = true;
                    }
                } else if (fetch1) {
                    fetched = list1Iter.hasNext();
                    if (fetched) {
                        oldItem = list1Iter.next();
                    }
                } else if (fetch2) {
                    fetched = list2Iter.hasNext();
                    if (fetched) {
                        newItem = list2Iter.next();
                        pendingNew = true;
                    }
                } else {
                    fetched = true;
                }

                // One list is exhausted. The last fetched incoming item is handled first, then any
                // incoming tail is inserted under the same partial rule.
                if (!fetched) {
                    if (pendingNew) {
                        propagateMetadata(null, newItem, which_fields);
                        updateDates(null, newItem, date);
                        if (!processOUROUR && processPartialObjects) {
                            Logger.debug("RP-MediaLibrary",
                                    "We just have partial information for the item, we need full info to add to the DB! item: "
                                    + newItem);
                            returnValue |= 1;
                        } else {
                            insertItemList.add(newItem);
                        }
                    }
                    // Stored items with no incoming counterpart are left alone; phase two never
                    // deletes.
                    if (list1Iter.hasNext() && !list2Iter.hasNext()) {
                        return returnValue;
                    }
                    if (!list1Iter.hasNext() && list2Iter.hasNext()) {
                        while (list2Iter.hasNext()) {
                            MediaRecord remaining = list2Iter.next();
                            propagateMetadata(null, remaining, which_fields);
                            updateDates(null, remaining, date);
                            if (!processOUROUR && processPartialObjects) {
                                Logger.debug("RP-MediaLibrary",
                                        "We just have partial information for the item, we need full info to add to the DB! item: "
                                        + remaining);
                                returnValue |= 1;
                                continue;
                            }
                            insertItemList.add(remaining);
                        }
                        return returnValue;
                    }
                    if (!list1Iter.hasNext() && !list2Iter.hasNext()) {
                        return returnValue;
                    }
                    Logger.debug("RP-MediaLibrary",
                            "MediaLibrary reconcileDeviceWithIdentifier accessing unrechable code");
                    return returnValue;
                }

                int comparison = compareEntities(oldItem, newItem);

                if (comparison == 0) {
                    // After four updates with nothing else changed, or after any insert or
                    // phase-one match, computeChanges receives true as its third argument.
                    if (!foundChanges && updateCount >= 4) {
                        foundChanges = true;
                    }
                    // Flag 2 skips change detection. A match is then updated only when its dates
                    // changed.
                    boolean idOnly = (reconcile_flags & 2) == 2;
                    if (processPartialObjects) {
                        mergeEntities(newItem, oldItem, reconcile_flags);
                    }
                    long changes;
                    if (!idOnly) {
                        changes = oldItem.computeChanges(newItem, updateFields, foundChanges);
                    } else {
                        changes = 0L;
                    }
                    newItem.setChanges(changes);
                    if (!idOnly && changes != 0L) {
                        newItem.setId(oldItem.getId());
                        transferFields(oldItem, newItem, reconcile_flags);
                        copyItemFields(oldItem, newItem, which_fields, updateFields, reconcile_flags);
                        propagateMetadata(oldItem, newItem, which_fields);
                        updateDates(oldItem, newItem, date);
                        updateItemList.add(newItem);
                        if (!foundChanges) {
                            updateCount++;
                        }
                    } else if (updateDates(oldItem, newItem, date) && !processPartialObjects) {
                        newItem.setId(oldItem.getId());
                        updateItemList.add(newItem);
                    }
                    // A matched item that differs from the stored one always receives the stored
                    // id, even when it was not queued for update, and sets bit 2 of the result.
                    if (!oldItem.isEquivalentTo(newItem)) {
                        returnValue |= 2;
                        newItem.setId(oldItem.getId());
                    }
                    // Flip flags to notify iterator to grab the next elements
                    fetch1 = true;
                    fetch2 = true;
                } else if (comparison < 0) {
                    // Flip flags to notify iterator to grab the next element from list 1
                    fetch1 = true;
                    fetch2 = false;
                    // continue skips the pendingNew reset, so the waiting incoming item is still
                    // inserted if the stored list runs out first.
                    continue;
                } else {
                    // List 2 is ahead of list 1 - the new record is inserted
                    propagateMetadata(null, newItem, which_fields);
                    updateDates(null, newItem, date);
                    if (!processOUROUR && processPartialObjects) {
                        Logger.debug("RP-MediaLibrary",
                                "We just have partial information for the item, we need full info to add to the DB! item: "
                                + newItem);
                        returnValue |= 1;
                    } else {
                        insertItemList.add(newItem);
                    }
                    // Flip flags to notify iterator to grab the next element from list 2
                    fetch1 = false;
                    fetch2 = true;
                    foundChanges = true;
                }
                pendingNew = false;
            }
        }
        // Reached only when incomingList is null; phase-one outcomes are not reported in the
        // return value.
        return 0;
    }

    /**
     * Full sync: stored records missing from newList are deleted, new records missing from the
     * stored list are inserted, and matches are updated. Returns true when an unchanged but
     * non-equivalent match received the stored id.
     */
    private <T extends MediaRecord> boolean reconcileEntities(List<T> oldList, List<T> newList,
            int which_fields, Set<PropertyKey> updateFields, List<MediaRecord> insertItemList,
            List<MediaRecord> deleteItemList, List<MediaRecord> updateItemList, int reconcile_flags,
            OperationToken token) {
        sortList(newList);
        sortList(oldList);
        removeDuplicates(newList, reconcile_flags, token);
        removeDuplicates(oldList, reconcile_flags, token);

        Iterator<T> list1Iter = oldList.iterator();
        Iterator<T> list2Iter = newList.iterator();
        MediaRecord newItem = null;
        MediaRecord oldItem = null;
        boolean fetch1 = true;
        boolean fetch2 = true;
        // true while the last fetched object of the list has not been handled yet
        boolean pendingNew = false;
        boolean pendingOld = false;
        int updateCount = 0;
        boolean foundChanges = false;
        boolean idChanged = false;

        while (true) {
            // check termination event
            checkNotAborted(token);

            // fetch an item if necessary
            boolean fetched;
            if (fetch1 && fetch2) {
                fetched = list1Iter.hasNext() && list2Iter.hasNext();
                if (fetched) {
                    oldItem = list1Iter.next();
                    newItem = list2Iter.next();
                    pendingOld = true;
                    pendingNew = true;
                }
            } else if (fetch1) {
                fetched = list1Iter.hasNext();
                if (fetched) {
                    oldItem = list1Iter.next();
                    pendingOld = true;
                }
            } else if (fetch2) {
                fetched = list2Iter.hasNext();
                if (fetched) {
                    newItem = list2Iter.next();
                    pendingNew = true;
                }
            } else {
                fetched = true;
            }

            // pendingOld and pendingNew make sure the last fetched item of each list is queued
            // before the leftover tail is drained.
            if (!fetched) {
                if (pendingNew) {
                    propagateMetadata(null, newItem, which_fields);
                    insertItemList.add(newItem);
                }
                if (pendingOld) {
                    deleteItemList.add(oldItem);
                }
                if (list1Iter.hasNext() && !list2Iter.hasNext()) {
                    while (list1Iter.hasNext()) {
                        deleteItemList.add(list1Iter.next());
                    }
                } else if (!list1Iter.hasNext() && list2Iter.hasNext()) {
                    while (list2Iter.hasNext()) {
                        MediaRecord remaining = list2Iter.next();
                        propagateMetadata(null, remaining, which_fields);
                        insertItemList.add(remaining);
                    }
                } else if (list1Iter.hasNext() || list2Iter.hasNext()) {
                    Logger.debug("RP-MediaLibrary",
                            "MediaLibrary reconcileDeviceWithIdentifier accessing unrechable code");
                }
                return idChanged;
            }

            int comparison = compareEntities(oldItem, newItem);
            if (comparison == 0) {
                // The incoming event takes the stored updated time before changes are computed.
                if (oldItem instanceof ShareEventLog) {
                    ((ShareEventLog) newItem).setUpdatedTime(((ShareEventLog) oldItem).getUpdatedTime());
                } else if (oldItem instanceof ShareEventRecord) {
                    ((ShareEventRecord) newItem).setUpdatedTime(((ShareEventRecord) oldItem).getUpdatedTime());
                }
                if (!foundChanges && updateCount >= 4) {
                    foundChanges = true;
                }
                long changes = oldItem.computeChanges(newItem, updateFields, foundChanges);
                newItem.setChanges(changes);
                if (changes != 0L) {
                    newItem.setId(oldItem.getId());
                    copyItemFields(oldItem, newItem, which_fields, updateFields, reconcile_flags);
                    propagateMetadata(oldItem, newItem, which_fields);
                    updateItemList.add(newItem);
                    if (!foundChanges) {
                        updateCount++;
                    }
                } else if (!oldItem.isEquivalentTo(newItem)) {
                    newItem.setId(oldItem.getId());
                    idChanged = true;
                }
                fetch1 = true;
                fetch2 = true;
                pendingOld = false;
                pendingNew = false;
            } else {
                if (comparison < 0) {
                    // the old object is not among the new ones
                    deleteItemList.add(oldItem);
                    fetch1 = true;
                    fetch2 = false;
                    pendingOld = false;
                } else {
                    // the new object is not among the old ones
                    propagateMetadata(null, newItem, which_fields);
                    insertItemList.add(newItem);
                    fetch1 = false;
                    fetch2 = true;
                    pendingNew = false;
                }
                foundChanges = true;
            }
        }
    }

    /**
     * An empty list counts as processed; only a null list returns false. Every entry is queued for
     * insert without consulting stored data.
     */
    private <T extends MediaRecord> boolean insertAll(List<T> newList, int which_fields,
            List<MediaRecord> insertItemList, int reconcile_flags, OperationToken token) {
        boolean processed;
        if (newList != null) {
            sortList(newList);
            removeDuplicates(newList, reconcile_flags, token);
            Iterator<T> iterator = newList.iterator();
            while (iterator.hasNext()) {
                // check termination event
                checkNotAborted(token);
                MediaRecord item = iterator.next();
                propagateMetadata(null, item, which_fields);
                insertItemList.add(item);
            }
            processed = true;
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * Orders records by the key of their type for the merge-joins. Pairs of differing or unhandled
     * types compare as 0 and are treated as matches.
     */
    private int compareEntities(MediaRecord object1, MediaRecord object2) {
        int comparison = 0;
        if (object1 instanceof ShareParticipant && object2 instanceof ShareParticipant) {
            String data1 = ((ShareParticipant) object1).getSharedId();
            String data2 = ((ShareParticipant) object2).getSharedId();
            // A null id orders first, and object1 is checked first, so two null ids give -1 rather
            // than 0.
            if (data1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified " +
                                object1);
                return -1;
            }
            if (data2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified " +
                                "for " + object2);
                return 1;
            }

            comparison = data1.compareTo(data2);
        } else if (object1 instanceof ShareEventRecord && object2 instanceof ShareEventRecord) {
            String data1 = ((ShareEventRecord) object1).getEventId();
            String data2 = ((ShareEventRecord) object2).getEventId();
            if (data1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified " +
                                object1);
                return -1;
            }
            if (data2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified " +
                                "for " + object2);
                return 1;
            }
            comparison = data1.compareTo(data2);
            // Equal event ids are ordered by updated time, then added time, then event type, so
            // several events sharing one id stay distinct.
            if (comparison == 0) {
                comparison = (int) (((ShareEventRecord) object1).getUpdatedTime()
                        - ((ShareEventRecord) object2).getUpdatedTime());
            }
            if (comparison == 0) {
                comparison = (int) (((ShareEventRecord) object1).getAddedTime() -
                        ((ShareEventRecord) object2).getAddedTime());
            }
            if (comparison == 0) {
                int eventType1 = ((ShareEvent) object1).getEventType();
                int eventType2 = ((ShareEvent) object2).getEventType();
                comparison = eventType1 - eventType2;
            }
        } else if (object1 instanceof ShareEventLog && object2 instanceof ShareEventLog) {
            String data1 = ((ShareEventLog) object1).getEventId();
            String data2 = ((ShareEventLog) object2).getEventId();
            if (data1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified " +
                                object1);
                return -1;
            }
            if (data2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified " +
                                "for " + object2);
                return 1;
            }

            comparison = data1.compareTo(data2);

            // equal ids are ordered by updated time, then added time, then event type
            if (comparison == 0) {
                comparison = (int) (((ShareEventLog) object1).getUpdatedTime()
                        - ((ShareEventLog) object2).getUpdatedTime());
            }

            if (comparison == 0) {
                comparison = (int) (((ShareEventLog) object1).getAddedTime() -
                        ((ShareEventLog) object2).getAddedTime());
            }

            if (comparison == 0) {
                int eventType1 = ((ShareEvent) object1).getEventType();
                int eventType2 = ((ShareEvent) object2).getEventType();
                comparison = eventType1 - eventType2;
            }
        } else if (object1 instanceof Notification && object2 instanceof Notification) {
            String data1 = ((Notification) object1).getNotificationId();
            String data2 = ((Notification) object2).getNotificationId();
            if (data1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier NotificationID needs to be " +
                                "specified for " + object1);
                return -1;
            }
            if (data2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier NotificationID needs to be " +
                                "specified for " + object2);
                return 1;
            }

            comparison = data1.compareTo(data2);
        } else if (object1 instanceof Person && object2 instanceof Person) {
            String data1 = ((Person) object1).getName();
            String data2 = ((Person) object2).getName();
            comparison = data1.compareTo(data2);
        } else if (object1 instanceof MediaEntity && object2 instanceof MediaEntity) {
            String data1 = ((MediaEntity) object1).getPersistentId();
            String data2 = ((MediaEntity) object2).getPersistentId();
            if (data1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier PersistentID needs to be " +
                                "specified for " + object1);
                return -1;
            }
            if (data2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier PersistentID needs to be " +
                                "specified for " + object2);
                return 1;
            }

            comparison = data1.compareTo(data2);
        }
        return comparison;
    }

    /**
     * Participants with equal shared ids are ordered by last modification date. If either date is
     * null, they stay equal.
     */
    private int compareParticipants(ShareParticipant object1, ShareParticipant object2) {
        int comparison = 0;
        if (object1 instanceof ShareParticipant && object2 instanceof ShareParticipant) {
            String data1 = object1.getSharedId();
            String data2 = object2.getSharedId();
            if (data1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified " +
                                object1);
                return -1;
            }
            if (data2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified " +
                                "for " + object2);
                return 1;
            }

            comparison = data1.compareTo(data2);

            if (comparison == 0) {
                Date date1 = object1.getLastModificationDate();
                Date date2 = object2.getLastModificationDate();
                if (date1 != null && date2 != null) {
                    comparison = date1.compareTo(date2);
                }
            }
        }
        return comparison;
    }

    /**
     * Expects a list sorted by compareEntities, because only neighbours are compared. Indices are
     * collected first and removed afterwards, so the for-each iterator is not invalidated.
     */
    private <T extends MediaRecord> void removeDuplicates(List<T> results, int reconcile_flags,
            OperationToken token) {
        if (results != null) {
            int position = -1;
            List<Integer> duplicates = null;
            MediaRecord previous = null;
            for (T current : results) {
                // check for termination event
                checkNotAborted(token);
                position++;
                // Null entries stay in the list, and previous keeps pointing at the last non-null
                // entry.
                if (current == null) {
                    // Skipping the null object
                    continue;
                }
                if (previous != null && compareEntities(current, previous) == 0) {
                    // The level checks avoid building long strings when the messages would be
                    // dropped.
                    if (Logger.getLevel("RP-MediaLibrary") <= Log.DEBUG) {
                        Logger.debug("RP-MediaLibrary",
                                "Duplicates found in the reconcilation at position: " + position
                                        + " in the input for reconciliation...for entity object id: "
                                        + previous.getId() + " and entity object id: "
                                        + current.getId());
                    }
                    if (Logger.getLevel("RP-MediaLibrary") <= Log.VERBOSE) {
                        Logger.verbose("RP-MediaLibrary",
                                "Duplicate objects at position : , object one :  "
                                        + previous.toString()
                                        + "object two :" + current.toString());
                    }
                    int versionComparison = compareVersions(current, previous);
                    boolean keepCurrent = false;
                    if (versionComparison == 0 ? !isNewer(current, previous) : versionComparison <= 1) {
                        keepCurrent = true;
                    }
                    // When the current entry loses, previous is not advanced, so later equal
                    // entries are still compared against the same earlier entry.
                    if (!keepCurrent) {
                        if (reconcile_flags == 0 || reconcile_flags == 1) {
                            mergeEntities(previous, current, reconcile_flags);
                        }
                        if (duplicates == null) {
                            duplicates = new ArrayList<Integer>(10);
                        }
                        duplicates.add(position - 1);
                        continue;
                    }
                    // Data is merged only when reconcile_flags is exactly 0 or 1; any other bit
                    // disables merging of duplicates.
                    if (reconcile_flags == 0 || reconcile_flags == 1) {
                        mergeEntities(current, previous, reconcile_flags);
                    }
                    if (duplicates == null) {
                        duplicates = new ArrayList<Integer>(10);
                    }
                    duplicates.add(position - 1);
                }
                previous = current;
            }
            if (duplicates != null) {
                ListIterator<Integer> duplicatesIterator = duplicates.listIterator(duplicates.size());
                while (duplicatesIterator.hasPrevious()) {
                    // iterating down so earlier indices stay valid
                    results.remove(duplicatesIterator.previous().intValue());
                }
            }
        }
    }

    /**
     * Walks the sorted list from the end, so each earlier entry with the same shared id is merged
     * into the later one and removed. Entries without a shared id are always dropped.
     */
    private List<ShareParticipant> mergeParticipants(List<ShareParticipant> participants,
            int reconcile_flags) {
        sortParticipants(participants);
        ListIterator<ShareParticipant> iterator = participants.listIterator(participants.size());
        ShareParticipant next = null;
        while (iterator.hasPrevious()) {
            ShareParticipant previous = iterator.previous();
            String data1 = previous.getSharedId();

            if (data1 == null) {
                iterator.remove();
            } else if ((reconcile_flags & 0x600) != 0 && previous.getStatus() == 3) {
                iterator.remove();
            } else {
                ShareParticipant merge = null;

                // Only neighbours are compared, so this relies on sortParticipants placing equal
                // shared ids next to each other.
                if (next != null && data1.equals(next.getSharedId())) {
                    merge = next;
                }

                if (merge == null) {
                    next = previous;
                } else {
                    int nextStatus = previous.getStatus();
                    int mergeStatus = merge.getStatus();
                    boolean analyzeShareType = true;
                    // With differing statuses, status 1 or 3 on the earlier entry keeps the share
                    // types apart. Status 2 combines them, and status 4 combines them only if the
                    // kept entry has status 1 or 3. Example: types 0x1 and 0x2 combine to 0x3.
                    if (mergeStatus != nextStatus) {
                        switch (nextStatus) {
                            case 1:
                            case 3:
                                analyzeShareType = false;
                                break;
                            case 2:
                                break;
                            case 4:
                                if (mergeStatus != 3 && mergeStatus != 1) {
                                    analyzeShareType = false;
                                }
                                break;
                            default:
                                Logger.warn("RP-MediaLibrary",
                                        "Not specified status for share participant" + nextStatus);
                        }
                    }
                    // store current values
                    String nextUserId = merge.getUserIdValue();
                    int nextShareType = merge.getShareIdType();

                    if (analyzeShareType) {
                        nextShareType |= previous.getShareIdType();
                    }

                    // mergeEntities may overwrite the user id and share type of the kept entry, so
                    // both are saved before and restored after.
                    mergeEntities(merge, previous, 0);

                    if (analyzeShareType) {
                        merge.setShareIdType(nextShareType);
                    }
                    merge.setUserId(nextUserId);
                    iterator.remove();
                }
            }
        }

        return participants;
    }

    /**
     * Delegates with 0 as the fourth value and the same fields and token.
     */
    private <T extends MediaRecord> int reconcileByKey(String key1, List<T> oldObjects,
            List<T> newObjects, List<MediaRecord> resultsArray, int which_fields,
            OperationToken token) {
        return reconcileNestedRelationships(key1, oldObjects, newObjects, resultsArray, 0L,
                which_fields, token);
    }
}
