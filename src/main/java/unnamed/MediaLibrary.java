/*
 * Keeps a local store of media items, groups, share participants and their share links in line
 * with what devices report, behind one process-wide instance. Each public reconcile method first
 * waits on the library executor. It then opens a nested transaction and loads the device's stored
 * rows. Stored and incoming lists are sorted by their key and walked side by side, and each entry
 * lands in an insert, delete or update list that is then written and announced through change
 * events. Queries read a cursor into entities, can fill their relations, and can merge items that
 * share a global persistent id into virtual items. Database work goes through getDatabase, which
 * throws IllegalStateException until open has run and after close; public methods catch it and
 * return a logged no-op, an empty result or a count of -1.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.content.Context;
import android.database.Cursor;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.App;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class MediaLibrary implements Closeable {

    private static final String TAG = "RP-MediaLibrary";
    /**
     * Holds the single process-wide library. getInstance creates it lazily under the class lock.
     * closeInstance sets it back to null, so the next call builds a fresh, unopened instance.
     */
    private static MediaLibrary instance = null;
    /**
     * Start value for the row id in insertEntity. When no insert is attempted it stays -1, which
     * the "id > -1" test treats as nothing written.
     */
    private final int UNSET_ID = -1;
    private final int FLAG_NONE = 0;
    /**
     * Insert flags are bit masks combined with |; for example FLAG_NEW | FLAG_SKIP_CHILDREN is 5.
     * FLAG_NEW requires a revision of 0 and turns a declined insert into an exception.
     * FLAG_REPLACE inserts only entities whose revision is still 0.
     */
    private final int FLAG_NEW = 0 + 1;
    private final int FLAG_REPLACE = 0 + 2;
    private final int FLAG_SKIP_CHILDREN = 0 + 4;
    /**
     * Timing logs are written only when the tag's log level is 2. queryEntities recomputes this on
     * every call, so a level change takes effect from the next query.
     */
    boolean verbose = Logger2.getLevel(TAG) == 2;
    /**
     * Has the same value 4 as FLAG_SKIP_CHILDREN, so the insert methods give it exactly that
     * meaning.
     */
    private final int FLAG_SKIP_RELATIONS = 0 + 4;
    /**
     * Set by open and cleared by close. checkOpen, isClosed and getDatabase all test it, which is
     * how a close stops loops that are already running.
     */
    private boolean isOpen = false;
    private Context context;
    private DbTransaction database;
    /**
     * Cache for getLastModified, refreshed by markChanged after successful writes.
     */
    private Date lastChange;
    /**
     * Runs the asynchronous tasks and the waiter used by waitForReconciliationSlot. close shuts it
     * down, and open does not recreate it.
     */
    private ExecutorService executor;

    /**
     * The constructor does not touch the database. open must run before any query or write,
     * otherwise checkOpen throws IllegalStateException.
     */
    private MediaLibrary(Context context) {
        this.isOpen = false;
        this.context = context;
        this.executor = ExecutorFactory.newLibraryExecutor();
    }

    /**
     * Maps the reconciliation flags, which are the device type from getDeviceType, to a date mode.
     * Exactly 8 or any of the two low bits gives 1, exactly 1024 gives 0, and everything else
     * gives -1, including the 0 of an unregistered device.
     */
    private int toMode(int flags) {
        int mode = -1;
        // Example: flags 2 gives 2 & 3 = 2, so mode 1; flags 8 gives 1; flags 1024 gives 0; flags
        // 16 gives -1. mergeEntityFields recomputes the modification date for mode 1 and clears a
        // media item's modification date for -1.
        if (flags == 8 || (flags & 3) != 0) {
            mode = 1;
        } else if (flags == 1024) {
            mode = 0;
        }

        return mode;
    }

    /**
     * Deletes one stored item in the context of a group and returns the rows deleted. With a
     * positive groupId the item is first unlinked from that group, and its row goes only when no
     * other group still holds it; otherwise the row is deleted at once. Share links are dropped
     * only when a row was actually deleted. A null item deletes nothing, and a revision of 0 or
     * less is logged and skipped.
     */
    private int deleteMediaItem(MediaItem item, long groupId) {
        int changeRowCount = 0;

        if (item != null) {
            long id = item.getRevision();
            if (id > 0) {
                // is group specified?
                if (groupId > 0) {
                    getDatabase().removeItemFromGroup(groupId, id);
                    // Example: an item linked to groups A and B, reconciled in A. After this
                    // unlink B remains, the list has one entry and the row survives.
                    List<PropertyBag> groups = getDatabase().getGroupsContainingItem(id, null);

                    if (groups.size() == 0) {
                        changeRowCount += getDatabase().delete(item);
                    }
                } else {
                    changeRowCount += getDatabase().delete(item);
                    // Group id 0 here is the same value unlinkItems passes down when no single
                    // group is being reconciled.
                    getDatabase().removeItemFromGroup(0, id);
                }

                // Both share directions of the deleted item are removed, with participant id 0.
                if (changeRowCount > 0) {
                    getDatabase().removeShareFromEvent(id, 0);
                    getDatabase().removeShareToEvent(id, 0);
                }
            } else {
                Logger2.warning(TAG, "MediaLibrary deleteMediaItems skipping "
                        + "deletion since ID is not specified, not deleting: "
                        + item);
            }
        }
        return changeRowCount;
    }

    /**
     * Rewrites the stored share links of a saved item so they match one of its participant lists.
     * When forShareFrom is true, the item's shared-from participants become SharedToInfo rows,
     * compared against stored type 4 rows and removed through removeShareToEvent. When false, the
     * shared-to participants are used, with SharedFromInfo, type 3 and removeShareFromEvent.
     * Returns 1 and adds the item to changesList once when anything was written, otherwise 0. An
     * item with revision 0 or less is left alone.
     */
    private int saveShareParticipants(MediaItem item, List<PropertyBag> changesList,
                                      boolean forShareFrom) {
        int changeRowCount = 0;
        long itemID = item.getRevision();
        List<MediaShareParticipant> participants = null;

        if (forShareFrom) {
            participants = item.getSharedFromParticipants();
        } else {
            participants = item.getSharedToParticipants();
        }
        if (itemID > 0) {
            boolean somethingSaved = false;

            // Participants without a shared id are skipped. A list of only such entries yields an
            // empty toSave, and the reconcile below then deletes every stored link.
            if (participants.size() > 0) {
                List<PropertyBag> toSave = new ArrayList<PropertyBag>();
                for (MediaShareParticipant participant : participants) {
                    String id = participant.getSharedId();

                    // save shareID, then PID later
                    if (id != null) {
                        if (forShareFrom) {
                            SharedToInfo relative = new SharedToInfo();

                            relative.setItemsSharedTo(itemID);
                            relative.setSharedId(id);
                            relative.setLastSharedToDate(participant
                                    .getLastSharedToDate());
                            relative.setSharedToIdentifier((String) relative
                                    .getProperty(SharedToInfo.identifierKey));
                            toSave.add(relative);
                        } else {
                            SharedFromInfo relative = new SharedFromInfo();
                            relative.setItemsSharedFrom(itemID);
                            relative.setSharedId(id);
                            relative.setLastSharedFromDate(participant
                                    .getLastSharedFromDate());
                            relative.setSharedFromIdentifier((String) relative
                                    .getProperty(SharedFromInfo.identifierKey));
                            toSave.add(relative);
                        }
                    }
                }

                // load the participant links currently stored for the item
                List<PropertyBag> existing = null;
                // The stored links are sorted by shared id so the sorted walk in reconcileLists
                // can pair them with toSave.
                LibraryQuery qy;
                if (forShareFrom == true) {
                    qy = new LibraryQuery(4);
                } else {
                    qy = new LibraryQuery(3);
                }
                MediaFilter filter;
                if (forShareFrom == true) {
                    filter = new MediaFilter(Long.valueOf(itemID),
                            SharedToInfo.itemIdKey, 0);
                } else {
                    filter = new MediaFilter(Long.valueOf(itemID),
                            SharedFromInfo.itemIdKey, 0);
                }
                qy.addCondition(filter);

                MediaSort ms;
                if (forShareFrom == true) {
                    ms = new MediaSort(SharedToInfo.sharedIdKey, false);
                } else {
                    ms = new MediaSort(SharedFromInfo.sharedIdKey, false);
                }
                qy.setDefaultSortDescriptor(ms);

                existing = queryEntities(qy);

                // reconcile list
                List<PropertyBag> saveTo = new ArrayList<PropertyBag>();
                List<PropertyBag> deleteFrom = new ArrayList<PropertyBag>();
                List<PropertyBag> updateEntity = new ArrayList<PropertyBag>();
                // Passes 0 as the reconcile flags, which toMode maps to -1. No tracked keys are
                // given, so matched links get a full diff.
                reconcileLists(existing, toSave, 0, null, saveTo, deleteFrom,
                        updateEntity);

                // Only newly added links need a participant row id. Matched links already had
                // theirs copied from the stored row inside reconcileLists.
                List<String> PIDList = new ArrayList<String>(saveTo.size());

                if (forShareFrom == true) {
                    SharedToInfo sharedTo;
                    for (PropertyBag value : saveTo) {
                        sharedTo = (SharedToInfo) value;
                        if (sharedTo.getSharedId() != null) {
                            PIDList.add(sharedTo.getSharedId());
                        }
                    }
                } else {
                    SharedFromInfo sharedFrom;
                    for (PropertyBag value : saveTo) {
                        sharedFrom = (SharedFromInfo) value;
                        if (sharedFrom.getSharedId() != null) {
                            PIDList.add(sharedFrom.getSharedId());
                        }
                    }
                }
                // Loads the stored participants by the shared ids of the new links and maps each
                // shared id to its participant row revision.
                if (PIDList.size() > 0) {
                    List<PropertyBag> storedParticipants = queryEntities(LibraryQuery
                            .forParticipantSorted(PIDList, new MediaSort(
                                    MediaShareParticipant.sharedIdKey, false)));

                    HashMap<String, Long> id_pid_map = new HashMap<String, Long>(
                            storedParticipants.size());

                    MediaShareParticipant participant;
                    Long DBid;
                    String PID;
                    for (PropertyBag value : storedParticipants) {
                        participant = (MediaShareParticipant) value;
                        PID = participant.getSharedId();
                        if (participant.getSharedId() != null) {
                            id_pid_map.put(PID, participant.getRevision());
                        }
                    }

                    SharedToInfo sharedTo;
                    SharedFromInfo sharedFrom;
                    Iterator<PropertyBag> it = saveTo.iterator();
                    while (it.hasNext() == true) {
                        if (forShareFrom == true) {
                            sharedTo = (SharedToInfo) it.next();
                            DBid = id_pid_map.get(sharedTo.getSharedId());
                            if (DBid != null) {
                                sharedTo.setSharedTo(DBid.longValue());
                            } else {
                                // A new link whose shared id has no stored participant is dropped,
                                // so links are inserted only toward participants already in the
                                // database.
                                it.remove();
                            }
                        } else {
                            sharedFrom = (SharedFromInfo) it.next();
                            DBid = id_pid_map.get(sharedFrom.getSharedId());
                            if (DBid != null) {
                                sharedFrom.setSharedFrom(DBid.longValue());
                            } else {
                                it.remove();
                            }
                        }
                    }
                }

                // Writes run as deletes, then updates, then inserts. Any non-zero count marks the
                // item as changed.
                if (deleteEntityList(deleteFrom) > 0) {
                    somethingSaved = true;
                }
                if (updateEntities(updateEntity) > 0) {
                    somethingSaved = true;
                }

                // The 4 bit includes neither FLAG_NEW nor FLAG_REPLACE, so insertEntity does a
                // plain, non-explicit insert of each link row.
                if (insertEntities(saveTo, FLAG_SKIP_RELATIONS) > 0) {
                    somethingSaved = true;
                }

            } else {
                // remove all current participants
                if (forShareFrom == true) {
                    // With no participants at all, every stored link of the item in this direction
                    // is removed. The item counts as changed even when no link existed.
                    getDatabase().removeShareToEvent(itemID, 0);
                } else {
                    getDatabase().removeShareFromEvent(itemID, 0);
                }

                somethingSaved = true;
            }

            // The result counts items touched, at most 1 per call, not database rows.
            if (somethingSaved == true) {
                changeRowCount++;
                if (changesList.contains(item) == false) {
                    changesList.add(item);
                }
            }
        }
        return changeRowCount;
    }

    /**
     * Inserts a group and, unless FLAG_SKIP_CHILDREN is set, its items and item links. Children
     * are inserted first with FLAG_REPLACE so each new one gets a revision; then the group row is
     * written, then one link per child that has a positive revision. Returns 1 when the group row
     * was written, and 0 for a null group or a declined non-explicit insert. With FLAG_NEW, a
     * group that already has a revision throws IllegalArgumentException, and a declined insert
     * throws too.
     */
    private int insertMediaItemGroup(MediaItemGroup group, int flags) {
        int changeRowCount = 0;
        if (group != null) {
            if ((flags & FLAG_NEW) == FLAG_NEW) {
                long id = group.getRevision();
                if (id != 0) {
                    throw new IllegalArgumentException(
                            "Insert failed item contains the DB id, id: " + id);
                }
            }

            ensureDateAdded(group, true);

            if ((flags & FLAG_SKIP_CHILDREN) != FLAG_SKIP_CHILDREN) {
                // The row count from these child inserts is not added to this method's result.
                insertEntities(group.getItems(), FLAG_REPLACE);
            }

            boolean explicitInsert = (flags & FLAG_NEW) == FLAG_NEW;

            long id = getDatabase().insert(group, explicitInsert);

            if (id > -1) {
                changeRowCount++;

                group.setRevision(id);
            } else if ((flags & FLAG_NEW) == FLAG_NEW) {
                throw new RuntimeException(new IOException(
                        "Insert failed since group is already in the "
                                + "database , id: " + id));
            }
            if ((flags & FLAG_SKIP_CHILDREN) != FLAG_SKIP_CHILDREN) {
                id = group.getRevision();
                if (id > 0) {
                    int order = 0;
                    // The order value is the child's list index and is counted for skipped
                    // children too. Example: children a (revision 5), b (revision 0) and c
                    // (revision 7) get links at orders 0 and 2.
                    for (MediaItem item : group.getItems()) {
                        long itemid = item.getRevision();
                        if (itemid > 0) {
                            getDatabase().addItemToGroup(id,
                                    itemid, order);
                        }
                        order++;
                    }
                } else {
                    // Reached when the group has no positive revision after the insert step; no
                    // item links are written for it.
                    Logger2.warning(TAG, "xInsertMediaItemGroup not adding the item relationships, since groupID is above zero, might need to query for this to fix this one.");
                }
            }
        }
        return changeRowCount;
    }

    /**
     * Inserts a participant and, unless FLAG_SKIP_CHILDREN is set, its items and shared items with
     * FLAG_REPLACE. Items are linked through addShareToEvent and shared items through
     * addShareFromEvent. The result counts the participant row plus every child row inserted.
     * FLAG_NEW requires revision 0 and turns a declined insert into RuntimeException.
     */
    private int insertMediaShareParticipant(MediaShareParticipant participant,
                                            int flags) {
        int changeRowCount = 0;

        if (participant != null) {
            if ((flags & FLAG_NEW) == FLAG_NEW) {
                long id = participant.getRevision();
                if (id != 0) {
                    throw new RuntimeException(new IOException(
                            "Insert failed item contains the DB id, id: " + id));
                }
            }

            ensureDateAdded(participant, true);

            long id = 0;
            if ((flags & FLAG_NEW) == FLAG_NEW) {
                id = getDatabase().insert(participant, true);
            } else {
                id = getDatabase().insert(participant, false);
            }
            if (id > -1) {
                changeRowCount++;
                participant.setRevision(id);
            } else if ((flags & FLAG_NEW) == FLAG_NEW) {
                throw new RuntimeException(new IOException(
                        "Insert failed since item is already in the "
                                + "database , id: " + id));
            }

            // Linking uses the id returned by this insert, not the participant's earlier revision,
            // so a declined non-explicit insert (-1) skips all linking.
            if ((flags & FLAG_SKIP_CHILDREN) != FLAG_SKIP_CHILDREN) {
                if (id > 0) {
                    long participantID = participant.getRevision();

                    List<MediaItem> items = participant.getItems();
                    changeRowCount += insertEntities(items, FLAG_REPLACE);

                    // Only children with a positive revision after the insert above are linked.
                    // FLAG_REPLACE left already stored children with their existing revision, so
                    // they are linked as well.
                    for (PropertyBag value : items) {
                        MediaItem item = (MediaItem) value;
                        if (item.getRevision() > 0) {
                            getDatabase().addShareToEvent(item.getRevision(),
                                    participantID);
                        }
                    }
                    items = participant.getSharedItems();
                    changeRowCount += insertEntities(items, FLAG_REPLACE);

                    for (PropertyBag value : items) {
                        MediaItem item = (MediaItem) value;
                        if (item.getRevision() > 0) {
                            getDatabase().addShareFromEvent(item.getRevision(),
                                    participantID);
                        }
                    }
                } else {
                    Logger2.warning(TAG, "xInsertMediaShareParticipant the Object of share participant is not there, so not adding relationships to mediaItems");
                }
            }
        }

        return changeRowCount;
    }

    /**
     * Returns the registered device's type, which the reconcile methods pass on as their reconcile
     * flags. An unknown identifier gives 0, which toMode maps to -1.
     */
    private int getDeviceType(String identifier) {
        int deviceType = 0;

        MediaDevice device = DeviceManager.getInstance().getDeviceById(identifier);
        if (device != null) {
            deviceType = device.getType();
        }

        return deviceType;
    }

    /**
     * Rebuilds the group links of one saved item from its group name list and records what it
     * touched. With names, the matching groups on this device are loaded, the item is unlinked
     * from groupId and then linked again to each group found. Without names, its current groups
     * are recorded and it is unlinked. Touched groups' persistent ids go to groupIds for count
     * refreshes, and touched groups and the item go into saveItems once each. Returns 1 when links
     * changed, and 0 otherwise or for an unsaved item.
     */
    private int unlinkItemFromGroups(String deviceIdentifier,
                                     MediaItem item, List<PropertyBag> saveItems, long groupId,
                                     List<String> groupIds) {
        // load the groups the item is in,
        // remove the item from the given group
        // and link it again to the groups it lists

        boolean linkChanged = false;
        long itemId = item.getRevision();
        List<String> ids = item.getGroupNameList();
        List<PropertyBag> groups = null;

        ArrayList<String> dids = null;

        if (itemId > 0) {
            if (ids.size() > 0) {
                // load groups the item is in.
                dids = new ArrayList<String>(1);
                dids.add(deviceIdentifier);
                LibraryQuery query = LibraryQuery.forGroupsByType(ids, dids,
                        new MediaSort(MediaItemGroup.persistentId, true));
                // no contained items and no subgroups
                query.setQueryLimit(32, 0);
                query.setQueryLimit(16, 0);

                groups = queryEntities(query);

                // The unlink runs after the query, so the listed groups are known before any link
                // changes. Each group found is then linked again at order 0, so earlier positions
                // are not kept.
                getDatabase().removeItemFromGroup(groupId, itemId);

                MediaItemGroup group;
                long groupid;
                for (PropertyBag groupo : groups) {
                    group = (MediaItemGroup) groupo;
                    groupid = group.getRevision();
                    if (groupid > 0) {
                        groupIds.add(group.getPersistentId());

                        getDatabase().addItemToGroup(groupid,
                                itemId, 0);
                        linkChanged = true;
                        if (saveItems.contains(groupo) == false) {
                            saveItems.add(groupo);
                        }
                    }
                }
            } else {
                // remove all groups of the item
                // we can get old groups the item was in.
                groups = getDatabase().getGroupsContainingItem(itemId, null);

                // get list of old group id's
                if (groups != null && groups.size() > 0) {
                    // These groups were read before the unlink below, so their ids can still be
                    // collected for the count refresh.
                    for (PropertyBag groupo : groups) {
                        if (groupo instanceof MediaItemGroup) {
                            groupIds.add(((MediaItemGroup) groupo)
                                    .getPersistentId());
                        }
                    }
                }
                getDatabase().removeItemFromGroup(groupId, itemId);
                linkChanged = true;
            }

            if (linkChanged == true) {
                if (saveItems.contains(item) == false) {
                    saveItems.add(item);
                }
                return 1;
            }
        }

        return 0;
    }

    /**
     * For each non-null item, saves both directions of its share links and then rebuilds its group
     * links; the result sums the three per-item results. Changed items and groups are appended to
     * saveItems, which every caller passes as its update list.
     */
    private int unlinkItemsFromGroups(String deviceIdentifier,
                                      List<MediaItem> items, List<PropertyBag> saveItems, long groupId,
                                      List<String> groupIds) {
        int changeRowCount = 0;

        if (items != null) {
            for (MediaItem item : items) {
                if (item != null) {
                    // save the share relations of the item
                    changeRowCount += saveShareParticipants(item, saveItems,
                            true);
                    changeRowCount += saveShareParticipants(item, saveItems,
                            false);

                    // Group links are rebuilt after the share links, so the item is already in
                    // saveItems if its share links changed, and the contains check keeps it from
                    // being added twice.
                    changeRowCount += unlinkItemFromGroups(deviceIdentifier,
                            item, saveItems, groupId, groupIds);
                }
            }
        }

        return changeRowCount;
    }

    /**
     * Group id 0 means the unlink is not tied to one group being reconciled.
     */
    private int unlinkItems(String deviceIdentifier, List<MediaItem> items,
                            List<PropertyBag> saveItems, List<String> groupIds) {
        return unlinkItemsFromGroups(deviceIdentifier, items, saveItems,
                0, groupIds);
    }

    /**
     * Inserts each entity by kind and sums the rows written; a null or empty list writes nothing.
     * The instanceof tests run in this order, so a group or participant reaches its own insert
     * before the MediaItem test is tried. Downloadable items are logged and skipped. Anything
     * else, including a null element, goes to insertEntity, which ignores null.
     */
    private <T extends PropertyBag> int insertEntities(List<T> items, int flags) {
        int changeRowCount = 0;
        if (items != null && items.size() > 0) {
            for (PropertyBag item : items) {
                if (item instanceof MediaItemGroup) {
                    changeRowCount += insertMediaItemGroup(
                            (MediaItemGroup) item, flags);
                } else if (item instanceof MediaShareParticipant) {
                    changeRowCount += insertMediaShareParticipant(
                            (MediaShareParticipant) item, flags);
                } else if (item instanceof MediaItem) {
                    MediaItem mediaItem = (MediaItem) item;

                    if (mediaItem.isDownloadable()) {
                        Logger2.warning(TAG,
                                "Do not support inserting virtual media items, skipping the item!");
                    } else {
                        changeRowCount += insertEntity(item, flags);
                    }
                } else {
                    changeRowCount += insertEntity(item, flags);
                }
            }
        }
        return changeRowCount;
    }

    /**
     * Deletes each entity by kind, with the same type order as insertEntities. Media items go
     * through deleteMediaItem with groupId, so a positive id unlinks before deleting. Downloadable
     * items are skipped with a warning, and any other element, including null, throws
     * IllegalArgumentException.
     */
    private <T extends PropertyBag> int deleteEntities(List<T> toDelete, long groupId) {
        int changeRowCount = 0;

        if (toDelete != null && toDelete.size() > 0) {
            for (PropertyBag item : toDelete) {
                if (item instanceof MediaItemGroup) {
                    changeRowCount += deleteEntity((MediaItemGroup) item);
                } else if (item instanceof MediaShareParticipant) {
                    changeRowCount += deleteEntity((MediaShareParticipant) item);
                } else if (item instanceof MediaItem) {
                    MediaItem mediaItem = (MediaItem) item;

                    if (mediaItem.isDownloadable()) {
                        Logger2.warning(TAG,
                                "Do not support deleting virtual media items, skipping the item!");
                    } else {
                        changeRowCount += deleteMediaItem((MediaItem) item, groupId);
                    }
                } else {
                    throw new IllegalArgumentException();
                }
            }
        }

        return changeRowCount;
    }

    /**
     * Inserts one entity and stores the returned row id as its revision. FLAG_NEW does an explicit
     * insert and requires revision 0; FLAG_REPLACE inserts only while the revision is still 0; no
     * flag does a plain insert. A missing insertion date is stamped first. Returns 1 when a row
     * was written; with FLAG_NEW a negative id throws.
     */
    private int insertEntity(PropertyBag item, int flags) {
        int changeRowCount = 0;

        if (item != null) {
            if ((flags & FLAG_NEW) == FLAG_NEW) {
                long id = item.getRevision();
                if (id != 0) {
                    throw new RuntimeException(new IOException(
                            "Insert failed item contains the DB id , id: " + id));
                }
            }

            ensureDateAdded(item, true);

            long id = UNSET_ID;
            if ((flags & FLAG_NEW) == FLAG_NEW) {
                id = getDatabase().insert(item, true);
            } else if ((flags & FLAG_REPLACE) == FLAG_REPLACE) {
                // Example: FLAG_REPLACE with revision 12 skips the insert. The id stays UNSET_ID,
                // nothing is counted and the revision stays 12.
                if (item.getRevision() == 0) {
                    id = getDatabase().insert(item, false);
                }
            } else {
                id = getDatabase().insert(item, false);
            }

            if (id > -1) {
                changeRowCount++;
                item.setRevision(id);
            } else if ((flags & FLAG_NEW) == FLAG_NEW) {
                throw new RuntimeException(new IOException(
                        "Insert failed since item is already in the "
                                + "database , id: " + id));
            }
        }

        return changeRowCount;
    }

    /**
     * Orders two entities by their reconcile key, compared as strings: the shared id for
     * participants and link rows, the persistent id for other library items. A null key on the
     * first entity gives -1 before the second is looked at, a null key only on the second gives 1,
     * and pairs of different kinds give 0. The walks in reconcileLists and reconcileListsWithDate
     * advance by the sign of this result.
     */
    int compareEntities(PropertyBag entity1, PropertyBag entity2) {
        String objectID1;
        String objectID2;
        int score = 0;

        if ((entity1 instanceof MediaShareParticipant)
                && (entity2 instanceof MediaShareParticipant)) {
            objectID1 = ((MediaShareParticipant) entity1).getSharedId();
            objectID2 = ((MediaShareParticipant) entity2).getSharedId();
            if (objectID1 == null) {
                Logger2.warning(TAG,
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified "
                                + entity1);
                score = -1;

            } else if (objectID2 == null) {
                Logger2.warning(TAG,
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified for "
                                + entity2);
                score = 1;
            } else {
                // Example: "abc" against "abd" gives a negative score, so the first entity sorts
                // first.
                score = objectID1.compareTo(objectID2);
            }
        } else if ((entity1 instanceof SharedToInfo)
                && (entity2 instanceof SharedToInfo)) {
            objectID1 = ((SharedToInfo) entity1).getSharedId();
            objectID2 = ((SharedToInfo) entity2).getSharedId();
            if (objectID1 == null) {
                Logger2.warning(TAG,
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified "
                                + entity1);
                score = -1;

            } else if (objectID2 == null) {
                Logger2.warning(TAG,
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified for "
                                + entity2);
                score = 1;
            } else {
                score = objectID1.compareTo(objectID2);
            }
        } else if ((entity1 instanceof SharedFromInfo)
                && (entity2 instanceof SharedFromInfo)) {
            objectID1 = ((SharedFromInfo) entity1).getSharedId();
            objectID2 = ((SharedFromInfo) entity2).getSharedId();
            if (objectID1 == null) {
                Logger2.warning(TAG,
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified "
                                + entity1);
                score = -1;

            } else if (objectID2 == null) {
                Logger2.warning(TAG,
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified for "
                                + entity2);
                score = 1;
            } else {
                score = objectID1.compareTo(objectID2);
            }
        } else if ((entity1 instanceof MediaLibraryItem)
                && (entity2 instanceof MediaLibraryItem)) {
            objectID1 = ((MediaLibraryItem) entity1).getPersistentId();
            objectID2 = ((MediaLibraryItem) entity2).getPersistentId();
            if (objectID1 == null) {
                Logger2.warning(TAG,
                        "MediaLibrary reconcileDeviceWithIdentifier PersistentID needs to be specified for "
                                + entity1);
                score = -1;

            } else if (objectID2 == null) {
                Logger2.warning(TAG,
                        "MediaLibrary reconcileDeviceWithIdentifier PersistentID needs to be specified for "
                                + entity2);
                score = 1;
            } else {
                score = objectID1.compareTo(objectID2);
            }
        }

        return score;
    }

    /**
     * Returns the same key compareEntities compares, or null for other kinds. hasDuplicates uses
     * it to find adjacent equal keys.
     */
    private <T extends PropertyBag> String getIdentifier(T item) {
        String identifier = null;

        if (item instanceof MediaShareParticipant) {
            identifier = ((MediaShareParticipant) item).getSharedId();
        } else if (item instanceof SharedFromInfo) {
            identifier = ((SharedFromInfo) item).getSharedId();
        } else if (item instanceof SharedToInfo) {
            identifier = ((SharedToInfo) item).getSharedId();
        } else if (item instanceof MediaLibraryItem) {
            identifier = ((MediaLibraryItem) item).getPersistentId();
        }

        return identifier;
    }

    /**
     * Reads every cursor row as the entity type the query type selects and returns them in cursor
     * order. When the query's limit 2 is positive, items, groups and participants get their
     * relations filled through further queries; link rows never do. checkOpen runs for each row,
     * so a close during the read stops it with IllegalStateException. An unknown query type throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private <T extends PropertyBag> ArrayList<T> readEntities(LibraryQuery query,
                                                              Cursor cursor, List<String> dids) {
        checkOpen();
        ArrayList<T> items = new ArrayList<>();
        int qyt = query.getQueryType();
        T item;
        boolean recurse = false;

        if (query.getQueryLimit(2) > 0) {
            recurse = true;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            checkOpen();
            // 0 items, 1 groups, 2 participants, 3 shared-from links, 4 shared-to links
            switch (qyt) {
                case 0:
                    MediaItem mediaItem = (MediaItem) getDatabase().readEntity(
                            cursor, MediaItem.class);

                    if (recurse) {
                        fillItemRelations(mediaItem, query);
                    }
                    items.add((T) mediaItem);
                    break;
                case 1:
                    MediaItemGroup group = (MediaItemGroup) getDatabase()
                            .readEntity(cursor, MediaItemGroup.class);
                    if (recurse) {
                        fillGroupItems(group, query, dids);
                    }
                    items.add((T) group);
                    break;
                case 2:
                    MediaShareParticipant participant = (MediaShareParticipant) getDatabase()
                            .readEntity(cursor, MediaShareParticipant.class);
                    if (recurse) {
                        fillParticipantItems(participant, query, dids);
                    }
                    items.add((T) participant);
                    break;
                case 3:
                    item = (T) getDatabase().readEntity(cursor,
                            SharedFromInfo.class);
                    items.add(item);
                    break;
                case 4:
                    item = (T) getDatabase().readEntity(cursor,
                            SharedToInfo.class);
                    items.add(item);
                    break;
                default:
                    throw new IllegalArgumentException("unknown query type: "
                            + qyt);
            }
            cursor.moveToNext();
        }

        return items;
    }

    /**
     * Reads media items from a cached list first and then from the cursor, merging entries that
     * share a global persistent id into VirtualMediaItem instances. Stored copies with the same
     * ids on the devices in dids are then folded into those virtual items. Plain items keep their
     * input order. Each virtual item is placed where a member's sort value matches it, and the
     * rest are appended at the end. The cursor may be null, as in the fill methods, and then only
     * the cached list is read.
     */
    @SuppressWarnings("unchecked")
    private <T extends PropertyBag> ArrayList<T> readEntitiesMerged(LibraryQuery query,
                                                                    Cursor cursor, List<PropertyBag> currentlyCached, List<String> dids) {
        ArrayList<T> items = new ArrayList<>();
        ArrayList<MediaItem> insertedItems = new ArrayList<>();
        Iterator<PropertyBag> preloadedItems = null;
        boolean recurse = false;

        checkOpen();

        // A null or empty cached list leaves preloadedItems null, so only the cursor is read.
        if (currentlyCached != null && currentlyCached.size() > 0) {
            preloadedItems = currentlyCached.iterator();
        }

        // Maps each global persistent id to the first item seen with it, or to the virtual item
        // that replaced that item.
        HashMap<String, MediaItem> uniques = new HashMap<String, MediaItem>();
        if (cursor != null) {
            cursor.moveToFirst();
        }

        MediaItem item;
        String persistentId;

        while ((cursor != null && (!cursor.isAfterLast()))
                || (preloadedItems != null && preloadedItems.hasNext())) {
            checkOpen();
            boolean advanceCursor = false;
            // get the next item from the preloaded entries or from the cursor
            if (preloadedItems != null && preloadedItems.hasNext()) {
                PropertyBag fromList = preloadedItems.next();
                item = (fromList instanceof MediaItem) ? (MediaItem) fromList
                        : null;
            } else {
                PropertyBag entity = null;
                entity = getDatabase().readEntity(cursor, MediaItem.class);

                if (entity instanceof MediaItem) {
                    item = (MediaItem) getDatabase().readEntity(cursor,
                            MediaItem.class);
                } else {
                    item = null;
                }

                // A cursor row that is not a media item is passed through as it is and takes no
                // part in merging.
                if (item == null) {
                    items.add((T) entity);
                    cursor.moveToNext();
                    continue;
                }
                // Only items taken from the cursor move it forward at the end of the pass; cached
                // entries use up the iterator instead.
                advanceCursor = true;
            }

            if (query.getQueryLimit(2) > 0) {
                recurse = true;
            }
            if (recurse) {
                fillItemRelations(item, query);
            }

            // items with the same persistent id are merged into a virtual item
            boolean insertItem = true;
            // Items without a global persistent id, or with an empty one, are never merged and
            // pass through as plain items.
            persistentId = item.getGlobalPersistentId();
            if (persistentId != null && !persistentId.isEmpty()) {
                // get the item from the hash table
                MediaItem existingItem = uniques.get(persistentId);

                if (existingItem != null) {
                    // A diff of 0 means the same item was seen twice, so the later copy is
                    // dropped.
                    if (existingItem.diff(item, true) == 0) {
                        // this is the same item
                        insertItem = false;
                    } else if (existingItem instanceof VirtualMediaItem) {
                        VirtualMediaItem vmi = (VirtualMediaItem) existingItem;
                        if (vmi.addItem(item)) {
                            item.setVirtualMediaItem(vmi);
                        } else {
                            insertItem = false;
                        }
                    } else {
                        // Example: items x1 and x2 both carry id "p" but differ. x1 is already in
                        // uniques, so a virtual item wrapping x1 is created and x2 is added to it.
                        // Both items point at it, and uniques now maps "p" to it.
                        VirtualMediaItem vmi = new VirtualMediaItem(
                                existingItem);

                        existingItem.setVirtualMediaItem(vmi);

                        vmi.addItem(item);
                        item.setVirtualMediaItem(vmi);

                        uniques.put(persistentId, vmi);
                    }
                } else {
                    // A first occurrence starts with no virtual item, which clears any link left
                    // on a reused object.
                    item.setVirtualMediaItem((VirtualMediaItem) null);
                    uniques.put(persistentId, item);
                }
            }

            if (insertItem == true) {
                insertedItems.add(item);
            }
            if (advanceCursor) {
                cursor.moveToNext();
            }
        }

        // load the stored copies of the collected persistent ids on the given
        // devices and merge them into the virtual items
        ArrayList<String> persistentIds = new ArrayList<String>();
        for (String k : uniques.keySet()) {
            persistentIds.add(k);
        }

        List<PropertyBag> backDb = null;

        LibraryQuery queryitem;
        // The stored-copy lookup runs only when there are both ids and device ids. Limit 2 at 0
        // reads the copies without relations.
        if (persistentIds.size() > 0 && dids != null && dids.size() > 0) {
            queryitem = LibraryQuery.forItemAndGroupValues(persistentIds, dids,
                    null);
            queryitem.setQueryLimit(2, 0);

            backDb = queryEntities(queryitem);
        }

        if (backDb != null) {
            String itemPersistentId;

            for (PropertyBag bag : backDb) {
                checkOpen();
                item = (MediaItem) bag;

                itemPersistentId = item.getGlobalPersistentId();

                if (itemPersistentId != null && !itemPersistentId.isEmpty()) {
                    // get the item from the hash table
                    MediaItem listItem = uniques.get(itemPersistentId);
                    boolean found = false;
                    if (listItem != null) {
                        found = listItem instanceof VirtualMediaItem;
                    }

                    // A stored copy joins an existing virtual item. A plain item that differs from
                    // its stored copy is promoted to a new virtual item holding both.
                    if (found) {
                        ((VirtualMediaItem) listItem).insertItem(item, true);
                    } else {
                        if (!item.equals(listItem) && listItem != null) {
                            VirtualMediaItem vmi = new VirtualMediaItem(
                                    listItem);
                            listItem.setVirtualMediaItem(vmi);
                            vmi.insertItem(item, true);
                            item.setVirtualMediaItem(vmi);

                            uniques.put(itemPersistentId, vmi);
                        }
                    }
                }
            }
        }

        boolean mergeItems = false;
        PropertyKey key = null;
        MediaSort sort = query.getDefaultSortDescriptor();
        if (sort != null) {
            key = sort.getKey();
        }
        for (MediaItem mi : insertedItems) {
            checkOpen();
            persistentId = mi.getGlobalPersistentId();
            Object mainSortValue = null;
            boolean checkSort = false;
            // The sort check runs only for cursor reads that have a default sort key. The fill
            // methods pass a null cursor and skip it.
            if (key != null && cursor != null) {
                checkSort = true;
            }
            // Items that were never merged keep their original position.
            VirtualMediaItem vmi = mi.getVirtualMediaItem();
            if (vmi == null) {
                items.add((T) mi);
                continue;
            }
            if (checkSort == true) {
                mainSortValue = mi.getProperty(key);
                if (mainSortValue instanceof String
                        && ((String) mainSortValue).isEmpty() == true) {
                    mainSortValue = null;
                }
            }
            // the virtual item replaces the item when the sort values match
            if (((mainSortValue != null && mainSortValue
                    .equals(vmi.getProperty(key)))
                    || (mainSortValue == null))
                    && uniques.remove(persistentId) != null) {
                // Example: sort key title, member title "A", virtual title "A". The virtual item
                // is emitted here and removed from uniques, so later members with that id are not
                // emitted again; an empty string counts as null and always matches. A member whose
                // value differs is left out, and its virtual item is appended at the end instead.
                items.add((T) mi.getVirtualMediaItem());
            }
        }

        // Virtual items that never matched a member's sort value land here in HashMap order,
        // outside the sort.
        for (MediaItem mi : uniques.values()) {
            if (mi instanceof VirtualMediaItem) {
                mergeItems = true;
                items.add((T) mi);
            }
        }

        if (mergeItems == true) {
            Logger2.warning(TAG,
                    "Some virtual items at the end of the list are not sorted in correctly, due to the augmented function override!");
        }
        return items;
    }

    /**
     * Creates the library with the application context on the first call; the caller still has to
     * call open.
     */
    public static synchronized MediaLibrary getInstance() {
        if (instance == null) {
            instance = new MediaLibrary(App.getInstance());
        }
        return instance;
    }

    /**
     * Refills a group's items and subgroups as the query's limits allow. Limit 32 positive reloads
     * the items, merged through readEntitiesMerged for distinct queries. Limit 16 positive reloads
     * the subgroups, using a query built for this group's persistent id and device.
     */
    private void fillGroupItems(MediaItemGroup group, LibraryQuery query,
                                List<String> dids) {
        long tm = 0;
        if (verbose) {
            tm = System.currentTimeMillis();
        }

        checkOpen();
        MediaItem item;
        List<PropertyBag> backingList;

        // fill in the items if we have a positive value from the query
        if (query.getQueryLimit(32) > 0) {
            // Cleared before the reload so a reused group object does not keep items from an
            // earlier fill.
            group.getItems().clear();
            backingList = getDatabase().getItemsInGroup(group.getRevision(),
                    query);

            if (backingList != null && backingList.size() > 0) {
                if (query.isDistinct() == true) {
                    List<PropertyBag> processedList = readEntitiesMerged(
                            query, null, backingList, dids);
                    for (PropertyBag value : processedList) {
                        item = (MediaItem) value;
                        group.addItem(item);
                    }
                } else {

                    for (PropertyBag value : backingList) {
                        checkOpen();
                        if (value instanceof MediaItem) {
                            item = (MediaItem) value;
                            group.addItem(item);
                        }
                    }
                }
            }
        }

        // fill in the subgroups
        if (query.getQueryLimit(16) > 0) {
            LibraryQuery qy = null;

            List<String> persistentID = new ArrayList<String>();
            List<String> deviceId = new ArrayList<String>();
            persistentID.add(group.getPersistentId());
            deviceId.add(group.getDeviceId());

            qy = LibraryQuery.forGroupDefault(persistentID, deviceId, null);

            query.copyTo(qy);
            // query.copyTo(qy) runs before these two limits are set, so qy's 32 and 16 come from
            // the outer limits 128 and 64 whatever copyTo wrote. Example: with 128 at 1 and 64 at
            // 0, the subgroup query asks for items but not for further subgroups.
            qy.setQueryLimit(32, query.getQueryLimit(128));
            qy.setQueryLimit(16, query.getQueryLimit(64));

            backingList = queryEntities(qy);

            group.getSubGroups().clear();
            // The rows come back as PropertyBag and are handed on through an unchecked cast to a
            // group list.
            group.setSubGroups((List<MediaItemGroup>) (List<?>) backingList);
        }

        if (verbose) {
            long difference = System.currentTimeMillis() - tm;
            Logger2.verbose(TAG, "fillGroupItems finished in : " + difference
                    + " ms");
        }
    }

    /**
     * Reloads a participant's items through getItemsSharedToEvent and its shared items through
     * getSharesFromEvents, clearing each list first. Unlike fillGroupItems it checks no limits, so
     * both lists load whenever readEntities recurses. Distinct queries merge each list through
     * readEntitiesMerged with a null cursor.
     */
    private void fillParticipantItems(MediaShareParticipant participants,
                                      LibraryQuery query, List<String> dids) {
        checkOpen();
        long id = participants.getRevision();
        List<PropertyBag> backingList = getDatabase()
                .getItemsSharedToEvent(id, query);
        MediaItem item;

        participants.getItems().clear();
        if (backingList != null && backingList.size() > 0) {
            if (query.isDistinct() == true) {
                List<PropertyBag> processedList = readEntitiesMerged(query,
                        null, backingList, dids);
                for (PropertyBag value : processedList) {
                    item = (MediaItem) value;
                    participants.addItem(item);
                }
            } else {

                for (PropertyBag value : backingList) {
                    if (value instanceof MediaItem) {
                        item = (MediaItem) value;
                        participants.addItem(item);
                    }
                }
            }
        }

        backingList = getDatabase().getSharesFromEvents(id, query);
        participants.getSharedItems().clear();
        if (backingList != null && backingList.size() > 0) {
            if (query.isDistinct() == true) {
                List<PropertyBag> processedList = readEntitiesMerged(query,
                        null, backingList, dids);
                for (PropertyBag value : processedList) {
                    item = (MediaItem) value;
                    participants.addSharedItem(item);
                }
            } else {
                for (PropertyBag value : backingList) {
                    if (value instanceof MediaItem) {
                        item = (MediaItem) value;
                        participants.addSharedItem(item);
                    }
                }
            }
        }
    }

    /**
     * Gives incoming groups that lack an insertion date the latest insertion date among the
     * incoming items that name them. Groups are indexed by persistent id, and each dated item
     * raises the date of every indexed group in its group name list. When shared_from is false, a
     * later date on the stored copy of a group is taken too, and a group whose stored date is not
     * later is appended to groupSaveList. Callers pass their insert, delete and update lists in
     * that order, so groupSaveList is the update list.
     */
    @SuppressWarnings("unchecked")
    private void propagateGroupDates(List<MediaItemGroup> groups,
                                     List<MediaItemGroup> backingGroups, List<MediaItem> items,
                                     List<PropertyBag> sharedFromSaveList,
                                     List<PropertyBag> sharedToSaveList,
                                     List<PropertyBag> groupSaveList, boolean shared_from) {

        HashMap<String, MediaItemGroup> gHash = new HashMap<String, MediaItemGroup>();

        // A one-element array of lists, walked by the loop below.
        List<MediaItemGroup>[] mgroups = new List[]{groups};

        for (List<MediaItemGroup> list : mgroups) {
            if (list != null) {
                for (PropertyBag obj : list) {
                    if ((obj instanceof MediaItemGroup)) {
                        MediaItemGroup value = (MediaItemGroup) obj;

                        // Only groups still lacking a date are indexed; groups that already have
                        // one are never changed here.
                        if (value.getLibraryInsertionDate() == null) {
                            gHash.put(value.getPersistentId(), value);
                        }
                    }
                }
            }
        }

        if (gHash.size() > 0) {
            if (items != null) {
                for (MediaItem item : items) {
                    List<String> PIDs = item.getGroupNameList();
                    Date idate = item.getLibraryInsertionDate();

                    // Example: items dated 1000 and 3000 that both name group G give G 1000 and
                    // then 3000.
                    if (idate != null) {
                        for (String pid : PIDs) {
                            MediaItemGroup gvalue = gHash.get(pid);

                            if (gvalue != null) {
                                Date gdate = gvalue.getLibraryInsertionDate();

                                if (gdate == null) {
                                    gvalue.setLibraryInsertionDate(idate);
                                } else {
                                    if (idate.after(gdate) == true) {
                                        gvalue.setLibraryInsertionDate(idate);
                                    }
                                }
                            }
                        }
                    }
                }

                if (shared_from == false) {
                    if (backingGroups != null) {
                        for (MediaItemGroup value : backingGroups) {
                            MediaItemGroup gvl = gHash.get(value
                                    .getPersistentId());

                            if (gvl != null) {
                                Date existingDate = gvl
                                        .getLibraryInsertionDate();
                                Date gdate = value.getLibraryInsertionDate();

                                // Example: G at 3000 with a stored copy at 5000 becomes 5000. With
                                // a stored copy at 2000 it keeps 3000 and is queued for update.
                                if (gdate != null) {
                                    if (existingDate == null) {
                                        gvl.setLibraryInsertionDate(gdate);
                                    } else {
                                        if (gdate.after(existingDate) == true) {
                                            gvl.setLibraryInsertionDate(gdate);
                                        } else {
                                            if (groupSaveList.contains(gvl) == false) {
                                                groupSaveList.add(gvl);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries stored values onto an incoming library entity before it is written; first is the
     * stored entity, or null for a new one. Non-group entities keep the stored insertion date, or
     * get one stamped now when both lack it. Media items keep the larger last played position and
     * take the stored play count when they lack one. The device mode from toMode then decides the
     * modification date. Entities that are not library items are left unchanged.
     */
    private void mergeEntityFields(PropertyBag first, PropertyBag second,
                                   int reconcilationFlags) {
        if (second instanceof MediaLibraryItem) {
            MediaLibraryItem firstM = (MediaLibraryItem) first;
            MediaLibraryItem secondM = (MediaLibraryItem) second;

            boolean doMediaMerge = false;
            boolean groupMerge = false;

            if (secondM instanceof MediaItem) {
                doMediaMerge = true;
            }

            if (secondM instanceof MediaItemGroup) {
                groupMerge = true;
            }

            Date firstDate = null;
            if (firstM != null) {
                firstDate = firstM.getLibraryInsertionDate();
            }

            Date secondDate = secondM.getLibraryInsertionDate();

            // Groups keep their own insertion date here; propagateGroupDates handles theirs.
            if (groupMerge == false) {
                if (firstDate != null) {
                    secondM.setLibraryInsertionDate(firstDate);
                } else if (secondDate == null) {
                    Date now = new Date();
                    secondM.setLibraryInsertionDate(now);
                }
            }

            if (doMediaMerge == true) {
                // these casts will be safe
                MediaItem mediaItemFirst = (MediaItem) firstM;
                MediaItem mediaItemSecond = (MediaItem) secondM;
                double lastPlayPos = 0;

                if (mediaItemFirst != null) {
                    lastPlayPos = mediaItemFirst.getLastPlayedPosition();
                }

                // Example: stored position 120.5 and incoming 30.0 give 120.5. A stored position
                // of 0 leaves the incoming value.
                if (lastPlayPos > 0) {
                    if (lastPlayPos > mediaItemSecond.getLastPlayedPosition()) {
                        mediaItemSecond.setLastPlayedPosition(lastPlayPos);
                    }
                }

                int playCount = 0;
                if (mediaItemFirst != null) {
                    playCount = mediaItemFirst.getPlayCount();
                }

                // The stored play count is copied only when the incoming properties lack the play
                // count key. If the key is present, only a warning is logged and the incoming
                // count is kept.
                if (playCount > 0) {
                    if (mediaItemSecond.getProperties().containsKey(
                            MediaItem.playCountKey) == true) {
                        Logger2.warning(TAG,
                                "Obsolete code path, please remove!");
                    } else {
                        mediaItemSecond.setPlayCount(playCount);
                    }
                }
            }

            // Mode 1 recomputes the modification date, mode 0 leaves it alone, and mode -1 clears
            // it on media items.
            int mode = toMode(reconcilationFlags);

            if (mode > 0) {
                if (doMediaMerge == true) {
                    MediaItem mediaItemFirst = (MediaItem) firstM;
                    MediaItem mediaItemSecond = (MediaItem) secondM;
                    long middate = 0;
                    long mindate = 0;
                    long maxdate = 0;
                    long firstTime = 0;
                    long secondTime = 0;

                    if (mediaItemFirst != null) {
                        if (mediaItemFirst.getLastModificationDate() != null) {
                            firstTime = mediaItemFirst
                                    .getLastModificationDate().getTime();
                        }
                    }

                    if (mediaItemSecond.getLastPlayedDate() != null) {
                        mindate = mediaItemSecond.getLastPlayedDate()
                                .getTime();
                    }

                    if (mediaItemSecond.getLibraryInsertionDate() != null) {
                        middate = mediaItemSecond.getLibraryInsertionDate()
                                .getTime();
                    }

                    if (mediaItemSecond.getLastModificationDate() != null) {
                        secondTime = mediaItemSecond.getLastModificationDate()
                                .getTime();
                    }
                    // The candidate date is the latest of the incoming item's modification,
                    // insertion and last played dates, or now when all three are missing.
                    maxdate = Math.max(secondTime, middate);
                    maxdate = Math.max(maxdate, mindate);

                    if (maxdate == 0) {
                        maxdate = System.currentTimeMillis();
                    }
                    // Example: incoming modification 2000, insertion 5000 and played 3000 give
                    // 5000. A stored modification of 6000 differs, so the max gives 6000 and that
                    // is set. When the stored date and the candidate are equal, nothing is
                    // written.
                    if (firstTime != maxdate) {
                        if (mediaItemFirst != null) {
                            maxdate = Math.max(maxdate, firstTime);
                        }
                        mediaItemSecond.setLastModificationDate(new Date(
                                maxdate));
                    }
                } else {
                    // Other library items use only their modification and insertion dates, and the
                    // stored date is not folded into the maximum.
                    long firstde = 0;
                    long entryde = 0;
                    long miderde = 0;
                    long maxDe = 0;

                    if (firstM != null) {
                        if (firstM.getLastModificationDate() != null) {
                            firstde = firstM.getLastModificationDate()
                                    .getTime();
                        }
                    }

                    if (secondM.getLibraryInsertionDate() != null) {
                        miderde = secondM.getLibraryInsertionDate().getTime();
                    }

                    if (secondM.getLastModificationDate() != null) {
                        entryde = secondM.getLastModificationDate().getTime();
                    }

                    maxDe = Math.max(entryde, miderde);
                    if (maxDe == 0) {
                        maxDe = System.currentTimeMillis();
                    }
                    // Example: incoming modification 0 and insertion 4000 give 4000. With a stored
                    // date of 4000 nothing changes; otherwise 4000 is set.
                    if (maxDe != firstde) {
                        secondM.setLastModificationDate(new Date(maxDe));
                    }
                }
            } else if (mode < 0) {
                // An unregistered device (type 0) lands here, so its media items lose their
                // modification date.
                if (doMediaMerge == true) {
                    ((MediaItem) secondM).setLastModificationDate((Date) null);
                }
            }
        }
    }

    /**
     * Copies stored values back onto a matched incoming media item for the tracked keys that
     * differ. It runs only when diffKeys is given and the reconcile flags, which are the device
     * type, have the FLAG_NEW or FLAG_REPLACE bit. Each differing key outside the four handled by
     * mergeEntityFields takes the stored value when that value is not null, so stored values win.
     * The artwork URL follows its own rule below.
     */
    private void mergeItemFields(PropertyBag first, PropertyBag second,
                                 int reconcilationFlags, HashSet<PropertyKey> diffKeys) {
        if (diffKeys != null) {
            if ((reconcilationFlags & (FLAG_NEW | FLAG_REPLACE)) != 0) {
                if ((second instanceof MediaItem)
                        && (first instanceof MediaItem)) {
                    // the date and play keys are merged separately
                    HashSet<PropertyKey> runOnceKeys = new HashSet<PropertyKey>();
                    // These four keys are merged by their own rules in mergeEntityFields, which
                    // reconcileLists calls right after this method.
                    runOnceKeys.add(MediaLibraryItem.lastModificationDate);
                    runOnceKeys.add(MediaLibraryItem.libraryInsertionDate);
                    runOnceKeys.add(MediaItem.lastPlayedPositionKey);
                    runOnceKeys.add(MediaItem.playCountKey);

                    MediaItem mediaItemsecond = (MediaItem) second;
                    MediaItem mediaItemFirst = (MediaItem) first;
                    Object bvalue = null;
                    for (PropertyKey key : diffKeys) {
                        if (runOnceKeys.contains(key) == false) {
                            bvalue = mediaItemFirst.getProperty(key);
                            if (bvalue != null) {
                                mediaItemsecond.setProperty(bvalue, key);
                            }
                        }
                    }

                    // The stored artwork URL is kept only when it contains the fixed images path
                    // segment and the incoming URL does not; in every other case the incoming URL
                    // stays.
                    URL u = mediaItemFirst.getArtworkUrl();
                    String url = null;
                    boolean setArtURL = false;

                    if (u != null) {
                        url = u.toString();
                        if (url != null && url.contains("RealPlayer/Images/")) {
                            setArtURL = true;
                        }
                    } else {
                        setArtURL = false;
                    }

                    if (setArtURL == true) {
                        u = mediaItemsecond.getArtworkUrl();
                        if (u != null) {
                            url = u.toString();
                            if (url != null
                                    && url.contains("RealPlayer/Images/")) {
                                setArtURL = false;
                            }
                        }
                        if (setArtURL == true) {
                            mediaItemsecond.setArtworkUrl(mediaItemFirst
                                    .getArtworkUrl());
                        }
                    }
                }
            }
        }
    }

    /**
     * Stamps the current time as the insertion date of a library item that has none. Passing add
     * as false, as updateEntity does, makes this a no-op.
     */
    private void ensureDateAdded(PropertyBag item, boolean add) {
        if (item != null && add == true) {
            if (item instanceof MediaLibraryItem) {
                MediaLibraryItem entry = (MediaLibraryItem) item;

                if (entry.getLibraryInsertionDate() == null) {
                    long now = System.currentTimeMillis();
                    Date nowDate = new Date(now);
                    entry.setLibraryInsertionDate(nowDate);
                }
            }
        }
    }

    /**
     * Walks a stored list and an incoming list, both sorted in place by compareEntities, and fills
     * the add, remove and update lists. Stored entries with no incoming match are removed.
     * Incoming entries with no stored match are added after mergeEntityFields runs with no stored
     * side. Matched pairs that differ take the stored revision, get their fields merged and are
     * queued for update. hasDuplicates first strips null and duplicate keys from both lists.
     * Returns true only when a matched pair had no field change but canEqual failed.
     */
    private <T extends PropertyBag> boolean reconcileLists(List<T> entities,
                                                           List<T> updates, int againstMain,
                                                           HashSet<PropertyKey> diffTrackingKeys, List<PropertyBag> itemsToBeAdded,
                                                           List<PropertyBag> itemsToBeRemoved,
                                                           List<PropertyBag> itemsToBeUpdated) {
        boolean physicalAlterations = false;

        boolean haveMisMatches = false;

        // Counts matched pairs queued for update before the first mismatch; at 4, haveMisMatches
        // turns true and is passed to diff. Example: the first four matches all differ, so the
        // fifth match is diffed with true. Any add or remove sets haveMisMatches at once.
        int matchPenalizer = 0;

        sortEntities(updates);
        sortEntities(entities);

        if (hasDuplicates(updates) == true) {
            Logger2.warning(TAG, "Duplicates found in the reconcilation!");
        }

        if (hasDuplicates(entities) == true) {
            Logger2.warning(TAG,
                    "Duplicates found in the reconcilation in the DB query..., wrong data was inserted!");
        }

        // After a smaller stored key only the stored side advances, after a larger one only the
        // incoming side, and after a match both.
        Iterator<T> entityIteratorOne = entities.iterator();
        Iterator<T> entityIteratorTwo = updates.iterator();

        boolean loadEntityOne = true;
        boolean loadEntityTwo = true;
        PropertyBag entityOne = null;
        PropertyBag entityTwo = null;
        boolean haveEntityTwoItem = false;

        while (true) {
            checkOpen();

            boolean loaded = false;
            if (loadEntityOne && loadEntityTwo) {
                if (entityIteratorOne.hasNext() && entityIteratorTwo.hasNext()) {
                    entityOne = entityIteratorOne.next();
                    entityTwo = entityIteratorTwo.next();
                    haveEntityTwoItem = true;
                    loaded = true;
                }
            } else if (loadEntityOne) {
                if (entityIteratorOne.hasNext()) {
                    entityOne = entityIteratorOne.next();
                    loaded = true;
                }
            } else if (!loadEntityTwo) {
                loaded = true;
            } else if (entityIteratorTwo.hasNext()) {
                entityTwo = entityIteratorTwo.next();
                haveEntityTwoItem = true;
                loaded = true;
            }

            // Example: stored [a, c] and incoming [b, c]. a < b removes a; c > b adds b; c = c is
            // a match; then both lists are empty and the walk returns.
            if (!loaded) {
                // one of the lists is exhausted
                if (!loadEntityOne) {
                    // a stored entity that was read but not yet placed has no incoming match
                    itemsToBeRemoved.add(entityOne);
                }
                // An incoming entity that was read but not yet placed, held after a stored entity
                // was removed, is added here.
                if (haveEntityTwoItem) {
                    mergeEntityFields(null, entityTwo, againstMain);
                    itemsToBeAdded.add(entityTwo);
                }

                // At most one side still has entries here, and its whole tail is removed or added.
                // Example: stored empty and incoming [x]: the first load fails and x is added in
                // this drain.
                if (entityIteratorOne.hasNext()
                        && !entityIteratorTwo.hasNext()) {
                    while (entityIteratorOne.hasNext()) {
                        itemsToBeRemoved.add(entityIteratorOne.next());
                    }
                } else if (!entityIteratorOne.hasNext()
                        && entityIteratorTwo.hasNext()) {
                    while (entityIteratorTwo.hasNext()) {
                        PropertyBag entity = entityIteratorTwo.next();
                        mergeEntityFields(null, entity, againstMain);
                        itemsToBeAdded.add(entity);
                    }
                } else if (entityIteratorOne.hasNext()
                        || entityIteratorTwo.hasNext()) {
                    Logger2.warning(TAG,
                            "MediaLibrary reconcileDeviceWithIdentifier accessing unrechable code");
                }
                return physicalAlterations;
            }

            int diff = compareEntities(entityOne, entityTwo);

            if (diff == 0) {
                // Item is in both lists, see if it needs an update
                if (entityOne instanceof SharedFromInfo) {
                    ((SharedFromInfo) entityTwo)
                            .setSharedFrom(((SharedFromInfo) entityOne)
                                    .getSharedFromId());
                } else if (entityOne instanceof SharedToInfo) {
                    ((SharedToInfo) entityTwo)
                            .setSharedTo(((SharedToInfo) entityOne)
                                    .getSharedToId());
                }

                if ((haveMisMatches == false) && matchPenalizer >= 4) {
                    haveMisMatches = true;
                }

                long flags;
                // Tracked keys limit the diff to those properties; without them every property is
                // compared.
                if (diffTrackingKeys != null) {
                    flags = entityOne.diff(entityTwo, diffTrackingKeys,
                            haveMisMatches);
                } else {
                    flags = entityOne.diff(entityTwo, haveMisMatches);
                }

                // The flags are set on the incoming entity even when they are 0.
                entityTwo.setChangeFlags(flags);

                if (flags != 0) {
                    // move the DB ID
                    entityTwo.setRevision(entityOne.getRevision());

                    mergeItemFields(entityOne, entityTwo, againstMain,
                            diffTrackingKeys);

                    mergeEntityFields(entityOne, entityTwo, againstMain);

                    itemsToBeUpdated.add(entityTwo);

                    if (haveMisMatches == false) {
                        matchPenalizer++;
                    }
                } else if (entityOne.canEqual(entityTwo) == false) {
                    // No property differs but canEqual rejects the pair. The incoming entity still
                    // takes the stored revision, and the call reports a physical change instead of
                    // queuing an update.
                    entityTwo.setRevision(entityOne.getRevision());
                    physicalAlterations = true;
                }

                // move both lists
                loadEntityTwo = true;
                haveEntityTwoItem = false;
                loadEntityOne = true;
            } else if (diff < 0) {
                // Item is in left list, but not right list: delete it
                itemsToBeRemoved.add(entityOne);
                // A removal counts as a mismatch, which changes how later pairs are diffed.
                haveMisMatches = true;
                loadEntityOne = true;
                loadEntityTwo = false;
            } else if (diff > 0) {
                // Item is not in left list, but in right list: create it
                mergeEntityFields(null, entityTwo, againstMain);

                itemsToBeAdded.add(entityTwo);
                haveMisMatches = true;
                loadEntityOne = false;
                loadEntityTwo = true;
                haveEntityTwoItem = false;
            }
        }
    }

    /**
     * Applies two incoming lists to a stored list. First, stored entries whose key appears in
     * sharedFrom go to deletes. Then, when sharedTo is given, matched entries are diffed only if
     * sharedToAlterationsExist is true, and are queued for update when fields or participant dates
     * differ. sharedTo entries with no stored match are inserted, and stored entries missing from
     * sharedTo are left in place. Returns the physical-change flag of the second pass, or false
     * when sharedTo is null.
     */
    private <T extends PropertyBag> boolean reconcileListsWithDate(List<T> main,
                                                                   List<T> sharedFrom, List<T> sharedTo,
                                                                   int againstMain, Date shareEventShared,
                                                                   boolean sharedToAlterationsExist,
                                                                   List<PropertyBag> inserts, List<PropertyBag> deletes,
                                                                   List<PropertyBag> updates) {
        boolean haveMisMatches = false;

        sortEntities(main);

        if (hasDuplicates(main) == true) {
            Logger2.warning(TAG,
                    "Duplicates found in the reconcilation in the DB query..., wrong data was inserted!");
        }

        // Entries in both main and sharedFrom are deleted, and the walk ends as soon as either
        // side runs out. Example: main [a, b, c] and sharedFrom [b, d] delete only b.
        if (sharedFrom != null && sharedFrom.size() > 0) {
            // entries of the main list that are also in sharedFrom get deleted
            sortEntities(sharedFrom);

            Iterator<T> entityIteratorOne = main.iterator();
            Iterator<T> entityIteratorTwo = sharedFrom.iterator();

            boolean loadEntityOne = true;
            boolean loadEntityTwo = true;
            PropertyBag entityOne = null;
            PropertyBag entityTwo = null;

            while (true) {
                checkOpen();
                if (loadEntityOne && loadEntityTwo) {
                    if (!entityIteratorOne.hasNext() || !entityIteratorTwo.hasNext()) {
                        break;
                    }
                    entityOne = entityIteratorOne.next();
                    entityTwo = entityIteratorTwo.next();
                } else if (loadEntityOne) {
                    if (!entityIteratorOne.hasNext()) {
                        break;
                    }
                    entityOne = entityIteratorOne.next();
                } else if (loadEntityTwo) {
                    if (!entityIteratorTwo.hasNext()) {
                        break;
                    }
                    entityTwo = entityIteratorTwo.next();
                }

                int diff = compareEntities(entityOne, entityTwo);

                if (diff == 0) {
                    deletes.add(entityOne);
                    // A delete here also makes the second pass diff matched pairs with
                    // haveMisMatches true.
                    haveMisMatches = true;
                    loadEntityOne = true;
                    loadEntityTwo = true;
                } else if (diff < 0) {
                    loadEntityOne = true;
                    loadEntityTwo = false;
                } else if (diff > 0) {
                    loadEntityOne = false;
                    loadEntityTwo = true;
                }
            }
        }

        if (sharedTo != null) {
            sortEntities(sharedTo);

            // hasDuplicates also strips null and duplicate keys from sharedTo in place before the
            // walk.
            if (hasDuplicates(sharedTo) == true) {
                Logger2.warning(TAG,
                        "Duplicates found in the reconcilation!");
            }

            Iterator<T> entityIteratorOne = main.iterator();
            Iterator<T> entityIteratorTwo = sharedTo.iterator();

            boolean loadEntityOne = true;
            boolean loadEntityTwo = true;
            PropertyBag entityOne = null;
            PropertyBag entityTwo = null;
            boolean haveEntityTwoItem = false;
            // Same rule as matchPenalizer in reconcileLists: after 4 updated matches with no
            // mismatch, haveMisMatches turns true.
            int delta = 0;
            boolean physicalAlterations = false;

            while (true) {
                checkOpen();

                boolean loaded = false;
                if (loadEntityOne && loadEntityTwo) {
                    if (entityIteratorOne.hasNext() && entityIteratorTwo.hasNext()) {
                        entityOne = entityIteratorOne.next();
                        entityTwo = entityIteratorTwo.next();
                        haveEntityTwoItem = true;
                        loaded = true;
                    }
                } else if (loadEntityOne) {
                    if (entityIteratorOne.hasNext()) {
                        entityOne = entityIteratorOne.next();
                        loaded = true;
                    }
                } else if (!loadEntityTwo) {
                    loaded = true;
                } else if (entityIteratorTwo.hasNext()) {
                    entityTwo = entityIteratorTwo.next();
                    haveEntityTwoItem = true;
                    loaded = true;
                }

                // Unlike reconcileLists, stored entries left over when sharedTo runs out are not
                // deleted; only the pending and remaining incoming entries are inserted.
                if (!loaded) {
                    // one of the lists is exhausted
                    if (haveEntityTwoItem) {
                        mergeEntityFields(null, entityTwo, againstMain);
                        mergeParticipantDates(null, entityTwo, shareEventShared);
                        inserts.add(entityTwo);
                    }

                    if (!entityIteratorOne.hasNext()
                            && entityIteratorTwo.hasNext()) {
                        while (entityIteratorTwo.hasNext()) {
                            PropertyBag entity = entityIteratorTwo.next();
                            mergeEntityFields(null, entity, againstMain);
                            mergeParticipantDates(null, entity, shareEventShared);
                            inserts.add(entity);
                        }
                    } else if (entityIteratorOne.hasNext()
                            && entityIteratorTwo.hasNext()) {
                        Logger2.warning(TAG,
                                "MediaLibrary reconcileDeviceWithIdentifier accessing unrechable code");
                    }
                    return physicalAlterations;
                }

                int diff = compareEntities(entityOne, entityTwo);

                if (diff == 0) {
                    // Item is in both lists, update only if something differs
                    long flags = 0;
                    if (haveMisMatches == false && delta >= 4) {
                        haveMisMatches = true;
                    }

                    // When this is false, flags stay 0 and a matched pair is updated only when
                    // mergeParticipantDates reports a date change.
                    if (sharedToAlterationsExist == true) {
                        flags = entityOne.diff(entityTwo, haveMisMatches);
                    }

                    entityTwo.setChangeFlags(flags);

                    if (flags != 0) {
                        // move the DB ID
                        entityTwo.setRevision(entityOne.getRevision());

                        mergeEntityFields(entityOne, entityTwo,
                                againstMain);

                        mergeParticipantDates(entityOne, entityTwo,
                                shareEventShared);

                        updates.add(entityTwo);

                        if (haveMisMatches == false) {
                            delta++;
                        }
                    } else if (mergeParticipantDates(entityOne, entityTwo,
                            shareEventShared)) {
                        // Example: only the participant dates differ. The incoming participant
                        // takes the stored revision and is queued for update with change flags 0.
                        entityTwo.setRevision(entityOne.getRevision());
                        updates.add(entityTwo);
                    } else if (entityOne.canEqual(entityTwo) == false) {
                        entityTwo.setRevision(entityOne.getRevision());
                        physicalAlterations = true;
                    }

                    // move both lists
                    loadEntityOne = true;
                    loadEntityTwo = true;
                    haveEntityTwoItem = false;
                } else if (diff < 0) {
                    // A stored entry with no incoming match is skipped, not deleted.
                    loadEntityOne = true;
                    loadEntityTwo = false;
                } else if (diff > 0) {
                    // Item is not in left list, but in right list: create it
                    mergeEntityFields(null, entityTwo, againstMain);

                    mergeParticipantDates(null, entityTwo,
                            shareEventShared);

                    inserts.add(entityTwo);

                    loadEntityOne = false;
                    loadEntityTwo = true;
                    haveEntityTwoItem = false;
                    haveMisMatches = true;
                }
            }
        }

        return false;
    }

    /**
     * Merges the last shared dates of two participants.
     *
     * @return whether the stored date of the first participant differs from the merged one
     */
    private boolean mergeParticipantDates(PropertyBag first,
                                          PropertyBag second, Date elmPreserveDate) {
        // Takes the latest of elmPreserveDate, first's shared-to date and second's, in
        // milliseconds, and reports whether first's date differs from it. second's date is reset
        // to its own value, so a missing date becomes the epoch. Calls with a null first, as on
        // the insert paths, fail the instanceof test and return false without changes. Example:
        // preserve 5000, first 3000 and second 4000 give 5000, which differs from 3000, so the
        // result is true; second stays 4000.
        boolean haveDateChange = false;

        if (first instanceof MediaShareParticipant && second instanceof MediaShareParticipant) {
            long secondValue = 0;
            long firstValue = 0;
            long libDate = 0;

            MediaShareParticipant secondMSP = (MediaShareParticipant) second;
            MediaShareParticipant firstMSP = (MediaShareParticipant) first;

            if (elmPreserveDate != null) {
                libDate = elmPreserveDate.getTime();
            }

            if (firstMSP != null) {
                if (firstMSP.getLastSharedToDate() != null) {
                    secondValue = firstMSP.getLastSharedToDate().getTime();
                }
            }

            if (secondMSP.getLastSharedToDate() != null) {
                firstValue = secondMSP.getLastSharedToDate().getTime();
            }

            libDate = Math.max(libDate, secondValue);
            libDate = Math.max(libDate, firstValue);

            secondMSP.setLastSharedToDate(new Date(firstValue));

            if (secondValue != libDate) {
                haveDateChange = true;
            }
        }

        return haveDateChange;
    }

    /**
     * Updates an entity with a non-zero revision and returns the database's row count; revision 0
     * is logged and skipped. ensureDateAdded gets false, so an update never stamps an insertion
     * date.
     */
    private int updateEntity(PropertyBag entity) {
        boolean isChanged = false;
        int changeRowCount = 0;
        if (entity != null) {
            if (entity.getRevision() != 0) {
                isChanged = true;
            }

            if (isChanged == true) {
                ensureDateAdded(entity, false);
                changeRowCount += getDatabase().update(entity);
            } else {
                Logger2.warning(
                        TAG,
                        "MediaLibrary updateMediaItems trying to update item "
                                + "that has not ID, not saving: " + entity);
            }
        }
        return changeRowCount;
    }

    /**
     * Closes and discards the shared library. getInstance runs first, so when no instance exists
     * one is created and closed at once. Errors during close are only logged. instance is set to
     * null either way, so the next getInstance returns a new library that still needs open.
     */
    public synchronized static void closeInstance() {
        try {
            Closeable library = MediaLibrary.getInstance();
            library.close();
        } catch (IOException e) {
            Logger2.error(TAG, "IO exception during the closing");
        } catch (Exception e) {
            Logger2.warning(TAG, "Exception during closing ", e);
        }

        instance = null;
    }

    /**
     * Fills the share participants and group names of a saved item (revision above 0) as the query
     * limits and the item's own flags allow. Shared-from participants load when limit 8 is
     * positive and item flag bit 2 is set, and shared-to participants when limit 4 is positive and
     * bit 4 is set. Group names load when limit 16 is positive. Each participant list is cleared
     * first and set only when rows came back, so no rows leave it empty.
     */
    private void fillItemRelations(MediaItem item, LibraryQuery query) {
        checkOpen();

        int flags = item.getFlags();
        long id = item.getRevision();

        boolean loadSharedTo = false;
        boolean loadSharedFrom = false;

        if (query.getQueryLimit(4) > 0) {
            loadSharedTo = true;
        }
        if (query.getQueryLimit(8) > 0) {
            loadSharedFrom = true;
        }

        if (id > 0) {
            List<PropertyBag> participants = null;

            if (loadSharedFrom == true && (flags & 2) == 2) {
                participants = getDatabase().getParticipantsSharedFromEvent(
                        id, query);

                int count = participants.size();
                List<MediaShareParticipant> relations;

                MediaShareParticipant fromShare;
                item.getSharedFromParticipants().clear();
                if (count > 0) {
                    relations = new ArrayList<MediaShareParticipant>(count);

                    for (PropertyBag thisPropertyBag : participants) {
                        checkOpen();
                        if (thisPropertyBag instanceof MediaShareParticipant) {
                            fromShare = (MediaShareParticipant) thisPropertyBag;
                            relations.add(fromShare);
                        }
                    }

                    item.setSharedFromParticipants(relations);
                }
            }

            if (loadSharedTo == true && (flags & 4) == 4) {
                participants = getDatabase().getParticipantsSharedToEvent(id,
                        query);
                int count = participants.size();
                List<MediaShareParticipant> sharedList;

                MediaShareParticipant toShare;
                item.getSharedToParticipants().clear();
                if (count > 0) {
                    sharedList = new ArrayList<MediaShareParticipant>(count);

                    for (PropertyBag thisPropertyBag : participants) {
                        checkOpen();
                        if (thisPropertyBag instanceof MediaShareParticipant) {
                            toShare = (MediaShareParticipant) thisPropertyBag;
                            sharedList.add(toShare);
                        }
                    }

                    item.setSharedToParticipants(sharedList);
                }
            }

            if (query.getQueryLimit(16) > 0) {
                fillItemGroupNames(item, query);
            }
        }
    }

    /**
     * Deletes a stored entity by its revision and returns the rows removed. A null entity or
     * revision 0 removes nothing and logs nothing.
     */
    private int deleteEntity(PropertyBag entity) {
        int changeRowCount = 0;
        if (entity != null) {
            if (entity.getRevision() != 0) {
                changeRowCount += getDatabase().delete(entity);
            }
        }
        return changeRowCount;
    }

    /**
     * Updates each entity in turn and sums the rows; downloadable media items are logged and
     * skipped.
     */
    final <T extends PropertyBag> int updateEntities(List<T> entities) {
        int changeRowCount = 0;

        for (PropertyBag entity : entities) {
            if (entity instanceof MediaItem
                    && ((MediaItem) entity).isDownloadable()) {
                Logger2.warning(TAG,
                        "Do not support updating virtual media items, skipping the item!");
            } else {
                changeRowCount += updateEntity(entity);
            }
        }
        return changeRowCount;
    }

    /**
     * Inserts with FLAG_NEW, so every entity must have revision 0 and any declined insert throws.
     */
    private <T extends PropertyBag> int insertNew(List<T> items) {
        return insertEntities(items, FLAG_NEW);
    }

    /**
     * Deletes each entity with a positive revision and refreshes the item counts of the groups the
     * input touches. The group ids are collected from the whole input before any delete, and all
     * of them are refreshed after each delete call, so n deletions cost n refresh passes. Entities
     * with revision 0 or less are logged and skipped.
     */
    private <T extends PropertyBag> int deleteEntityList(List<T> toDelete) {
        int changeRowCount = 0;
        List<String> dids = new ArrayList<String>(collectGroupIds(toDelete));

        if (toDelete != null && toDelete.size() > 0) {
            for (PropertyBag item : toDelete) {
                if (item != null) {
                    long id = item.getRevision();

                    if (id > 0) {
                        changeRowCount += getDatabase().delete(item);
                        refreshGroupCounts(dids);
                    } else {
                        Logger2.warning(TAG,
                                "MediaLibrary deleteMediaEntities skipping "
                                        + "deletion since ID is not specified, not deleting: "
                                        + item);
                    }
                }
            }
        }

        return changeRowCount;
    }

    /**
     * Throws IllegalStateException when the library is closed. Public methods catch that exception
     * to turn a closed library into a logged no-op.
     */
    final void checkOpen() {
        if (!isOpen) {
            throw new IllegalStateException(
                    "CDatabase is not opened, aborting existing operations and not permitting new ones");
        }
    }

    /**
     * Collects the groups an entity list affects: an item adds its group name list and a group
     * adds its parent group id. Duplicates collapse in the set, and a null or empty list gives an
     * empty set.
     */
    private <T extends PropertyBag> Set<String> collectGroupIds(
            List<T> items) {
        Set<String> uniques = new HashSet<String>();
        if (items != null && items.size() != 0) {
            for (PropertyBag t : items) {
                if (t != null) {
                    if (t instanceof MediaItem) {
                        MediaItem item = (MediaItem) t;
                        if (item.getGroupNameList() != null
                                && item.getGroupNameList().size() > 0) {
                            uniques.addAll(item.getGroupNameList());
                        }
                    } else if (t instanceof MediaItemGroup) {
                        MediaItemGroup item = (MediaItemGroup) t;
                        if (item.getParentGroupId() != null) {
                            uniques.add(item.getParentGroupId());
                        }
                    }
                }
            }
        } else {
            uniques = new HashSet<String>();
        }

        return uniques;
    }

    /**
     * Makes the same test as checkOpen but returns a flag instead of throwing, and logs at debug
     * level when closed.
     */
    private boolean isClosed() {
        boolean retValue = false;
        if (!isOpen) {
            retValue = true;
        }

        if (retValue) {
            Logger2.debug(
                    TAG,
                    "CDatabase is not opened, aborting existing operations and not permitting new ones.");
        }
        return retValue;
    }

    /**
     * Records the time of the latest write; getLastModified returns it until the next write.
     */
    final void markChanged() {
        lastChange = new Date();
    }

    /**
     * Resets each entity's revision to 0 and detaches media items from their virtual item,
     * removing them from it. The reconcile methods call it on their delete list after the
     * transaction ends.
     */
    private <T extends PropertyBag> void clearVirtualLinks(List<T> entities) {
        if (entities != null && entities.size() > 0) {
            for (PropertyBag item : entities) {
                if (item != null) {
                    item.setRevision(0);
                    if (item instanceof MediaItem) {
                        MediaItem mediaItem = (MediaItem) item;
                        VirtualMediaItem vmItem = mediaItem
                                .getVirtualMediaItem();

                        if (vmItem != null) {
                            vmItem.removeItem(mediaItem);

                            mediaItem.setVirtualMediaItem((VirtualMediaItem) null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues a SyncTask on the library executor and waits on the task's monitor while its
     * isFinished returns true. An interrupt restores the thread's interrupt flag and ends the call
     * with RuntimeException before the reconcile's transaction starts. A closed library skips the
     * wait.
     */
    private void waitForReconciliationSlot() {
        if (!isClosed()) {
            SyncTask waiter = new SyncTask();
            executor.execute(waiter);
            synchronized (waiter) {
                while (waiter.isFinished()) {
                    try {
                        waiter.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            }

            Logger2.debug(TAG,
                    "waitForReconciliationSchedulingSpot: "
                            + "Exiting the wait for synchronization");
        }
    }

    /**
     * Strips entries from a sorted list in place and reports whether any were duplicates or lacked
     * a key. Walking backwards, null entries are removed without counting, and entries with a null
     * key are removed. An entry whose key equals that of the entry just after it is also removed,
     * so the last occurrence of a key survives. Example: keys [a, b, b, c] become [a, b, c] and
     * the call returns true; [a, b] returns false.
     */
    @SuppressWarnings("unchecked")
    private <T extends PropertyBag> boolean hasDuplicates(List<T> updates) {
        boolean retvalue = true;
        List<T> outlier = new ArrayList<T>();

        if (updates != null) {
            // Iterating from the end lets iterator.remove drop entries without skipping any.
            ListIterator<T> iterator = updates.listIterator(updates.size());
            String id = null;
            boolean sentinelPosMoved = false;
            while (iterator.hasPrevious()) {
                PropertyBag value = iterator.previous();
                checkOpen();

                if (value == null) {
                    iterator.remove();
                } else {
                    if (sentinelPosMoved == true) {
                        String tid = getIdentifier((T) value);
                        if (tid == null) {
                            outlier.add((T) value);

                            iterator.remove();
                            Logger2.warning(TAG,
                                    "The id by which the reconciliation is happening "
                                            + "is not specified..." + id + "for item "
                                            + value.toString());
                        } else if (tid.equals(id)) {
                            outlier.add((T) value);

                            iterator.remove();
                            Logger2.warning(
                                    TAG,
                                    "Duplicates found in the reconcilation "
                                            + "in the input for reconciliation..."
                                            + "for id" + id + "for item "
                                            + value.toString());
                        }
                        id = tid;
                    } else {
                        id = getIdentifier((T) value);
                        sentinelPosMoved = true;

                        if (id == null) {
                            outlier.add((T) value);

                            iterator.remove();
                            Logger2.warning(TAG,
                                    "The id by which the reconciliation is "
                                            + "happening is not specified..." + id
                                            + "for item " + value.toString());

                            sentinelPosMoved = false;
                        }
                    }
                }
            }
        }

        if (outlier.size() <= 0) {
            retvalue = false;
        }

        return retvalue;
    }

    /**
     * Reduces a participant list to one entry per shared id. Walking from the end, the first
     * participant seen for an id is kept unless an earlier one in the list has a different status
     * of 2, status 4 against 3 or 1, or more properties. Entries without a shared id are dropped.
     * The result comes out in HashMap order, and reconcileListsWithDate sorts it before use.
     * Example: [p with status 2, q with status 1] sharing an id keeps p.
     */
    private List<MediaShareParticipant> dedupeParticipants(List<MediaShareParticipant> list) {
        HashMap<String, MediaShareParticipant> uniques = new HashMap<>();
        ListIterator<MediaShareParticipant> iterator = list.listIterator(list.size());

        MediaShareParticipant current;
        String key;

        while (iterator.hasPrevious()) {
            current = iterator.previous();
            key = current.getSharedId();
            if (key != null) {
                MediaShareParticipant old = uniques.get(key);

                if (old == null) {
                    uniques.put(key, current);
                } else {
                    MediaShareParticipant candidate = null;
                    int status = current.getStatus();
                    int oldstatus = old.getStatus();
                    if (oldstatus != status) {
                        switch (status) {
                            case 2:
                                candidate = current;
                                break;
                            case 4:
                                if (oldstatus == 3 || oldstatus == 1) {
                                    candidate = current;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (candidate == null && current.getProperties().size() > old.getProperties().size()) {
                        candidate = current;
                    }
                    if (candidate != null) {
                        uniques.put(key, candidate);
                    }
                }
            }
        }
        List<MediaShareParticipant> expect = new ArrayList<>();
        for (MediaShareParticipant participant : uniques.values()) {
            expect.add(participant);
        }
        return expect;
    }

    /**
     * Sorts in place with an ItemComparator bound to this library; a null list is ignored.
     */
    private <T extends PropertyBag> void sortEntities(List<T> updates) {
        if (updates != null) {
            Collections.sort(updates, new ItemComparator(this));
        }
    }

    /**
     * Recomputes the item count of each named group as its subgroup count plus its item count and
     * writes it with saveEntity. Ids are deduplicated first, and a null id is logged and skipped.
     * Example: a group with 2 subgroups and 5 items gets 7.
     */
    private void refreshGroupCounts(List<String> groupIds) {
        if (groupIds != null && groupIds.size() > 0) {
            List<String> ids = new ArrayList<String>(new HashSet<String>(
                    groupIds));

            for (String groupId : ids) {
                if (groupId == null) {
                    Logger2.error(
                            TAG,
                            "At least id or PID "
                                    + "needs to be specified for the fillGroupCount to work correctly.");
                } else {
                    int count = 0;

                    // count the subgroups of the group
                    LibraryQuery subgroupQuery = new LibraryQuery(1);
                    // Counts group rows only, without loading their items or subgroups.
                    subgroupQuery.setQueryLimit(32, 0);
                    subgroupQuery.setQueryLimit(16, 0);
                    subgroupQuery.addCondition(new MediaFilter(groupId,
                            MediaItemGroup.parentGroupIdKey, 0));
                    count += countEntities(subgroupQuery);

                    // count the items of the group
                    List<String> ids2 = new ArrayList<String>(1);
                    ids2.add(groupId);

                    // Counts the group's items with a query built from the group id alone.
                    LibraryQuery itemQuery = LibraryQuery.forMetaValues(ids2,
                            null, null);
                    itemQuery.setQueryLimit(32, 0);
                    itemQuery.setQueryLimit(16, 0);
                    count += countEntities(itemQuery);

                    // A fresh group carrying only the count property is passed to updateWhere for
                    // the rows whose persistent id matches.
                    MediaItemGroup mig = new MediaItemGroup();

                    mig.setProperty(Integer.valueOf(count),
                            MediaItemGroup.itemCountKey);

                    LibraryQuery queryGroup = new LibraryQuery(1);
                    queryGroup.addCondition(new MediaFilter(groupId,
                            MediaItemGroup.persistentId, 0));
                    saveEntity(queryGroup, mig);
                }
            }
        }
    }

    /**
     * Inserts new entities inside a nested transaction and returns the rows written, or -1 when
     * the library is closed. Any entity that already has a revision makes the insert throw, and
     * the error comes out wrapped in RuntimeException. Change listeners are told only after the
     * transaction ends and only when rows were written.
     */
    public <T extends PropertyBag> int saveEntities(List<T> items) {
        DbTransaction transaction = null;
        int changeRowCount = 0;

        try {
            transaction = getDatabase();
            // markTransactionSuccessful runs only after every step succeeded; endNestedTransaction
            // runs in finally either way.
            transaction.beginNestedTransaction();
            checkOpen();
            changeRowCount = insertNew(items);

            transaction.markTransactionSuccessful();
        } catch (IllegalStateException es) {
            changeRowCount = -1;
            Logger2.warning(TAG, "Ignoring operation since the DB is not opened.");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (transaction != null) {
                transaction.endNestedTransaction();
            }
        }

        if (changeRowCount > 0) {
            markChanged();

            MediaLibraryChangeEvent.notifyChanged(items, this);
        }

        return changeRowCount;
    }

    /**
     * Replaces the item's group id set and group name list with the groups the database links it
     * to; a revision of 0 leaves both untouched. Both collections are cleared even when no group
     * is found.
     */
    public void fillItemGroupNames(MediaItem item, LibraryQuery query) {
        long id = item.getRevision();

        if (id != 0) {
            List<PropertyBag> groups = getDatabase()
                    .getGroupsContainingItem(id, query);

            int count = groups.size();
            Set<String> groupIdSet = item.getGroupIdSet();
            List<String> groupNames = item.getGroupNameList();
            groupIdSet.clear();
            groupNames.clear();
            if (count > 0) {
                for (PropertyBag thisPropertyBag : groups) {
                    if (thisPropertyBag instanceof MediaItemGroup) {
                        MediaItemGroup mig = (MediaItemGroup) thisPropertyBag;

                        groupIdSet.add(mig.getGroupId());
                        groupNames.add(mig.getPersistentId());
                    }
                }
            }
        }
    }

    /**
     * Makes one group of a device match rootGroup and, when mediaItems is not null, makes the
     * group's stored items match mediaItems. The group row is reconciled and written first. Then
     * the stored items are reconciled, the group's row id is resolved, item changes are written
     * with that id, links are rebuilt and group counts refreshed, all in one nested transaction. A
     * null rootGroup does nothing. When rows changed, listeners are told after the transaction,
     * and then deleted entities are detached from virtual items.
     */
    public void reconcileSingleGroup(String deviceID, Collection<MediaItem> mediaItems,
                                     MediaItemGroup rootGroup) {
        List<PropertyBag> insertItems = new ArrayList<PropertyBag>();
        List<PropertyBag> deleteItems = new ArrayList<PropertyBag>();
        List<PropertyBag> updateItems = new ArrayList<PropertyBag>();
        List<PropertyBag> groupList = new ArrayList<PropertyBag>(1);
        List<MediaItem> sortList = new ArrayList<MediaItem>();

        // The device type serves as the reconcile flags for every merge below.
        int flags = getDeviceType(deviceID);

        DbTransaction transaction = null;

        if (rootGroup != null) {
            int changeRowCount = 0;
            try {
                waitForReconciliationSlot();
                transaction = getDatabase();

                transaction.beginNestedTransaction();
                checkOpen();

                List<PropertyBag> insertGroups = new ArrayList<PropertyBag>();
                List<PropertyBag> deleteGroups = new ArrayList<PropertyBag>();
                List<PropertyBag> updateGroups = new ArrayList<PropertyBag>();

                // Loads the stored copy of the root group for this device only, without its items
                // or subgroups.
                LibraryQuery query = new LibraryQuery(1);
                query.addCondition(new MediaFilter(deviceID,
                        MediaItemGroup.deviceIdKey, 0));

                String tempPID = rootGroup.getPersistentId();
                query.addCondition(new MediaFilter(tempPID,
                        MediaItemGroup.persistentId, 0));

                MediaSort sort = new MediaSort(MediaItem.persistentId, true);
                query.setDefaultSortDescriptor(sort);
                query.setQueryLimit(32, 0);
                query.setQueryLimit(16, 0);

                List<PropertyBag> backingListGroups = queryEntities(query);

                groupList.add(rootGroup);

                boolean groupChanged = reconcileLists(backingListGroups,
                        groupList, flags, null, insertGroups, deleteGroups,
                        updateGroups);

                // Group writes run before the item pass, so a newly inserted group has its
                // revision when groupId is resolved below.
                int groupChangeCount = deleteEntityList(deleteGroups) + updateEntities(updateGroups);
                // An inserted group must carry revision 0 or the insert throws. FLAG_SKIP_CHILDREN
                // keeps the group's own item list from being written here.
                groupChangeCount = insertEntities(insertGroups, FLAG_NEW | FLAG_SKIP_CHILDREN) + groupChangeCount;

                long groupId = 0;
                if (mediaItems != null) {
                    sortList = new ArrayList<MediaItem>(mediaItems);

                    List<String> PIDs = new ArrayList<String>(1);
                    PIDs.add(rootGroup.getPersistentId());

                    List<String> deviceIDs = new ArrayList<String>(1);
                    deviceIDs.add(deviceID);

                    // Loads the items stored for this group's persistent id on this device. A true
                    // result from either reconcile forces the link rebuild below.
                    groupChanged = reconcileLists(
                            queryEntities(LibraryQuery.forMetaValues(PIDs, deviceIDs, sort)),
                            sortList, flags, null, insertItems, deleteItems,
                            updateItems) | groupChanged;

                    // take the group ID from whichever list holds the single group
                    if (groupId == 0 && backingListGroups != null && backingListGroups.size() == 1) {
                        // Example: a group stored earlier has its row id in backingListGroups. A
                        // new group is not there, so its id comes from insertGroups, whose insert
                        // set the revision.
                        groupId = backingListGroups.get(0).getRevision();
                    }
                    if (groupId == 0 && deleteGroups != null && deleteGroups.size() == 1) {
                        groupId = deleteGroups.get(0).getRevision();
                    }
                    if (groupId == 0 && updateGroups != null && updateGroups.size() == 1) {
                        groupId = updateGroups.get(0).getRevision();
                    }
                    if (groupId == 0 && insertGroups != null && insertGroups.size() == 1) {
                        groupId = insertGroups.get(0).getRevision();
                    }
                    // When mediaItems is given and no group id can be resolved, the whole call is
                    // aborted with RuntimeException.
                    if (groupId == 0) {
                        Logger2.error(TAG,
                                "MediaLibrary reconcileSingleGroup could not figure a group ID for which we are reconciling. Reconcilation aborted.");
                        throw new RuntimeException(
                                "MediaLibrary reconcileSingleGroup could not figure a group ID for which we are reconciling. Reconcilation aborted.");
                    }
                }

                // Deleting with groupId only unlinks an item from this group and removes its row
                // when no other group holds it. Inserting with FLAG_SKIP_CHILDREN does a plain
                // insert of each item.
                changeRowCount = deleteEntities(deleteItems, groupId) + groupChangeCount
                        + updateEntities(updateItems)
                        + insertEntities(insertItems, FLAG_SKIP_CHILDREN);

                List<String> groupIds = new ArrayList<String>(1);
                // Rebuilds the share and group links of the incoming items only when something
                // changed; the collected group ids feed the count refresh.
                if ((changeRowCount > 0 || groupChanged) && mediaItems != null) {
                    changeRowCount += unlinkItemsFromGroups(deviceID,
                            sortList, updateItems, groupId, groupIds);
                }

                // Group changes join the item lists only here, so listeners see them only when
                // items changed or were deleted.
                if (changeRowCount > 0 || deleteItems.size() > 0) {
                    for (PropertyBag value : insertGroups) {
                        insertItems.add(value);
                    }

                    for (PropertyBag value : deleteGroups) {
                        deleteItems.add(value);
                    }

                    for (PropertyBag value : updateGroups) {
                        updateItems.add(value);
                    }
                }
                refreshGroupCounts(groupIds);

                transaction.markTransactionSuccessful();
            } catch (IllegalStateException es) {
                // A closed library makes the call a logged no-op with no notification.
                changeRowCount = -1;
                Logger2.warning(TAG,
                        "Ignoring operation since the DB is not opened.");
            } catch (Exception ex) {
                Logger2.warning(
                        TAG,
                        "ML:reconcileSingleGroup exception",
                        ex);
                throw new RuntimeException(ex);
            } finally {
                if (transaction != null) {
                    transaction.endNestedTransaction();
                }
            }

            if (changeRowCount > 0) {
                markChanged();
                MediaLibraryChangeEvent.notifyChanged(insertItems,
                        deleteItems, updateItems, this);
                // Deleted entities are reset after the listeners have received them.
                clearVirtualLinks(deleteItems);

                Logger2.debug(
                        TAG,
                        "reconcileSingleGroup changeRowCount = "
                                + changeRowCount);
            } else {
                Logger2.verbose(TAG, "Nothing changed in the reconcileSingleGroup!");
            }
        }
    }

    /**
     * Same as reconcileDeviceItems with no tracked keys, so matched entities get a full diff.
     */
    public void reconcileGroups(String deviceID, Collection<MediaItem> changeList,
                                Collection<MediaItemGroup> groups) {

        reconcileDeviceItems(deviceID, changeList, groups, null);
    }

    /**
     * Makes a device's stored items and groups match the incoming collections, each side only when
     * its collection is not null. Items and groups are reconciled into shared insert, delete and
     * update lists, and undated groups get item dates. All writes run in one nested transaction.
     * Matched items then have their share and group links rebuilt, and the counts of affected
     * groups are refreshed. diffScan limits the diff to its keys and enables mergeItemFields.
     */
    public void reconcileDeviceItems(String deviceID,
                                     Collection<MediaItem> changeList, Collection<MediaItemGroup> sourceListGroups,
                                     HashSet<PropertyKey> diffScan) {
        int flags = getDeviceType(deviceID);

        List<PropertyBag> insertItems = new ArrayList<PropertyBag>();
        List<PropertyBag> deleteItems = new ArrayList<PropertyBag>();
        List<PropertyBag> updateItems = new ArrayList<PropertyBag>();

        boolean itemChange = false;
        List<String> affectedGroupIds = new ArrayList<String>();

        int changeRowCount = 0;
        DbTransaction transaction = null;

        try {
            waitForReconciliationSlot();
            transaction = getDatabase();

            transaction.beginNestedTransaction();
            checkOpen();

            List<MediaItem> changeListItems;
            // A null changeList leaves stored items untouched; an empty one deletes all of them.
            if (changeList != null) {
                LibraryQuery query = new LibraryQuery(0);

                query.addCondition(new MediaFilter(deviceID,
                        MediaItem.deviceIdKey, 0));

                // reconcileLists sorts both sides again by compareEntities, so this sort only
                // orders the query result.
                query.setDefaultSortDescriptor(new MediaSort(MediaItem.persistentId, true));

                List<MediaItem> backingListItems = queryEntities(query);

                changeListItems = new ArrayList<MediaItem>(changeList);

                itemChange = reconcileLists(backingListItems, changeListItems,
                        flags, diffScan, insertItems, deleteItems, updateItems);
            } else {
                changeListItems = null;
            }

            List<MediaItemGroup> tempGroups;
            List<MediaItemGroup> backingListGroups;
            if (sourceListGroups != null) {
                LibraryQuery query = new LibraryQuery(1);
                query.addCondition(new MediaFilter(deviceID,
                        MediaItem.deviceIdKey, 0));

                query.setDefaultSortDescriptor(new MediaSort(MediaItem.persistentId, true));
                query.setQueryLimit(32, 0);
                query.setQueryLimit(16, 0);

                backingListGroups = queryEntities(query);

                tempGroups = new ArrayList<MediaItemGroup>(sourceListGroups);
                // Groups go into the same lists as items, so the writes below handle both.
                itemChange |= reconcileLists(backingListGroups, tempGroups,
                        flags, diffScan, insertItems, deleteItems, updateItems);

                // collect the parent groups of the inserted groups
                for (PropertyBag item : insertItems) {
                    // The parents of new groups need their counts refreshed.
                    if (item instanceof MediaItemGroup) {
                        MediaItemGroup group = (MediaItemGroup) item;

                        String id = group.getParentGroupId();
                        if (id != null) {
                            affectedGroupIds.add(id);
                        }
                    }
                }
            } else {
                tempGroups = null;
                backingListGroups = null;
            }

            // shared_from true skips the stored-group date pass, so only incoming item dates are
            // used.
            propagateGroupDates(tempGroups, backingListGroups, changeListItems,
                    insertItems, deleteItems, updateItems, true);

            // Writes run as delete, update, insert. Inserts require revision 0 and do not write a
            // group's own item list.
            changeRowCount = deleteEntityList(deleteItems) + updateEntities(updateItems)
                    + insertEntities(insertItems, FLAG_NEW | FLAG_SKIP_CHILDREN);

            // Only the incoming items' links are rebuilt, and the groups they touch join
            // affectedGroupIds.
            if (((itemChange) || (changeRowCount > 0)) && changeList != null) {
                changeRowCount += unlinkItems(deviceID, changeListItems,
                        updateItems, affectedGroupIds);
            }

            refreshGroupCounts(affectedGroupIds);

            transaction.markTransactionSuccessful();
        } catch (IllegalStateException es) {
            changeRowCount = -1;
            Logger2.warning(TAG, "Ignoring operation since the DB is not opened.");
        } catch (Exception ex) {
            Logger2.warning(
                    TAG,
                    "ML:reconcileDeviceWithIdentifier exception",
                    ex);
            throw new RuntimeException(ex);
        } finally {
            if (transaction != null) {
                transaction.endNestedTransaction();
            }
        }

        if (changeRowCount > 0) {
            // Here deleted entities are reset before listeners are told, unlike in
            // reconcileSingleGroup.
            clearVirtualLinks(deleteItems);
            markChanged();
            MediaLibraryChangeEvent.notifyChanged(insertItems,
                    deleteItems, updateItems, this);

            Logger2.debug(
                    TAG,
                    "reconcileDeviceWithIdentifier changeRowCount = "
                            + changeRowCount);
        } else {
            Logger2.verbose(TAG,
                    "Nothing changed in the reconcileDeviceWithIdentifier!");
        }
    }

    /**
     * Reconciles all stored share participants against two lists. Stored participants whose shared
     * id appears in changeList are deleted, and the deduplicated incomingList is inserted or
     * updated, with shareTime included in the date comparison. The stored query has no device
     * filter; deviceID only selects the device type. Writes and notification follow the same
     * pattern as reconcileDeviceItems.
     */
    public void reconcileShareParticipants(String deviceID, List<MediaShareParticipant> incomingList,
                                           List<MediaShareParticipant> changeList, Date shareTime) {
        int flags = getDeviceType(deviceID);

        List<PropertyBag> insertItems = new ArrayList<PropertyBag>();
        List<PropertyBag> deleteItems = new ArrayList<PropertyBag>();
        List<PropertyBag> updateItems = new ArrayList<PropertyBag>();

        int changeRowCount = 0;

        DbTransaction transaction = null;

        try {
            waitForReconciliationSlot();
            transaction = getDatabase();

            transaction.beginNestedTransaction();
            checkOpen();

            LibraryQuery queryItem;

            // Loads every stored participant sorted by shared id, without relations since limit 2
            // is 0.
            queryItem = LibraryQuery.forSort(new MediaSort(MediaShareParticipant.sharedIdKey, true));
            queryItem.setQueryLimit(2, 0);

            // Matched participants are always diffed here, because sharedToAlterationsExist is
            // passed as true.
            reconcileListsWithDate(queryEntities(queryItem), changeList,
                    dedupeParticipants(incomingList), flags, shareTime, true,
                    insertItems, deleteItems, updateItems);

            changeRowCount = deleteEntityList(deleteItems) + updateEntities(updateItems)
                    + insertEntities(insertItems, FLAG_NEW | FLAG_SKIP_CHILDREN);

            transaction.markTransactionSuccessful();
        } catch (IllegalStateException es) {
            changeRowCount = -1;
            Logger2.warning(TAG, "Ignoring operation since the DB is not opened.");
        } catch (Exception ex) {
            Logger2.warning(
                    TAG,
                    "ML:reconcileShareParticipants exception",
                    ex);
            throw new RuntimeException(ex);
        } finally {
            if (transaction != null) {
                transaction.endNestedTransaction();
            }
        }

        if (changeRowCount > 0) {
            clearVirtualLinks(deleteItems);
            markChanged();
            MediaLibraryChangeEvent.notifyChanged(insertItems,
                    deleteItems, updateItems, this);

            Logger2.debug(
                    TAG,
                    "reconcileShareParticipants changeRowCount = "
                            + changeRowCount);
        } else {
            Logger2.verbose(TAG,
                    "Nothing changed in the reconcileShareParticipants!");
        }
    }

    /**
     * Calls the checked variant with duplicate checking on. mediaItems becomes its sharedTo list
     * and shared becomes its sharedFrom list.
     */
    public void reconcileItemsAndGroups(String deviceID,
                                        List<MediaItem> mediaItems, List<MediaItem> shared,
                                        List<MediaItemGroup> localGroups,
                                        List<MediaItemGroup> azimuthGroups) {
        reconcileItemsAndGroupsChecked(deviceID, mediaItems, shared,
                localGroups, azimuthGroups, true);
    }

    /**
     * Reconciles a device's items and groups against delete lists and upsert lists. Stored items
     * whose key appears in sharedTo are deleted, and a copy of sharedFrom is inserted or updated.
     * Groups in localGroups are deleted, and a copy of azimuthGroups is inserted or updated;
     * stored entries missing from the upsert lists stay. checkForDups is passed as
     * sharedToAlterationsExist, so false skips field diffs of matched entries. Writes, link
     * rebuilds of sharedFrom items and count refreshes then run as in reconcileDeviceItems.
     */
    public void reconcileItemsAndGroupsChecked(String deviceID,
                                               List<MediaItem> sharedTo, List<MediaItem> sharedFrom,
                                               List<MediaItemGroup> localGroups,
                                               List<MediaItemGroup> azimuthGroups, boolean checkForDups) {
        int flags = getDeviceType(deviceID);

        List<PropertyBag> insertItems = new ArrayList<PropertyBag>();
        List<PropertyBag> deleteItems = new ArrayList<PropertyBag>();
        List<PropertyBag> updateItems = new ArrayList<PropertyBag>();

        List<String> affectedGroupIds = new ArrayList<String>();

        int changeRowCount = 0;

        DbTransaction transaction = null;

        try {
            waitForReconciliationSlot();
            transaction = getDatabase();

            transaction.beginNestedTransaction();
            checkOpen();

            LibraryQuery query = new LibraryQuery(0);
            query.addCondition(new MediaFilter(deviceID,
                    MediaItem.deviceIdKey, 0));
            query.setDefaultSortDescriptor(new MediaSort(MediaItem.persistentId, true));

            boolean itemChange = reconcileListsWithDate(queryEntities(query), sharedTo,
                    sharedFrom != null ? new ArrayList<MediaItem>(sharedFrom) : null,
                    flags, null, checkForDups, insertItems, deleteItems, updateItems);

            LibraryQuery groupQuery = new LibraryQuery(1);
            groupQuery.addCondition(new MediaFilter(deviceID,
                    MediaItem.deviceIdKey, 0));
            groupQuery.setDefaultSortDescriptor(new MediaSort(MediaItem.persistentId, true));
            groupQuery.setQueryLimit(32, 0);
            groupQuery.setQueryLimit(16, 0);

            List<MediaItemGroup> backingListGroups = queryEntities(groupQuery);

            List<MediaItemGroup> changedGroups;
            if (azimuthGroups != null) {
                changedGroups = new ArrayList<MediaItemGroup>(azimuthGroups);
            } else {
                changedGroups = null;
            }

            itemChange |= reconcileListsWithDate(backingListGroups, localGroups,
                    changedGroups, flags, null, checkForDups, insertItems,
                    deleteItems, updateItems);

            // collect the parent groups of the inserted groups
            for (PropertyBag item : insertItems) {
                if ((item instanceof MediaItemGroup)) {
                    MediaItemGroup group = (MediaItemGroup) item;
                    String id = group.getParentGroupId();
                    if (id != null) {
                        affectedGroupIds.add(id);
                    }
                }
            }

            // shared_from false adds the stored-group pass, which may append groups to updateItems
            // before the writes.
            propagateGroupDates(changedGroups, backingListGroups, sharedFrom,
                    insertItems, deleteItems, updateItems, false);

            changeRowCount = deleteEntityList(deleteItems) + updateEntities(updateItems)
                    + insertEntities(insertItems, FLAG_NEW | FLAG_SKIP_CHILDREN);

            // Links are rebuilt only for the sharedFrom items.
            if (((changeRowCount > 0) || (itemChange)) && sharedFrom != null) {
                changeRowCount += unlinkItems(deviceID, sharedFrom, updateItems, affectedGroupIds);
            }

            refreshGroupCounts(affectedGroupIds);

            transaction.markTransactionSuccessful();
        } catch (IllegalStateException es) {
            changeRowCount = -1;
            Logger2.warning(TAG, "Ignoring operation since the DB is not opened.");
        } catch (Exception ex) {
            Logger2.warning(
                    TAG,
                    "ML:reconcileChangesForDeviceWithIdentifier exception",
                    ex);
            throw new RuntimeException(ex);
        } finally {
            if (transaction != null) {
                transaction.endNestedTransaction();
            }
        }

        if (changeRowCount > 0) {
            clearVirtualLinks(deleteItems);
            markChanged();
            MediaLibraryChangeEvent.notifyChanged(insertItems,
                    deleteItems, updateItems, this);

            Logger2.debug(
                    TAG,
                    "reconcileChangesForDeviceWithIdentifier changeRowCount = "
                            + changeRowCount);
        } else {
            Logger2.verbose(TAG,
                    "Nothing changed in the reconcileChangesForDeviceWithIdentifier!");
        }
    }

    /**
     * Queues a BatchWriteTask on the executor. A null callback, or a null or empty list, queues
     * nothing.
     */
    public <T extends PropertyBag> void notifyAsync(List<T> items,
                                                    CompletionCallback2 callback) {
        boolean accept = true;
        if (callback == null) {
            accept = false;
        }

        if (accept && (items == null || items.size() <= 0)) {
            accept = false;
        }

        if (accept) {
            executor.execute(new BatchWriteTask(this, items, callback));
        }
    }

    public <T extends PropertyBag> void notifyEntityAsync(T item,
                                                          CompletionCallback2 callback) {

        if (callback != null) {
            // A null item still yields a one-element list and a queued task.
            List<T> items = new ArrayList<T>(1);
            items.add(item);

            notifyAsync(items, callback);
        }
    }

    /**
     * Deletes the rows the query selects inside a nested transaction. If the library was open at
     * the start, the change time is updated and a removal event with a null list is sent
     * afterward, even when the delete was skipped because the library closed in between.
     * Exceptions other than IllegalStateException propagate without a notification.
     */
    public <T extends PropertyBag> void executeQuery(LibraryQuery query) {
        DbTransaction transaction = null;
        long tm = 0;

        if (verbose) {
            tm = System.currentTimeMillis();
        }

        if (!isClosed()) {
            try {
                transaction = getDatabase();
                transaction.beginNestedTransaction();
                checkOpen();
                transaction.deleteWhere(query);
                transaction.markTransactionSuccessful();
            } catch (IllegalStateException es) {
                Logger2.warning(
                        TAG,
                        "Ignoring operation in executeBlockingQuery since the DB is not opened.",
                        es);
            } finally {
                if (transaction != null) {
                    transaction.endNestedTransaction();
                }
            }
            if (verbose) {
                long difference = System.currentTimeMillis() - tm;

                Logger2.verbose(TAG, "executeBlockingQuery finished in : " + difference + " ms");
            }
            markChanged();
            MediaLibraryChangeEvent.notifyRemoved(null, this);
        }
    }

    /**
     * Queues a QueryTask built from the cache size, query and callback; a null callback queues
     * nothing.
     */
    public <T extends PropertyBag> void queryAsync(LibraryQuery query,
                                                   int cacheSize, QueryCallback<T> callback) {
        if (callback != null) {
            executor.execute(new QueryTask(this, cacheSize, callback, query,
                    query, callback));
        }
    }

    /**
     * Runs updateWhere with the query and item inside a nested transaction. A null item is logged
     * but still passed on, a closed library gives a logged no-op, and no change event is sent.
     */
    public <T extends PropertyBag> void saveEntity(LibraryQuery query, T item) {
        DbTransaction transaction = null;

        if (item == null) {
            Logger2.error(TAG, " No value " +
                    "specified to save in the execute blocking save entity");
        }

        try {
            transaction = getDatabase();
            transaction.beginNestedTransaction();
            checkOpen();
            transaction.updateWhere(query, item);
            transaction.markTransactionSuccessful();
        } catch (IllegalStateException es) {
            Logger2.warning(TAG,
                    "Ignoring operation since the DB is not opened.");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (transaction != null) {
                transaction.endNestedTransaction();
            }
        }
    }

    /**
     * Queues a SaveItemTask only when both a callback and an item are given.
     */
    public <T extends PropertyBag> void saveEntityAsync(LibraryQuery query,
                                                        T item, CompletionCallback2 callback) {
        boolean fire = true;

        if (callback == null) {
            fire = false;
        }

        if (item == null) {
            fire = false;
        }

        if (fire == true) {
            executor.execute(new SaveItemTask(this, query, item, callback));
        }
    }

    /*
     * fires queryAsync with a cache value of 1
     */
    public <T extends PropertyBag> void queryCallbackAsync(LibraryQuery query,
                                                           QueryCallback<T> callback) {
        queryAsync(query, 1, callback);
    }

    /**
     * Deletes the given entities in a nested transaction, refreshing the counts of their groups,
     * and returns the rows deleted, or -1 when the library is closed. When rows were deleted, a
     * removal event with the input list follows the transaction.
     */
    public <T extends PropertyBag> int removeEntities(List<T> entities) {
        int changeRowCount = 0;
        DbTransaction transaction = null;

        try {
            transaction = getDatabase();
            transaction.beginNestedTransaction();
            checkOpen();
            changeRowCount = deleteEntityList(entities);

            transaction.markTransactionSuccessful();
        } catch (IllegalStateException es) {
            changeRowCount = -1;
            Logger2.warning(TAG, "Ignoring operation since the DB is not opened.");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (transaction != null) {
                transaction.endNestedTransaction();
            }
        }

        if (changeRowCount > 0) {
            markChanged();

            MediaLibraryChangeEvent.notifyRemoved(entities, this);
        }

        return changeRowCount;
    }

    /**
     * Runs a query and returns its entities, or an empty list when the library is closed. Distinct
     * item queries (type 0) merge items that share a global persistent id through
     * readEntitiesMerged and use the connected devices' ids to pull stored copies; other queries
     * read rows directly. Errors other than IllegalStateException are rethrown as
     * RuntimeException. The cursor is closed in an inner finally, so it closes even when ending
     * the transaction throws.
     */
    public <T extends PropertyBag> List<T> queryEntities(LibraryQuery query) {
        DbTransaction transaction = null;
        Cursor cursor = null;
        long tm = 0;
        verbose = Logger2.getLevel(TAG) == 2;

        if (verbose) {
            tm = System.currentTimeMillis();
        }

        List<T> items = new ArrayList<>();

        if (!isClosed()) {
            try {
                List<String> dids = new ArrayList<>();
                // Device ids are collected only for distinct queries, from the connected devices
                // DeviceManager returns for type -1.
                if (query.isDistinct()) {
                    List<MediaDevice> connected = DeviceManager.getInstance()
                            .getConnectedDevicesByType(-1);
                    if (connected != null) {
                        for (MediaDevice dvc : connected) {
                            dids.add(dvc.getId());
                        }
                    }
                }
                transaction = getDatabase();
                transaction.beginNestedTransaction();
                checkOpen();
                cursor = transaction.query(query);

                int qyt = query.getQueryType();

                if (cursor != null) {
                    if (query.isDistinct() && qyt == 0) {
                        List<PropertyBag> entities = null;

                        // A cacheable query starts with no preloaded entities. Otherwise the
                        // query's own property list is read before the cursor rows.
                        if (query.isCacheable() == true) {
                            entities = new ArrayList<>();
                        } else {
                            entities = query.getProperties();
                        }

                        items = readEntitiesMerged(query,
                                cursor, entities, dids);
                    } else {
                        items = readEntities(query, cursor, dids);
                    }
                }

                transaction.markTransactionSuccessful();
            } catch (IllegalStateException es) {
                items = new ArrayList<T>();
                Logger2.warning(
                        TAG,
                        "Ignoring operation in executeBlockingQuery since the DB is not opened.",
                        es);
            } catch (Exception ex) {
                Logger2.warning(
                        TAG,
                        "ExecuteBlockingQuery failed." + ex.getMessage(),
                        ex);
                throw new RuntimeException(ex);
            } finally {
                try {
                    if (transaction != null) {
                        transaction.endNestedTransaction();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            if (verbose) {
                long difference = System.currentTimeMillis() - tm;

                Logger2.verbose(TAG, "executeBlockingQuery " + query
                        + " finished in : " + difference + " ms");
            }
        }

        return items;
    }

    /**
     * Counts the rows a query selects, without a transaction; returns -1 when the library is
     * closed.
     */
    public int countEntities(LibraryQuery query) {
        int count = -1;
        long tm = 0;

        if (verbose) {
            tm = System.currentTimeMillis();
        }

        if (!isClosed()) {
            try {
                checkOpen();
                count = getDatabase().countRows(query);
            } catch (IllegalStateException es) {
                Logger2.warning(TAG, "Ignoring operation in executeBlockingQuery since the DB is not opened.", es);
            } catch (Exception ex) {
                Logger2.warning(TAG, "ExecuteBlockingQuery failed." + ex.getMessage(), ex);
                throw new RuntimeException(ex);
            }
            if (verbose) {
                long difference = System.currentTimeMillis() - tm;
                Logger2.verbose(TAG, "executeBlockingQuery " + query
                        + " finished in : " + difference + " ms");
            }
        }
        return count;
    }

    /**
     * Opens the database once; a second call while it is open does nothing. isOpen is set only
     * after getDatabase returns, so a failure there leaves the library closed.
     */
    public synchronized void open() {
        if (database == null) {
            Logger2.debug(TAG, "Opening Media Library");
            database = new DbTransaction(context);
            database.getDatabase();
            isOpen = true;
        }
    }

    /**
     * Updates the given entities in a nested transaction and records the change time, but sends no
     * change event. Entities with revision 0 are logged and skipped.
     */
    public <T extends PropertyBag> void persistEntities(List<T> items) {
        DbTransaction transaction = null;
        try {
            transaction = getDatabase();
            transaction.beginNestedTransaction();
            checkOpen();
            updateEntities(items);
            transaction.markTransactionSuccessful();

            markChanged();
        } catch (IllegalStateException es) {
            Logger2.warning(TAG,
                    "Ignoring operation since the DB is not opened.");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (transaction != null) {
                transaction.endNestedTransaction();
            }
        }
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            Logger2.debug(TAG, "Closing Media Library");

            // isOpen is cleared before the database closes, so loops already calling checkOpen
            // stop with IllegalStateException.
            isOpen = false;

            database.close();
            database = null;
        }

        // The executor is shut down even when the database was never opened. A later open
        // recreates the database but not the executor.
        executor.shutdownNow();
    }

    /**
     * Returns the cached change time, loading it from the database on first use; a closed library
     * leaves it null.
     */
    public Date getLastModified() {
        if (lastChange == null) {
            try {
                lastChange = getDatabase().getLastModified();
            } catch (IllegalStateException e) {
            }
        }
        return lastChange;
    }

    /**
     * Database access goes through here, so a closed library surfaces as IllegalStateException at
     * the first access.
     */
    DbTransaction getDatabase() {
        checkOpen();

        return database;
    }

    /** Makes the group hold exactly these items of the device. */
    public void updateGroup(String deviceID, List<MediaItem> items, MediaItemGroup group) {
        reconcileSingleGroup(deviceID, items, group);
    }

    /** Makes the device's stored items and groups exactly these. */
    public void replaceItemsAndGroups(String deviceID, List<MediaItem> items, List<MediaItemGroup> groups) {
        reconcileDeviceItems(deviceID, items, groups, null);
    }

    /** Stores an item a transfer has changed. */
    public void saveItem(MediaItem item, Object transfer) {
        List<MediaItem> items = new ArrayList<MediaItem>(1);
        items.add(item);
        // an item the library already holds is updated in place; a new one is inserted
        if (item.getRevision() != 0) {
            // Existing items are updated through persistEntities, which records the change time
            // but fires no change event.
            persistEntities(items);
        } else {
            // New items go through saveEntities, whose FLAG_NEW insert accepts them since their
            // revision is 0, and listeners are told.
            saveEntities(items);
        }
    }
}
