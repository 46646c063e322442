package com.altarel.IMP.medialibrary;

import android.content.Context;
import android.database.Cursor;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.executor.ExecutorRegistry;
import com.altarel.IMP.medialibrary.executor.QueryTask;
import com.altarel.IMP.medialibrary.executor.ReconciliationTask;
import com.altarel.IMP.medialibrary.executor.TaskExecutor;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.IMP.medialibrary.sql.MediaPropertyKeys;
import com.altarel.IMP.medialibrary.sql.SqlFieldMap;
import com.altarel.util.Logger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Process-wide media library held as one reference-counted instance; write work goes to the "write
 * pool" executor and queries to the "read pool" executor.
 */
public final class MediaLibrary {


    private static MediaLibrary instance;
    /**
     * Read once per instance; when true, executeBlockingQuery logs how long each count took.
     */
    boolean debugLogging = Logger.getLogLevel("RP-MediaLibrary") == 2;
    private DatabaseAccess database;
    private Context context;
    /**
     * Number of initialize calls not yet matched by releaseInstance; the database stays open while
     * this is above zero.
     */
    private static int counter;
    private boolean databaseOpened = false;
    private Date lastModified;
    private TaskExecutor executor;
    private TaskExecutor readExecutor;
    private MediaQueryOptions defaultEntities;

    private MediaQueryOptions groupEntities;
    private MediaQueryOptions shareEntities;
    private MediaQueryOptions notificationEntities;

    private DateFormat dateFormat;

    private MediaLibrary(Context context) {
        databaseOpened = false;

        this.context = context;

        dateFormat = android.text.format.DateFormat.getLongDateFormat(context);

        defaultEntities = new MediaQueryOptions(1);
        defaultEntities.add(MediaPropertyKeys.COMMON_KEY);

        groupEntities = new MediaQueryOptions(2);
        groupEntities.add(MediaPropertyKeys.COMMON_KEY);
        groupEntities.add(MediaItemGroup.GROUP_KEY);
        groupEntities.add(MediaItemGroup.GROUP_EXTRA_KEY);

        shareEntities = new MediaQueryOptions(2);
        shareEntities.add(MediaPropertyKeys.COMMON_KEY);
        shareEntities.add(ShareEvent.QUERY_KEY);

        notificationEntities = new MediaQueryOptions(2);
        notificationEntities.add(MediaPropertyKeys.COMMON_KEY);
        notificationEntities.add(Notification.QUERY_KEY);

        executor = (TaskExecutor) ExecutorRegistry.getExecutor("write pool");
        readExecutor = (TaskExecutor) ExecutorRegistry.getExecutor("read pool");
    }


    /**
     * queryAsync (MediaQuery)
     * Runs the query asynchronously on the read executor and reports the result to the listener.
     * @param query Query built from constraints.
     */
    public <T extends MediaRecord> void queryAsync(MediaQuery query, final MediaQueryListener<T> listener) {
        queryAsync(query, 1, listener);
    }

    /**
     * With getAscending false, only the common key is selected and the keys the query asked for
     * are ignored. With it true, type picks the base key set and requested keys are added. Types 0
     * and 2 share the default set, 4 and 5 share the share set, and any other type throws
     * AssertionError.
     */
    private MediaQueryOptions buildQueryFields(MediaQuery query)
    {
        boolean ascending = query.getAscending();
        // Starts with room for 64 keys; base keys are added first, then requested ones.
        MediaQueryOptions options = new MediaQueryOptions(64);

        int type = query.getType();

        SqlFieldMap fieldMap = database.getSchema().getFieldMap(type);

        MediaQueryOptions property;

        if (ascending)
        {
            switch (type)
            {
                case 0:
                    property = defaultEntities;
                    break;
                case 1:
                    property = groupEntities;
                    break;
                case 2:
                    property = defaultEntities;
                    break;
                case 3:
                    property = notificationEntities;
                    break;
                case 4:
                case 5:
                    property = shareEntities;
                    break;
                default:
                    throw new AssertionError();
            }
        }
        else
        {
            property = defaultEntities;
        }

        // Add to option set all default property keys : 
        for (PropertyKey key : property)
        {
            options.add(key);
        }

        // Add the requested keys that this entity type supports
        if (query.getAscending())
        {
            for (PropertyKey key : query.getOptions())
            {
                // A requested key with no field in this type's schema map is dropped silently
                // rather than failing the query.
                if (fieldMap.getField(key) != null)
                {
                    options.add(key);
                }
            }
        }

        return options;
    }


    /**
     * Creates the shared instance on the first call and increments its reference count.
     */
    public static synchronized void initialize(Context context) {
        // Only the first caller builds the instance, and it uses the application context so no
        // Activity context is kept for the life of the library. Later calls only bump the count
        // and ignore their context.
        if (counter == 0) {
            instance = new MediaLibrary(context.getApplicationContext());
            instance.openDatabase();
        }

        ++counter;
    }


    public static synchronized void releaseInstance() {
        // Extra releases are tolerated: once the count reaches zero or below it is reset to 0 and
        // the instance dropped, so a later initialize starts fresh.
        --counter;
        if (counter <= 0) {
            if (instance != null) {
                try {
                    instance.closeDatabase();

                } catch (Exception e) {
                    // A failure while closing is logged and swallowed so the count and instance
                    // are still reset.
                    Logger.log("RP-MediaLibrary", "Exception during closing ", e);
                }
            }
            counter = 0;
            instance = null;
        }
    }

    /**
     * Null before the first initialize and after the last matching releaseInstance.
     */
    public static MediaLibrary getInstance() {
        return instance;
    }

    private synchronized void closeDatabase() {
        if (database != null) {
            Logger.log("RP-MediaLibrary", "Closing Media Library");
            databaseOpened = false;
            database.close();
            database = null;
        }
        // Both executors are stopped even if the database was already closed; queued tasks are not
        // run.
        readExecutor.shutdownNow();
        executor.shutdownNow();
    }

    private synchronized void openDatabase() {
        if (database == null) {
            Logger.log("RP-MediaLibrary", "Opening Media Library");
            database = new DatabaseAccess(context);
            database.open();
            databaseOpened = true;
        }
    }


    private boolean isDatabaseClosed() {
        boolean closed = !databaseOpened;
        if (closed) {
            Logger.log("RP-MediaLibrary", "CDatabase is not opened, aborting existing operations and not permitting new ones.");
        }

        return closed;
    }


    /**
     * Blocks the caller until the write executor has picked up a ReconciliationTask, and returns
     * at once if the database is closed. isPending is re-checked after every wake-up, so spurious
     * wake-ups and interrupts just resume the wait. An interrupt never ends it.
     */
    private void waitForReconciliationSlot() {
        if (this.isDatabaseClosed()) {
            return;
        }

        // Schedule a callback so we get called when it's our turn
        ReconciliationTask callback = new ReconciliationTask();
        this.executor.execute(callback);

        // Lock this callback and wait
        synchronized (callback) {
            while (callback.isPending()) {
                try {
                    callback.wait();
                } catch (InterruptedException e) {
                    // try again if interrupted
                }
            }

        }
        Logger.log("RP-MediaLibrary", "waitForReconciliationSchedulingSpot: Exiting the wait for synchronization");
    }


    // Call this method when DB operations will cause the last modified mark to change
    public void markModified() {
        // Overrides the cached value, so getLastModified stops reading the database once this has
        // been called.
        lastModified = new Date();
    }

    public OperationToken createOperationToken() {
        return new OperationToken(false);
    }


    /**
     * Reads the database only while nothing is cached. If that read fails because the database is
     * closed or the call was aborted, it returns null and tries again on the next call.
     */
    public Date getLastModified() {
        if (lastModified == null) {
            try {
                // AbortedException is thrown undeclared; this lets it be caught here
                if (false) {
                    throw (AbortedException) null;
                }
                lastModified = getDatabase(null).getLastModified();

            } catch (IllegalStateException | AbortedException e) {
                // absorb - return null below
            }
        }

        return lastModified;
    }


    /**
     * Callers rely on the closed case being an IllegalStateException, which they catch and log as
     * "not opened". A null token can never be aborted.
     */
    private void checkNotAborted(OperationToken operationToken) {
        if (!databaseOpened) {
            throw new IllegalStateException("Database is not opened, aborting existing operations and not permitting new ones");
        }

        if (operationToken != null && operationToken.isAborted()) {
            throw rethrow$(new AbortedException("DB operation was aborted"));
        }
    }


    /**
     * Returns true whenever the two share states differ, even if no rule below rewrote them.
     * saveType bits are checked in a fixed order: 4, then 0x80, then 8, then 0x10. Only the first
     * bit that matches is used; e.g. saveType 0x84 takes the bit-4 path.
     */
    private static boolean mergeSharingFlags(MediaRecord previousEntity, MediaRecord updatedEntity, int saveType) {
        boolean updated = false;

        if (previousEntity instanceof MediaEntity &&
                updatedEntity instanceof MediaEntity) {
            MediaEntity previous = (MediaEntity) previousEntity;
            MediaEntity updated2 = (MediaEntity) updatedEntity;

            // get previous, updated state flags
            int previousFlags = previous.getShareState();
            int updatedFlags = updated2.getShareState();

            if (updatedFlags != previousFlags)
                updated = true;

            if (updated) {
                if ((saveType & 4) == 4) {
                    updated2.setShareState(addShareState(previousFlags, updatedFlags, 1));
                } else if ((saveType & 0x80) == 128) {
                    updated2.setShareState(addShareState(previousFlags, updatedFlags, 4));
                } else if ((saveType & 8) == 8) {
                    updated2.setShareState(addShareState(previousFlags, updatedFlags, 8));
                } else if ((saveType & 0x10) == 16) {
                    updated2.setShareState(addShareState(previousFlags, updatedFlags, 2));
                } else if (saveType == 0 || saveType == 1) {
                    // No specific flag applies, so the states are simply merged
                    updated2.setShareState(previousFlags | updatedFlags);
                }
            }
        }

        return updated;
    }


    public <T extends MediaRecord> void saveEntitiesSafely(List<T> entities) {
        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            saveEntities(entities, null);

        } catch (AbortedException e) {
            //Do nothing on abort
        }
    }


    /**
     * Goes through updateEntities, not insert, so entities whose ID is 0 are skipped with a
     * warning and never created here. A null or empty list skips the database but still calls the
     * listener with a null error.
     */
    public <T extends MediaRecord> void saveEntitiesAsync(List<T> savedEntities, final MediaLibrarySaveListener listener) {
        final MediaLibrary library = this;
        final List<T> entities = savedEntities;

        executor.execute(new QueryTask() {
            @Override
            public void run() {
                Exception error = null;
                if (entities != null && entities.size() > 0) {
                    try {
                        database.beginTransaction();

                        updateEntities(entities, null);

                        // Reached only when every update succeeded. endTransaction in finally
                        // closes the transaction on both paths, and the caught exception is handed
                        // to the listener.
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        database.endTransaction();
                    }
                }

                try {
                    // Listener failures are logged and not rethrown so they do not escape the
                    // executor task.
                    if (listener != null) {
                        listener.mediaLibraryDidSave(library, error);
                    }
                } catch (Exception e) {
                    Logger.log("RP-MediaLibrary", "saveEntities callback failed." + e.getMessage(), e);
                }
            }
        });
    }


    public <T extends MediaRecord> void saveEntity(T e, final MediaLibrarySaveListener listener) {
        List<T> list = new ArrayList<T>(1);
        list.add(e);

        saveEntitiesAsync(list, listener);
    }


    /**
     * Only entities with an ID above zero are deleted. Deleting a MediaItemGroup also deletes its
     * nested groups, and null entries are skipped.
     */
    private <T extends MediaRecord> int deleteEntitiesWithToken(List<T> entities, OperationToken operationToken) {
        gatherRelatedEntities(entities, operationToken);

        int rc = 0;
        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
                if (entity != null) {
                    // Delete the entity from the DB
                    if (entity.getId() > 0) {
                        rc += getDatabase(operationToken).deleteEntity(entity);

                        if (entity instanceof MediaItemGroup) {
                            deleteNestedGroups((MediaItemGroup) entity, operationToken);
                        }

                    } else {
                        Logger.warn("RP-MediaLibrary", "MediaLibrary deleteMediaEntities skipping deletion since ID is not specified, not deleting: " + entity);
                    }
                }
            }
        }
        return rc;
    }


    public <T extends MediaRecord> int deleteEntitiesSafely(List<T> entities) {
        int rc = -1;
        try {
            database.beginTransaction();

            rc = deleteEntitiesWithToken(entities, null);

            for (T entity : entities) {
                boolean updatedDate = false;
                if (entity instanceof MediaEntity) {
                    // One entity with any of the 0x8003 device-code bits set is enough to mark the
                    // library modified; e.g. code 0x0002 & 0x8003 = 2, so it marks. The loop stops
                    // at the first match.
                    updatedDate = (((MediaEntity) entity).getDeviceCode() & 0x8003) != 0;
                }

                if (updatedDate) {
                    markModified();
                    break;
                }
            }

            database.setTransactionSuccessful();

        } catch (IllegalStateException e) {
            // -1 tells the caller the database was not open, as distinct from 0 rows deleted.
            rc = -1;
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
        } catch (Exception e) {
            throw new RuntimeException(e);

        } finally {
            database.endTransaction();
        }

        // The notification is posted only after the transaction has ended, and only when something
        // was deleted.
        if (rc > 0) {
            MediaLibraryNotification.postDeleted(entities, this, null);
        }

        return rc;
    }


    /**
     * Returns the number inserted, or -1 if the database was not open. Listeners are notified only
     * when at least one entity was inserted.
     */
    public <T extends MediaRecord> int addEntities(List<T> entities) {
        int rc = -1;
        try {
            database.beginTransaction();

            rc = insertEntitiesWithToken(entities, null);

            database.setTransactionSuccessful();

        } catch (IllegalStateException e) {
            rc = -1;
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
        } catch (Exception e) {
            throw new RuntimeException(e);

        } finally {
            database.endTransaction();
        }

        if (rc > 0) {
            MediaLibraryNotification.postAdded(entities, this, null);
        }

        return rc;
    }


    private <T extends MediaRecord> int insertEntitiesWithToken(List<T> entities,
                                                               OperationToken operationToken) {
        // Every public insert goes through insert mode 1.
        return insertEntities(entities, 1, operationToken);
    }


    private <T extends MediaRecord> int updateEntities(List<T> entities,
                                                      OperationToken operationToken) {
        int rc = 0;

        for (T entity : entities) {
            // validate before saving
            if (entity instanceof MediaItem && ((MediaItem) entity).isVirtual()) {
                Logger.warn("RP-MediaLibrary", "Do not support updating virtual media items, skipping the item!");
                continue;
            }

            entity.prepareForSave();

            rc += updateEntity(entity, operationToken);
        }

        return rc;
    }

    /**
     * Returns -1 when the database is closed or the count failed as "not opened". An abort is
     * rethrown unchanged, and any other failure is logged and wrapped in a RuntimeException.
     */
    public int executeBlockingQuery(MediaQuery query, OperationToken operationToken) {
        long start = 0;
        if (debugLogging) {
            start = System.currentTimeMillis();
        }

        int count = -1;

        if (this.isDatabaseClosed()) {
            return count;
        }

        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            checkNotAborted(operationToken);

            count = getDatabase(operationToken).count(query);

        } catch (IllegalStateException e) {
            Logger.log("RP-MediaLibrary", "Ignoring operation in executeBlockingQuery since the DB is not opened.", e);

        } catch (AbortedException e1) {
            throw rethrow$(e1);

        } catch (Exception e2) {
            Logger.log("RP-MediaLibrary", "ExecuteBlockingQuery failed." + e2.getMessage(), e2);
            throw new RuntimeException(e2);

        }

        if (debugLogging) {
            long duration = System.currentTimeMillis() - start;

            Logger.info("RP-MediaLibrary", "executeBlockingQuery " + query + " finished in : " + duration + " ms");
        }

        return count;
    }


    public int countEntities(MediaQuery query) {
        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            // An abort yields 0, but a closed database still yields -1 from executeBlockingQuery.
            return executeBlockingQuery(query, null);
        } catch (AbortedException e) {
            return 0;
        }
    }


    /**
     * Resets each entity's ID to 0 and unlinks a MediaItem from its editable item on both sides,
     * so the entity no longer refers to a database row.
     */
    private <T extends MediaRecord> void detachEntities(List<T> entities) {
        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
                if (entity != null) {
                    entity.setId(0L);
                    if (entity instanceof MediaItem) {
                        MediaItem item = (MediaItem) entity;
                        EditableMediaItem editable = item.getEditableItem();
                        if (editable != null) {
                            editable.removeItem(item);
                            item.setEditableItem((EditableMediaItem) null);
                        }
                    }
                }
            }
        }
    }


    private int updateEntity(MediaRecord entity,
                             OperationToken operationToken) {
        int rc = 0;

        if (entity != null) {
            // An ID of 0 means the entity was never stored; it is logged and counted as 0 updated.
            // The modification stamp is applied before the row is written so the stored row
            // carries it.
            if (entity.getId() != 0) {
                stampModification(entity, false);

                rc += getDatabase(operationToken).updateEntity(entity);
            } else {
                Logger.warn("RP-MediaLibrary", "MediaLibrary updateMediaItems trying to update item that has not ID, not saving: " + entity);
            }
        }

        return rc;
    }


    /**
     * Only an abort reaches the listener as an error. Any other exception leaves run before the
     * listener is called.
     */
    public <T extends MediaRecord> void updateEntitiesByQueryAsync(MediaQuery query,
                                                                  final List<UpdateOperation> operations,
                                                                  final MediaLibrarySaveListener listener) {
        final MediaLibrary library = this;

        executor.execute(new QueryTask() {
            @Override
            public void run() {
                AbortedException error = null;
                try {
                    // AbortedException is thrown undeclared; this lets it be caught here
                    if (false) {
                        throw (AbortedException) null;
                    }
                    updateEntitiesByQueryWithToken(query, operations, null);
                } catch (AbortedException a) {
                    error = a;
                }

                try {
                    if (listener != null) {
                        listener.mediaLibraryDidSave(library, error);
                    }
                } catch (Exception e) {
                    Logger.log("RP-MediaLibrary", "saveEntities callback failed." + e.getMessage(), e);
                }
            }
        });
    }


    public <T extends MediaRecord> void updateEntitiesByQuery(MediaQuery query, final List<UpdateOperation> operations) {
        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            updateEntitiesByQueryWithToken(query, operations, null);
        } catch (AbortedException e) {
            // ignore abort
        }
    }


    public <T extends MediaRecord> void updateEntitiesByQueryWithToken(MediaQuery query,
                                                                      List<UpdateOperation> operations,
                                                                      OperationToken operationToken) {
        DatabaseAccess db = null;

        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            db = getDatabase(operationToken);

            // The transaction is opened before the abort check, so an abort still goes through
            // endTransaction in finally. db stays null if getDatabase throws, and then there is no
            // transaction to end.
            db.beginTransaction();

            checkNotAborted(operationToken);

            db.updateByQuery(query, operations);

            db.setTransactionSuccessful();

        } catch (IllegalStateException e) {
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");

        } catch (AbortedException e) {
            throw rethrow$(e);

        } catch (Exception e) {
            throw new RuntimeException(e);

        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    /**
     * Only MediaItem and MediaItemGroup entries contribute; other record types and null entries
     * add nothing.
     */
    private <T extends MediaRecord> List<MediaRecord> gatherRelatedEntities(List<T> entities, OperationToken operationToken) {

        List<MediaRecord> gatheredList = new ArrayList<MediaRecord>();

        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
                if (entity != null) {
                    if (entity instanceof MediaItem) {

                        List<MediaRecord> gathered = getDatabase(operationToken).getItemRelatedEntities(entity.getId());
                        if (gathered != null) {
                            gatheredList.addAll(gathered);
                        }
                    } else if (entity instanceof MediaItemGroup) {
                        List<MediaRecord> gathered = getDatabase(operationToken).getGroupRelatedEntities(entity.getId());
                        if (gathered != null) {
                            gatheredList.addAll(gathered);
                        }
                    }
                }
            }
        }

        return gatheredList;
    }


    private <T extends MediaEntity> void updateContainerLinks(List<T> entities, int mergeMode,
                                                            OperationToken operationToken) {
        // Bit 0x20 keeps the container's existing links and only adds more; e.g. mergeMode 0x21
        // keeps them, mergeMode 0x01 clears them first.
        boolean keepLinks = (mergeMode & 0x20) == 32;

        for (T entity : entities) {
            if (entity instanceof MediaContainer) {
                MediaContainer mediaContainer = (MediaContainer) entity;

                long cloudID = mediaContainer.getId();

                // Containers without a stored ID are skipped, as are child items whose ID is 0.
                if (cloudID > 0) {
                    if (!keepLinks) {
                        // clear links to children before re-adding them
                        getDatabase(operationToken).removeLinks(cloudID, 0L);
                    }

                    List<MediaItem> contentItems = mediaContainer.getItems();
                    if (contentItems != null) {
                        for (MediaItem item : contentItems) {
                            long contentID = item.getId();
                            if (contentID != 0) {
                                getDatabase(operationToken).addLink(cloudID, contentID, 0);
                            }
                        }
                    }
                }
            }
        }
    }


    private <T extends MediaRecord> int insertEntities(List<T> entities, int insertMode, OperationToken operationToken) {
        int rc = 0;

        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
                // prepareForSave runs for every entity before the type checks, including virtual
                // items that are then skipped.
                entity.prepareForSave();

                if (entity instanceof MediaItemGroup) {
                    rc += insertItemGroup((MediaItemGroup) entity, insertMode, operationToken);

                } else if (entity instanceof ShareParticipant) {
                    rc += insertParticipant((ShareParticipant) entity, insertMode, operationToken);

                } else {
                    if (entity instanceof MediaItem &&
                            ((MediaItem) entity).isVirtual()) {
                        Logger.warn("RP-MediaLibrary", "Do not support inserting virtual media items, skipping the item!");
                        continue;
                    }

                    rc += insertItem(entity, insertMode, operationToken);
                }
            }
        }

        return rc;
    }


    public <T extends MediaRecord> MediaQueryResult<T> executeQuery(MediaQuery query, OperationToken operationToken) {
        if (this.isDatabaseClosed()) {
            // A closed database gives an empty result, not an exception.
            return new EmptyMediaQueryResult<T>();
        }

        int type = query.getType();
        // The device-sorted path applies only to device-dependent queries of type 0; only that
        // path asks DeviceManager for devices.
        boolean devDependentOnly = query.isDeviceDependent() && type == 0;

        MediaQueryResult<T> emptyResult = new EmptyMediaQueryResult<T>();

        DatabaseAccess db = getDatabase(operationToken);

        checkNotAborted(operationToken);

        // Active devices are only needed for device dependent queries
        List activeDevices = devDependentOnly ? DeviceManager.getInstance().getDevices(-1) : new ArrayList<>();

        MediaQueryResult<T> queryResult = null;

        if (devDependentOnly) {
            MediaQueryOptions queryColumns = DeviceSortedQueryResult.buildOptions(query, database.getSchema().getFieldMap(query.getType()));
            Set<String> queryFields = collectKeys(queryColumns);

            Cursor cursor = db.query(DeviceSortedQueryResult.buildQuery(query), queryFields);

            try {
                queryResult = new DeviceSortedQueryResult<T>(cursor, query, activeDevices, queryColumns, this);

            } catch (Exception e2) {
                Logger.log("RP-Application", "ExecuteBlockingQuery failed." + e2.getMessage(), e2);
                throw new RuntimeException(e2);

            } finally {
                // The cursor is closed as soon as the result has been built, so both result types
                // must read everything they need in their constructors.
                cursor.close();
            }

        } else {

            MediaQueryOptions queryColumns = buildQueryFields(query);
            Set<String> queryFields = collectKeys(queryColumns);
            Cursor cursor = db.query(query, queryFields);

            try {
                queryResult = new CursorQueryResult<T>(cursor, query, activeDevices, queryColumns, this);

            } catch (Exception e2) {
                Logger.log("RP-MediaLibrary", "ExecuteBlockingQuery failed." + e2.getMessage(), e2);
                throw new RuntimeException(e2);

            } finally {
                cursor.close();
            }

        }

        return queryResult;
    }


    public <T extends MediaRecord> void queryAsync(MediaQuery query, int queryType, final MediaQueryListener<T> listener) {
        queryAsyncWithToken(query, queryType, null, listener);
    }


    @SuppressWarnings("unchecked")
    public <T extends MediaRecord> void queryAsyncWithToken(MediaQuery query,
                                                           int queryType, final OperationToken operationToken,
                                                           final MediaQueryListener<T> listener) {
        // With no listener the query is not scheduled at all.
        if (listener == null) {
            return;
        }

        final MediaQuery finalQuery = query;
        final int finalQueryType = queryType;
        final MediaLibrary library = this;

        readExecutor.execute(new QueryTask(finalQueryType, listener, query) {

            @Override
            public void run() {
                MediaQueryResult<T> queryResult = null;
                Exception error = null;

                try {
                    queryResult = executeQuery(finalQuery, operationToken);

                } catch (Exception e) {
                    // Any failure is passed to the listener together with a null result instead of
                    // being thrown on the executor thread.
                    error = e;
                }

                try {
                    listener.mediaLibraryDidFinishQuery(library, finalQuery, queryResult, error);
                } catch (Exception e) {
                    Logger.log("RP-MediaLibrary", "executeQuery callback failed with ", e);
                }
            }
        });
    }


    public <T extends MediaRecord> int deleteByQuery(MediaQuery query) {
        int rc = 0;

        try {
            rc = deleteByQueryWithToken(query, null);

        } catch (AbortedException e) {
            //Ignore on aborting in safe process
        }

        return rc;
    }


    /**
     * Returns 0 when the database is closed or not opened, as well as when nothing matched. An
     * abort is logged and rethrown.
     */
    public <T extends MediaRecord> int deleteByQueryWithToken(MediaQuery query,
                                                              OperationToken operationToken) throws AbortedException {
        if (this.isDatabaseClosed()) {
            return 0;
        }

        DatabaseAccess db = null;
        int rc = 0;
        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            db = getDatabase(operationToken);

            db.beginTransaction();

            checkNotAborted(operationToken);

            rc = db.deleteByQuery(query);

            db.setTransactionSuccessful();

        } catch (IllegalStateException e) {
            Logger.log("RP-MediaLibrary", "Ignoring operation in deleteEntities since the DB is not opened.", e);

        } catch (AbortedException e) {
            Logger.log("RP-MediaLibrary", "Operation aborted.");
            throw e;

        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        if (rc > 0) {
            // A single type-changed notification is posted for the query's type, only after the
            // transaction has ended and only when rows were removed.
            MediaLibraryNotification.postTypeChanged(query.getType(), this, null);
        }

        return rc;
    }


    /**
     * The list is changed in place, so it must be mutable. Invalid cloud entities are removed
     * before sorting.
     */
    private <T extends MediaRecord> void sortEntities(List<T> entities) {
        if (entities == null) {
            return;
        }
        removeInvalidEntities(entities);

        Collections.sort(entities, new Comparator<T>() {
            @Override
            public int compare(T t1, T t2) {
                return MediaLibrary.this.compareEntities(t1, t2);
            }
        });
    }

    private void sortParticipants(List<ShareParticipant> participants) {
        if (participants == null) {
            return;
        }

        Collections.sort(participants, new Comparator<ShareParticipant>() {
            @Override
            public int compare(ShareParticipant p1, ShareParticipant p2) {
                return MediaLibrary.this.compareParticipants(p1, p2);
            }
        });
    }

    // Drops cloud entities that have no CvId from the list
    private <T extends MediaRecord> void removeInvalidEntities(List<T> entities) {
        // Entities are collected first and removed afterwards, so the list is never changed while
        // it is being iterated.
        List<T> invalid = new ArrayList<T>();
        for (T entity : entities) {
            if (entity instanceof CloudEntity && ((CloudEntity) entity).getCvId() == null) {
                invalid.add(entity);
            }
        }

        if (invalid.size() > 0) {
            Logger.error("RP-MediaLibrary", "Reconciliation error - removed entities with missing CvId");
            for (MediaRecord entity : invalid) {
                entities.remove(entity);
            }
        }
    }


    public <T extends MediaRecord> MediaQueryResult<T> queryAll(MediaQuery query) {
        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            // An abort yields an empty result; a closed database also yields an empty result
            // through executeQuery.
            return executeQuery(query, null);
        } catch (AbortedException e) {
            return new EmptyMediaQueryResult<>();
        }
    }

}
