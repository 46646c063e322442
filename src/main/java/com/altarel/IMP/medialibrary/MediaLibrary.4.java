package com.altarel.IMP.medialibrary;

import android.content.Context;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MediaLibrary {

    private static int counter;

    /**
     * Database access used by the library operations. Handed out only through {@link #openDatabase}.
     */
    private DatabaseAccess database;

    private Date lastModified;

    /**
     * The log level is read once when the instance is created. Later level changes do not update
     * this flag.
     */
    boolean debugLogging = Logger.getLogLevel("RP-MediaLibrary") == 2;

    private Context context;

    private DateFormat dateFormat;

    /**
     * Checks the token for an abort and returns the database access.
     */
    DatabaseAccess openDatabase(OperationToken token) {
        // Every caller gets the database only after this abort check, so an aborted token never
        // starts new work.
        checkNotAborted(token);
        return database;
    }

    public void reconcileShareParticipants(String participantId, List<ShareParticipant> newParticipants,
            List<ShareParticipant> mutableNewShareParticipants, Date changePeriodStart, int changePeriod,
            OperationToken token) throws AbortedException {
        // Figure out the level of the passed-in participant.
        int privilegeLevel = getDeviceLevel(participantId);

        // Prepare the notification sets.
        List<MediaRecord> insertSet = new ArrayList<MediaRecord>();
        List<MediaRecord> deleteSet = new ArrayList<MediaRecord>();
        List<MediaRecord> updateSet = new ArrayList<MediaRecord>();

        Logger.debug("RP-MediaLibrary", "reconcileShareParticipants starting for deviceId: " + participantId);

        // Perform the reconciliation.
        DatabaseAccess access = null;
        // -1 means nothing was applied. Stamping and change notification below only run for a
        // positive count, so an unopened database or an exception skips them.
        int changeRowCount = -1;
        try {
            // The reconciliation slot is taken before the database is opened and the transaction
            // begins.
            waitForReconciliationSlot();
            access = openDatabase(token);

            access.beginTransaction();
            // A second abort check after beginTransaction. If the token was aborted, the finally
            // block still ends the transaction.
            checkNotAborted(token);

            // Fetch all the current share participants from the local repository.
            MediaQuery query = MediaQuery.queryDeviceSorted(new MediaSortOrder(ShareParticipant.sharedId, true));
            query.setLimit(1, 0);

            List oldParticipants = MediaQueryResult.of(executeQuery(query, token));

            // Merge all the new things from the service with what is in the local data repository
            // and work out the notification sets.

            mergeParticipants(newParticipants, changePeriod);

            reconcileLists(oldParticipants, mutableNewShareParticipants, newParticipants,
                    privilegeLevel, changePeriodStart, changePeriod, insertSet, deleteSet, updateSet, null, token);

            // The total counts rows from deletes, updates and inserts together, applied in that
            // order. Any positive sum counts as a change.
            changeRowCount = deleteEntitiesWithToken(deleteSet, token)
                    + updateEntities(updateSet, token)
                    + insertEntities(insertSet, 5, token);

            // Commit the transaction.

            access.setTransactionSuccessful();

        } catch (java.lang.IllegalStateException exc) {
            // The unopened-database case is swallowed: the method returns normally, with no
            // stamping and no notification.
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
            changeRowCount = -1;
        } catch (AbortedException exc) {
            Logger.debug("RP-MediaLibrary", "Operation aborted.");
            throw exc;
        } catch (final Exception exc) {
            Logger.error("RP-MediaLibrary", "ML:reconcileChangesForDeviceWithIdentifier exception", exc);
            throw new RuntimeException(exc);
        } finally {
            // access is null if waiting or the abort check failed before the database was handed
            // out. In that case no transaction was begun, so none is ended.
            if (access != null) {
                access.endTransaction();
            }
        }

        // This runs only after the transaction has ended. Only the delete set is stamped, and
        // listeners are told about all three sets.
        if (changeRowCount > 0) {
            stampChanges(deleteSet);

            MediaLibraryNotification.notifyIfChanged(insertSet, deleteSet, updateSet, this, token);

            Logger.debug("RP-MediaLibrary", "reconcileShareParticipants changeRowCount = " + changeRowCount);
        } else {
            Logger.info("RP-MediaLibrary", "Nothing changed in the reconcileShareParticipants!");
        }
    }

    /**
     * Reconciles stories coming from a service with what is in the local data repository and regroups them
     * when something changed.
     * 
     * @param changes
     *            The input entities.
     * @param mutableChanges
     *            The mutable input entities.
     * @param groupId
     *            Group identifier used for the query.
     * @param subgroupId
     *            Subgroup identifier.
     * @param changePeriod
     *            Change stamping mask.
     * @param token
     *            Operation token to use for the operation.
     */
    public <T extends MediaContainer> void reconcileChangesForStories(List<T> changes, List<T> mutableChanges,
            int groupId, int subgroupId, int changePeriod, OperationToken token) throws AbortedException {
        List<MediaContainer> insertSet = new ArrayList<MediaContainer>();
        List<MediaContainer> deleteSet = new ArrayList<MediaContainer>();
        List<MediaContainer> updateSet = new ArrayList<MediaContainer>();

        Logger.debug("RP-MediaLibrary", "reconcileChangesForStories starting");
        Logger.trace("RP-CloudLibRefresh", "reconcileChangesForStories  starting");

        // The stamp mask always carries 0x800 and 0x1000 on top of the caller's bits. For example,
        // a changePeriod of 0x4 gives 0x1804. Those two bits alone make 6144, the constant
        // reconcileStories passes.
        int stampMask = changePeriod | 0x800 | 0x1000;

        DatabaseAccess access = null;
        int changeRowCount = -1;
        try {
            waitForReconciliationSlot();
            access = openDatabase(token);

            access.beginTransaction();
            checkNotAborted(token);

            MediaQuery query = MediaQuery.queryByTypeIds(groupId,
                    new MediaSortOrder(MediaEntity.sortKey, true));

            ArrayList<String> changeIdentifiers = new ArrayList<String>();
            // Names from both the immutable and mutable lists feed one predicate, so a name
            // present in both appears twice.
            collectNames(changes, changeIdentifiers);
            collectNames(mutableChanges, changeIdentifiers);

            query.addPredicate(new MediaPropertyPredicate(changeIdentifiers, MediaEntity.sortKey, 5));
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(subgroupId), MediaItemGroup.groupIdKey,
                    0));
            query.setLimit(5, 0);
            query.setLimit(4, 0);
            query.setLimit(1, 0);

            List oldContainers;
            // With no identifiers the query is skipped and an empty old list is used, so every
            // incoming entry is reconciled against nothing.
            if (changeIdentifiers.size() > 0) {
                oldContainers = MediaQueryResult.of(executeQuery(query, token));
            } else {
                oldContainers = new ArrayList<>();
            }

            HashSet<PropertyKey> allKeysForIndexing = new HashSet<PropertyKey>();
            allKeysForIndexing.add(MediaItemGroup.groupNameKey);

            // Regroup unless the reconciliation result has bits set other than 0x2.
            boolean shouldRegroup = (reconcileLists(oldContainers, mutableChanges, changes, 0, null, stampMask,
                    insertSet, deleteSet, updateSet, allKeysForIndexing, token) | 2) == 2;

            changeRowCount = deleteEntitiesWithToken(deleteSet, token)
                    + updateEntities(updateSet, token)
                    + insertEntities(insertSet, 5, token);

            // shouldRegroup is true only when reconcileLists returned 0 or 2, because OR-ing with
            // 2 leaves those unchanged. A result of 3 gives 3 | 2 = 3, so nothing is regrouped
            // unless rows changed. Regrouping needs a non-null changes list.
            if (((changeRowCount > 0) || shouldRegroup) && (changes != null)) {
                // Regrouping runs inside the open transaction, before it is marked successful, so
                // an exception here keeps the reconciliation from being committed.
                reconcileGroups(changes, stampMask, token);
            }

            access.setTransactionSuccessful();
            // This is posted whenever the transaction is marked successful, even if no rows
            // changed and no regrouping happened.
            NotificationCenter.getInstance()
                    .postNotification("rt_grouping_finished_notification", null, this);

        } catch (java.lang.IllegalStateException exc) {
            changeRowCount = -1;
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
        } catch (AbortedException exc) {
            Logger.debug("RP-MediaLibrary", "Operation aborted.");
            throw exc;
        } catch (final Exception exc) {
            Logger.error("RP-MediaLibrary", "ML:reconcileChangesForStories exception", exc);
            throw new RuntimeException(exc);
        } finally {
            if (access != null) {
                access.endTransaction();
            }
        }

        if (changeRowCount > 0) {
            stampChanges(deleteSet);

            MediaLibraryNotification.notifyIfChanged(insertSet, deleteSet, updateSet, this, token);

            Logger.debug("RP-MediaLibrary", "reconcileChangesForStories changeRowCount = " + changeRowCount);
            Logger.trace("RP-CloudLibRefresh",
                    "reconcileChangesForStories  changeRowCount = " + changeRowCount);
        } else {
            Logger.info("RP-MediaLibrary", "Nothing changed in the reconcileChangesForStories!");
            Logger.trace("RP-CloudLibRefresh", "Nothing changed in the reconcileChangesForStories!");
        }
    }

    public <T extends MediaContainer> void reconcileStories(List<T> changes, int groupId,
            int subgroupId, Set<PropertyKey> allKeysForIndexing, OperationToken token) throws AbortedException {
        // Prepare the notification sets.
        List<MediaContainer> insertSet = new ArrayList<MediaContainer>();
        List<MediaContainer> deleteSet = new ArrayList<MediaContainer>();
        List<MediaContainer> updateSet = new ArrayList<MediaContainer>();

        Logger.debug("RP-MediaLibrary", "reconcileStories #1 starting");
        Logger.trace("RP-CloudLibRefresh", "reconcileStories #1 starting");

        // Perform the reconciliation.
        DatabaseAccess access = null;
        int changeRowCount = -1;
        try {
            waitForReconciliationSlot();
            access = openDatabase(token);

            access.beginTransaction();
            checkNotAborted(token);

            // Fetch the current stories of the group from the local repository.
            MediaQuery query = MediaQuery.queryByTypeIds(groupId,
                    new MediaSortOrder(MediaEntity.sortKey, true));

            // A subgroupId of 0 means no subgroup filter, so all stories of the group are fetched.
            if (subgroupId != 0) {
                query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(subgroupId),
                        MediaItemGroup.groupIdKey, 0));
            }
            query.setLimit(1, 0);

            boolean shouldRegroup = reconcileStoriesBatch(MediaQueryResult.of(executeQuery(query, token)), changes,
                    0, allKeysForIndexing, insertSet, deleteSet, updateSet, 6144, token);

            changeRowCount = deleteEntitiesWithToken(deleteSet, token)
                    + updateEntities(updateSet, token)
                    + insertEntities(insertSet, 5, token);

            if ((changeRowCount > 0) || (shouldRegroup)) {
                if (changes != null) {
                    reconcileGroups(changes, 6144, token);
                }
            }
            access.setTransactionSuccessful();
            NotificationCenter.getInstance()
                    .postNotification("rt_grouping_finished_notification", null, this);
        } catch (java.lang.IllegalStateException exc) {
            changeRowCount = -1;
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
        } catch (AbortedException exc) {
            throw exc;
        } catch (final Exception exc) {
            Logger.error("RP-MediaLibrary", "ML:reconcileStories exception", exc);
            throw new RuntimeException(exc);
        } finally {

            if (access != null) {
                access.endTransaction();
            }
        }

        if (changeRowCount > 0) {
            stampChanges(deleteSet);

            MediaLibraryNotification.notifyIfChanged(insertSet, deleteSet, updateSet, this, token);

            Logger.debug("RP-MediaLibrary", "reconcileStories #1 changeRowCount = " + changeRowCount);
            Logger.trace("RP-CloudLibRefresh", "reconcileStories #1 changeRowCount = " + changeRowCount);
        } else {
            Logger.info("RP-MediaLibrary", "Nothing changed in the reconcileStories #1!");
            Logger.trace("RP-CloudLibRefresh", "Nothing changed in the reconcileStories #1!");
        }

    }

    public void reconcileChangesForNotifications(List<Notification> changes, List<Notification> mutableChanges,
            int changePeriod, OperationToken token) throws AbortedException {
        // Prepare the notification sets.
        List<Notification> insertSet = new ArrayList<Notification>();
        List<Notification> deleteSet = new ArrayList<Notification>();
        List<Notification> updateSet = new ArrayList<Notification>();

        Logger.debug("RP-MediaLibrary", "reconcileChangesForNotifications starting");
        Logger.trace("RP-CloudLibRefresh", "reconcileChangesForNotifications  starting");

        // Perform the reconciliation.
        DatabaseAccess access = null;
        int changeRowCount = -1;
        try {
            waitForReconciliationSlot();
            access = openDatabase(token);

            access.beginTransaction();
            checkNotAborted(token);

            // Fetch all the current notifications from the local repository.
            ArrayList<String> changeIdentifiers = new ArrayList<String>();
            // Identifiers from both lists are combined into one lookup. Duplicates are not
            // removed.
            collectIds(changes, changeIdentifiers);
            collectIds(mutableChanges, changeIdentifiers);
            MediaQuery query = MediaQuery.queryGroupsByIds(changeIdentifiers,
                    new MediaSortOrder(Notification.notificationId, true));
            List oldNotifications;
            // With no identifiers the lookup is skipped and the old list is empty, as in
            // reconcileChangesForStories.
            if (changeIdentifiers.size() > 0) {
                oldNotifications = MediaQueryResult.of(executeQuery(query, token));
            } else {
                oldNotifications = new ArrayList<>();
            }

            HashSet<PropertyKey> allKeysForIndexing = new HashSet<PropertyKey>();
            allKeysForIndexing.add(MediaItemGroup.groupNameKey);

            reconcileLists(oldNotifications, mutableChanges, changes, 0,
                    null, changePeriod, insertSet, deleteSet, updateSet, allKeysForIndexing, token);

            changeRowCount = deleteEntitiesWithToken(deleteSet, token)
                    + updateEntities(updateSet, token)
                    + insertEntities(insertSet, 5, token);

            access.setTransactionSuccessful();

            // Notifications are sent after the transaction is marked successful but before it
            // ends. A failure here is rethrown as a RuntimeException, and the successful marking
            // is not undone.
            sendNotifications(changes, token);
        } catch (java.lang.IllegalStateException exc) {
            changeRowCount = -1;
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
        } catch (AbortedException exc) {
            Logger.debug("RP-MediaLibrary", "Operaion aborted.");
            throw exc;
        } catch (final Exception exc) {
            Logger.error("RP-MediaLibrary", "ML:reconcileChangesForStories exception", exc);
            throw new RuntimeException(exc);
        } finally {

            if (access != null) {
                access.endTransaction();
            }
        }

        if (changeRowCount > 0) {
            stampChanges(deleteSet);

            MediaLibraryNotification.notifyIfChanged(insertSet, deleteSet, updateSet, this, token);

            Logger.debug("RP-MediaLibrary", "reconcileChangesForNotifications changeRowCount = " + changeRowCount);
            Logger.trace("RP-CloudLibRefresh",
                    "reconcileChangesForNotifications  changeRowCount = " + changeRowCount);
        } else {
            Logger.info("RP-MediaLibrary", "Nothing changed in the reconcileChangesForNotifications!");
            Logger.trace("RP-CloudLibRefresh", "Nothing changed in the reconcileChangesForNotifications!");
        }
    }
}
