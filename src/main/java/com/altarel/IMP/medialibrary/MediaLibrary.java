/*
 * Keeps one shared, reference-counted library object that owns the media database and two task
 * executors, and sends every read, write and reconciliation of media records through them. Queries
 * run at once through executeQuery, or on the read pool with a listener. Saves, inserts and
 * deletes wrap DatabaseAccess calls in a transaction and post change notifications after it ends.
 * Reconciliation methods wait for a slot on the write pool, load the stored records, sort both
 * sides by one key, walk them together into insert, delete and update lists, apply those in one
 * transaction and then rebuild group and sharing relationships. Most steps reach the database
 * through openDatabase(token), which throws once the database is closed or the OperationToken is
 * cancelled, and getInstance returns null until initialize has run.
 */
package com.altarel.IMP.medialibrary;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.executor.ExecutorRegistry;
import com.altarel.IMP.medialibrary.executor.QueryTask;
import com.altarel.IMP.medialibrary.executor.ReconciliationTask;
import com.altarel.IMP.medialibrary.executor.TaskExecutor;
import com.altarel.IMP.medialibrary.sql.ColumnMapping;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.IMP.medialibrary.sql.MediaPropertyKeys;
import com.altarel.IMP.medialibrary.sql.SqlFieldMap;
import com.altarel.IMP.medialibrary.sql.UrlCursorReader;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Only one instance exists at a time: the constructor is private, initialize builds it, and the
 * static counter decides when releaseInstance tears it down.
 */
public final class MediaLibrary {


    /**
     * Null until the first initialize, and null again after the releaseInstance that brings the
     * counter to zero; getInstance hands it out without locking.
     */
    private static MediaLibrary instance;
    /**
     * Read once per instance when it is built; when true, executeBlockingQuery and fillGroupItems
     * log how many milliseconds they took.
     */
    boolean debugLogging = Logger.getLogLevel("RP-MediaLibrary") == 2;
    /**
     * Set by openDatabase and nulled by closeDatabase. openDatabase(token) returns it without a
     * null test; in sequential use that holds, because closeDatabase clears databaseOpened first
     * and checkNotAborted then throws before the field is read.
     */
    private DatabaseAccess database;
    private Context context;
    /**
     * Counts initialize calls not yet matched by releaseInstance; both are static synchronized, so
     * the class lock guards it.
     */
    private static int counter;
    /**
     * Set only after database.open returns and cleared before database.close, so a check made
     * while closing already sees the database as closed.
     */
    private boolean databaseOpened = false;
    /**
     * Cached library change time: markModified sets it to now, and getLastModified fills it from
     * the database only while it is null.
     */
    private Date lastModified;
    /**
     * Write pool: saveEntitiesAsync, updateEntitiesByQueryAsync and the ReconciliationTask that
     * waitForReconciliationSlot queues all run here, in the order the executor gives them.
     */
    private TaskExecutor executor;
    /**
     * Read pool used by queryAsyncWithToken. closeDatabase shuts down both pools.
     */
    private TaskExecutor readExecutor;
    /**
     * Base column sets that buildQueryFields picks by query type; they are filled in the
     * constructor and only read afterwards.
     */
    private MediaQueryOptions defaultEntities;

    private MediaQueryOptions groupEntities;
    private MediaQueryOptions shareEntities;
    private MediaQueryOptions notificationEntities;

    /**
     * Long date format taken from the system settings of the application context when the instance
     * is built; getDateFormat hands out this one object.
     */
    private DateFormat dateFormat;

    /**
     * Only initialize calls this, with the application context; the database is opened separately,
     * by openDatabase, right after.
     */
    private MediaLibrary(Context context) {
        databaseOpened = false;

        this.context = context;

        dateFormat = android.text.format.DateFormat.getLongDateFormat(context);

        // Every set starts with COMMON_KEY; the group, share and notification sets add their
        // type-specific keys on top.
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

        // Both pools are looked up by name in ExecutorRegistry rather than created here, so every
        // instance uses whatever the registry holds under those names.
        executor = (TaskExecutor) ExecutorRegistry.getExecutor("write pool");
        readExecutor = (TaskExecutor) ExecutorRegistry.getExecutor("read pool");
    }


    /**
     * queryAsync (MediaQuery)
     * Runs the query asynchronously on the read executor and reports the result to the listener.
     * @param query Query built from constraints.
     */
    public <T extends MediaRecord> void queryAsync(MediaQuery query, final MediaQueryListener<T> listener) {
        // Passes query type 1 and no token, so the query cannot be cancelled; a null listener
        // means nothing is scheduled at all.
        queryAsync(query, 1, listener);
    }

    /**
     * Builds the columns a plain, not device-sorted, query reads. When query.getAscending() is
     * true the base set is chosen by query type and each requested key is added if the type's
     * field map has a field for it; when false only defaultEntities is used. For example, an
     * ascending type 1 query asking for keys X and Y, where only X has a field, reads COMMON_KEY,
     * GROUP_KEY, GROUP_EXTRA_KEY and X.
     */
    private MediaQueryOptions buildQueryFields(MediaQuery query)
    {
        boolean ascending = query.getAscending();
        MediaQueryOptions options = new MediaQueryOptions(64);

        int type = query.getType();

        // The field map of the query's type decides which requested keys are real columns; keys it
        // has no field for are dropped without a warning.
        SqlFieldMap fieldMap = database.getSchema().getFieldMap(type);

        MediaQueryOptions property;

        if (ascending)
        {
            // Types 0 and 2 share the default set and types 4 and 5 the share set; any type
            // outside 0 to 5 raises AssertionError, but only on this ascending path.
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
            // getAscending is read again here, so a non-ascending query never adds its requested
            // keys and reads just the default set.
            for (PropertyKey key : query.getOptions())
            {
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
        // Only the first call builds the instance, from the application context rather than the
        // one passed in, and opens the database; later calls ignore their context and only count.
        if (counter == 0) {
            instance = new MediaLibrary(context.getApplicationContext());
            instance.openDatabase();
        }

        ++counter;
    }


    /**
     * Each call drops one reference. Reaching zero or below closes the database and executors,
     * resets the counter to zero so extra releases cannot leave it negative for a later
     * initialize, and clears the instance even if closing threw.
     */
    public static synchronized void releaseInstance() {
        --counter;
        if (counter <= 0) {
            if (instance != null) {
                try {
                    instance.closeDatabase();

                } catch (Exception e) {
                    // Closing errors are logged and swallowed so that the instance is still
                    // cleared below.
                    Logger.log("RP-MediaLibrary", "Exception during closing ", e);
                }
            }
            counter = 0;
            instance = null;
        }
    }

    /**
     * Not synchronized: returns whatever the static field holds, which is null before initialize
     * or after the last release.
     */
    public static MediaLibrary getInstance() {
        return instance;
    }

    /**
     * Clears databaseOpened before closing so checks racing the close fail with
     * IllegalStateException, and shuts both pools down even when the database was already null.
     */
    private synchronized void closeDatabase() {
        if (database != null) {
            Logger.log("RP-MediaLibrary", "Closing Media Library");
            databaseOpened = false;
            database.close();
            database = null;
        }
        readExecutor.shutdownNow();
        executor.shutdownNow();
    }

    /**
     * Idempotent: opens only when no DatabaseAccess exists, and sets databaseOpened only after
     * open has returned.
     */
    private synchronized void openDatabase() {
        if (database == null) {
            Logger.log("RP-MediaLibrary", "Opening Media Library");
            database = new DatabaseAccess(context);
            database.open();
            databaseOpened = true;
        }
    }


    /**
     * Unlike checkNotAborted this only reports; callers return an empty, 0 or -1 result instead of
     * throwing. It logs on every check that finds the database closed.
     */
    private boolean isDatabaseClosed() {
        boolean closed = !databaseOpened;
        if (closed) {
            Logger.log("RP-MediaLibrary", "CDatabase is not opened, aborting existing operations and not permitting new ones.");
        }

        return closed;
    }


    /**
     * Blocks the calling reconciliation until a marker task queued on the write pool has run, so
     * the reconciliation starts only after work queued there before it. Returns at once when the
     * database is closed.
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
            // isPending is tested again after every wake-up, so a spurious wake-up does not end
            // the wait early; interrupts are swallowed, so the caller cannot be interrupted out of
            // this wait.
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
        // Takes the current time; getLastModified then returns it without asking the database.
        lastModified = new Date();
    }

    /**
     * Tokens from here never batch notifications. OperationToken is an inner class, so it can only
     * be created through an instance.
     */
    public OperationToken createOperationToken() {
        return new OperationToken(false);
    }


    /**
     * Reads the stored date from the database only while the cached value is null. When the
     * database is closed, checkNotAborted throws IllegalStateException, null is returned and the
     * next call tries again.
     */
    public Date getLastModified() {
        if (lastModified == null) {
            try {
                // AbortedException is thrown undeclared; this lets it be caught here
                if (false) {
                    throw (AbortedException) null;
                }
                lastModified = openDatabase(null).getLastModified();

            } catch (IllegalStateException | AbortedException e) {
                // absorb - return null below
            }
        }

        return lastModified;
    }


    /**
     * checkNotAborted for the transactions whose catch blocks hand an abort on unwrapped: the same
     * checks, with the abort declared.
     */
    private void checkAborted(OperationToken operationToken) throws AbortedException {
        checkNotAborted(operationToken);
    }

    /**
     * The closed test comes first, so with a closed database IllegalStateException wins over an
     * aborted token. The abort goes through rethrow$, so this method need not declare
     * AbortedException, yet every caller can receive it.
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
     * Returns whether the two share states differ and, if they do, rewrites the updated entity's
     * state. The first saveType bit found picks one bit taken from the updated state: 4 picks bit
     * 1, 0x80 bit 4, 8 bit 8 and 0x10 bit 2; saveType 0 or 1 ORs both states. E.g. previous 5,
     * updated 2, saveType 4: (5 & ~1) | (2 & 1) = 4. Any other saveType leaves the updated state
     * as it is but still returns true.
     */
    private static boolean mergeSharingFlags(MediaRecord previousEntity, MediaRecord updatedEntity, int saveType) {
        boolean changed = false;

        if (previousEntity instanceof MediaEntity &&
                updatedEntity instanceof MediaEntity) {
            MediaEntity previous = (MediaEntity) previousEntity;
            MediaEntity updated = (MediaEntity) updatedEntity;

            // get previous, updated state flags
            int previousFlags = previous.getShareState();
            int updatedFlags = updated.getShareState();

            if (updatedFlags != previousFlags)
                changed = true;

            if (changed) {
                if ((saveType & 4) == 4) {
                    updated.setShareState(addShareState(previousFlags, updatedFlags, 1));
                } else if ((saveType & 0x80) == 128) {
                    updated.setShareState(addShareState(previousFlags, updatedFlags, 4));
                } else if ((saveType & 8) == 8) {
                    updated.setShareState(addShareState(previousFlags, updatedFlags, 8));
                } else if ((saveType & 0x10) == 16) {
                    updated.setShareState(addShareState(previousFlags, updatedFlags, 2));
                } else if (saveType == 0 || saveType == 1) {
                    // No specific flag applies, so the states are simply merged
                    updated.setShareState(previousFlags | updatedFlags);
                }
            }
        }

        return changed;
    }


    /**
     * Runs saveEntities without a token and drops an abort; a closed database is only logged
     * inside saveEntities, while other failures still arrive as RuntimeException.
     */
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
     * Queues the update on the write pool and returns at once. The task opens its own transaction,
     * marks it successful only if updateEntities returns, and hands any exception to the listener
     * instead of throwing. A null or empty list skips the database and the listener still gets a
     * null error.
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
                        // Uses the field directly, without openDatabase's closed and abort checks;
                        // the task carries no token.
                        database.beginTransaction();

                        updateEntities(entities, null);

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        // Runs after a failure too, so the transaction opened above is always
                        // ended.
                        database.endTransaction();
                    }
                }

                // The listener runs on the write-pool thread; exceptions it throws are logged so
                // they cannot escape the task.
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


    /**
     * Wraps the one entity in a list and saves it asynchronously; the listener is called once for
     * that list.
     */
    public <T extends MediaRecord> void saveEntity(T e, final MediaLibrarySaveListener listener) {
        List<T> list = new ArrayList<T>(1);
        list.add(e);

        saveEntitiesAsync(list, listener);
    }


    /**
     * Deletes each non-null entity with a positive id and returns the sum of rows DatabaseAccess
     * reports; ids of zero or less are only logged. A deleted group also loses the groups
     * getNestedGroups returns for it. E.g. ids 5, 0 and 7 each removing one row give 2. Runs
     * inside the caller's transaction, if there is one.
     */
    private <T extends MediaRecord> int deleteEntitiesWithToken(List<T> entities, OperationToken operationToken) {
        gatherRelatedEntities(entities, operationToken);

        int rc = 0;
        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
                if (entity != null) {
                    // Delete the entity from the DB
                    if (entity.getId() > 0) {
                        rc += openDatabase(operationToken).deleteEntity(entity);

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


    /**
     * Deletes inside one transaction and posts a removal notification only after the transaction
     * has ended and something was deleted. Returns -1 when an IllegalStateException reports the
     * database closed. The list must not be null, since the loop after the delete iterates it.
     * Other failures are wrapped in RuntimeException and the transaction is then not marked
     * successful.
     */
    public <T extends MediaRecord> int deleteEntitiesSafely(List<T> entities) {
        int rc = -1;
        try {
            database.beginTransaction();

            rc = deleteEntitiesWithToken(entities, null);

            // markModified is called at most once: the first MediaEntity whose device code has any
            // of the bits 0x8003 triggers it and ends the scan. E.g. device code 2 matches, device
            // code 4 doesn't.
            for (T entity : entities) {
                boolean updatedDate = false;
                if (entity instanceof MediaEntity) {
                    updatedDate = (((MediaEntity) entity).getDeviceCode() & 0x8003) != 0;
                }

                if (updatedDate) {
                    markModified();
                    break;
                }
            }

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
            MediaLibraryNotification.notifyRemoved(entities, this, null);
        }

        return rc;
    }


    /**
     * Inserts inside one transaction with insert mode 1, so every entity must be new: one that
     * already has a database id makes insertItem throw, the transaction is left unmarked and the
     * failure comes back as RuntimeException. Returns the rows added, or -1 when the database is
     * reported closed.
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

        // Notifies after endTransaction, and only when at least one row went in.
        if (rc > 0) {
            MediaLibraryNotification.notifyAdded(entities, this, null);
        }

        return rc;
    }


    /**
     * Mode 1 makes insertItem, insertItemGroup and insertParticipant refuse records that already
     * carry an id.
     */
    private <T extends MediaRecord> int insertEntitiesWithToken(List<T> entities,
                                                               OperationToken operationToken) {
        return insertEntities(entities, 1, operationToken);
    }


    /**
     * Updates each entity that isn't a virtual item and returns the summed row counts.
     * prepareForSave runs before updateEntity tests the id, so even entities without an id are
     * prepared. The list must not be null.
     */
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
     * Counts matching rows through DatabaseAccess.count without reading records. Returns -1 when
     * the database is closed, before or during the call; an abort is rethrown undeclared, and any
     * other failure is logged and wrapped in RuntimeException.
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

            count = openDatabase(operationToken).count(query);

        } catch (IllegalStateException e) {
            Logger.log("RP-MediaLibrary", "Ignoring operation in executeBlockingQuery since the DB is not opened.", e);

        } catch (AbortedException e1) {
            throw rethrow$(e1);

        } catch (Exception e2) {
            Logger.log("RP-MediaLibrary", "ExecuteBlockingQuery failed." + e2.getMessage(), e2);
            throw new RuntimeException(e2);

        }

        // start stays 0 when debugLogging is off, and this block doesn't run either, so no
        // duration is computed from it.
        if (debugLogging) {
            long duration = System.currentTimeMillis() - start;

            Logger.info("RP-MediaLibrary", "executeBlockingQuery " + query + " finished in : " + duration + " ms");
        }

        return count;
    }


    /**
     * Turns an abort into 0, while a closed database still gives -1 from executeBlockingQuery.
     */
    public int countEntities(MediaQuery query) {
        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            return executeBlockingQuery(query, null);
        } catch (AbortedException e) {
            return 0;
        }
    }


    /**
     * Turns each non-null record back into an unstored one: its id becomes 0, and an item is
     * removed from its EditableMediaItem and unlinked from it in both directions. updateEntity
     * skips records with id 0, so later saves of these objects don't write to the deleted rows.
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


    /**
     * Updates one record whose id is non-zero; negative ids pass here, while deletion needs a
     * positive id. stampModification sets its modification time to now and marks the library
     * modified before the write. Returns the rows DatabaseAccess reports, and 0 for a null record
     * or id 0.
     */
    private int updateEntity(MediaRecord entity,
                             OperationToken operationToken) {
        int rc = 0;

        if (entity != null) {
            if (entity.getId() != 0) {
                stampModification(entity, false);

                rc += openDatabase(operationToken).updateEntity(entity);
            } else {
                Logger.warn("RP-MediaLibrary", "MediaLibrary updateMediaItems trying to update item that has not ID, not saving: " + entity);
            }
        }

        return rc;
    }


    /**
     * Queues updateEntitiesByQueryWithToken on the write pool without a token. Only an
     * AbortedException reaches the listener as an error; a RuntimeException from the update leaves
     * run before the listener is called.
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


    /**
     * Runs on the caller's thread without a token and drops an abort.
     */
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


    /**
     * Applies the operations to every row the query matches, in one transaction. The token is
     * checked again after beginTransaction, so a cancel that came between opening and beginning
     * stops the update. A closed database is only logged, and no change notification is posted
     * here.
     */
    public <T extends MediaRecord> void updateEntitiesByQueryWithToken(MediaQuery query,
                                                                      List<UpdateOperation> operations,
                                                                      OperationToken operationToken) throws AbortedException {
        DatabaseAccess db = null;

        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            db = openDatabase(operationToken);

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
            // db stays null when openDatabase threw, so there is no transaction to end.
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    /**
     * Collects the records DatabaseAccess relates to each item or group by id; other record types
     * and nulls add nothing. Each lookup goes through openDatabase, so it throws on a cancelled
     * token or a closed database.
     */
    private <T extends MediaRecord> List<MediaRecord> gatherRelatedEntities(List<T> entities, OperationToken operationToken) {

        List<MediaRecord> gatheredList = new ArrayList<MediaRecord>();

        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
                if (entity != null) {
                    if (entity instanceof MediaItem) {

                        List<MediaRecord> gathered = openDatabase(operationToken).getItemRelatedEntities(entity.getId());
                        if (gathered != null) {
                            gatheredList.addAll(gathered);
                        }
                    } else if (entity instanceof MediaItemGroup) {
                        List<MediaRecord> gathered = openDatabase(operationToken).getGroupRelatedEntities(entity.getId());
                        if (gathered != null) {
                            gatheredList.addAll(gathered);
                        }
                    }
                }
            }
        }

        return gatheredList;
    }


    /**
     * Rewrites the stored links of each container with a positive id. Unless mergeMode has bit
     * 0x20 the old links are removed first; then one link per content item with a non-zero id is
     * added, each at position 0. E.g. mode 6144 has no 0x20 bit, so a story holding items 4 and 9
     * loses its old links and is linked to items 4 and 9.
     */
    private <T extends MediaEntity> void updateContainerLinks(List<T> entities, int mergeMode,
                                                            OperationToken operationToken) {
        boolean keepLinks = (mergeMode & 0x20) == 32;

        for (T entity : entities) {
            if (entity instanceof MediaContainer) {
                MediaContainer mediaContainer = (MediaContainer) entity;

                long cloudID = mediaContainer.getId();

                if (cloudID > 0) {
                    if (!keepLinks) {
                        // clear links to children before re-adding them
                        openDatabase(operationToken).removeLinks(cloudID, 0L);
                    }

                    List<MediaItem> contentItems = mediaContainer.getItems();
                    if (contentItems != null) {
                        for (MediaItem item : contentItems) {
                            long contentID = item.getId();
                            if (contentID != 0) {
                                openDatabase(operationToken).addLink(cloudID, contentID, 0);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Dispatches each record: groups and participants have their own insert paths, virtual items
     * are skipped with a warning and the rest go to insertItem. prepareForSave runs before the
     * type checks, so skipped virtual items are prepared too, and a null element fails there.
     * insertMode is passed on unchanged; the sum of rows written is returned.
     */
    private <T extends MediaRecord> int insertEntities(List<T> entities, int insertMode, OperationToken operationToken) {
        int rc = 0;

        if (entities != null && entities.size() > 0) {
            for (T entity : entities) {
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


    /**
     * Runs the query now and returns a result built from a cursor that is closed before this
     * returns, so DeviceSortedQueryResult and CursorQueryResult must take what they need in their
     * constructors. A closed database yields an empty result instead of an exception; an abort or
     * a construction failure throws.
     */
    public <T extends MediaRecord> MediaQueryResult<T> executeQuery(MediaQuery query, OperationToken operationToken) {
        if (this.isDatabaseClosed()) {
            return new EmptyMediaQueryResult<T>();
        }

        int type = query.getType();
        // Device sorting applies only to type 0 queries that ask for it; a device-dependent type 1
        // query, for example, takes the plain path.
        boolean devDependentOnly = query.isDeviceDependent() && type == 0;

        MediaQueryResult<T> emptyResult = new EmptyMediaQueryResult<T>();

        DatabaseAccess db = openDatabase(operationToken);

        checkNotAborted(operationToken);

        // Active devices are only needed for device dependent queries
        List activeDevices = devDependentOnly ? DeviceManager.getInstance().getDevices(-1) : new ArrayList<>();

        MediaQueryResult<T> queryResult = null;

        if (devDependentOnly) {
            // The device-sorted path builds its own column set and query instead of using
            // buildQueryFields.
            MediaQueryOptions queryColumns = DeviceSortedQueryResult.buildOptions(query, database.getSchema().getFieldMap(query.getType()));
            Set<String> queryFields = collectKeys(queryColumns);

            Cursor cursor = db.query(DeviceSortedQueryResult.buildQuery(query), queryFields);

            try {
                queryResult = new DeviceSortedQueryResult<T>(cursor, query, activeDevices, queryColumns, this);

            } catch (Exception e2) {
                Logger.log("RP-Application", "ExecuteBlockingQuery failed." + e2.getMessage(), e2);
                throw new RuntimeException(e2);

            } finally {
                // Closed whether or not construction succeeded; the result object outlives the
                // cursor.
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


    /**
     * Does nothing for a null listener. The query and its callback run on the read pool; any
     * exception from executeQuery, an abort included, reaches the listener as the error with a
     * null result, and exceptions the listener throws are logged.
     */
    @SuppressWarnings("unchecked")
    public <T extends MediaRecord> void queryAsyncWithToken(MediaQuery query,
                                                           int queryType, final OperationToken operationToken,
                                                           final MediaQueryListener<T> listener) {
        if (listener == null) {
            return;
        }

        final MediaQuery finalQuery = query;
        final int finalQueryType = queryType;
        final MediaLibrary library = this;

        // queryType, the listener and the query are also handed to the QueryTask constructor.
        readExecutor.execute(new QueryTask(finalQueryType, listener, query) {

            @Override
            public void run() {
                MediaQueryResult<T> queryResult = null;
                Exception error = null;

                try {
                    queryResult = executeQuery(finalQuery, operationToken);

                } catch (Exception e) {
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


    /**
     * Runs without a token and returns 0 for an abort.
     */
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
     * Deletes every row the query matches in one transaction and returns the count. Returns 0
     * without touching the database when it is closed, and also when it is reported closed during
     * the call. Failures other than an abort or a closed database are not caught here and
     * propagate unchanged.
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
            db = openDatabase(operationToken);

            db.beginTransaction();

            checkNotAborted(operationToken);

            rc = db.deleteByQuery(query);

            db.setTransactionSuccessful();

        } catch (IllegalStateException e) {
            Logger.log("RP-MediaLibrary", "Ignoring operation in deleteEntities since the DB is not opened.", e);

        } catch (AbortedException e) {
            // The abort comes undeclared from checkNotAborted; catching it here only adds the log
            // line before passing it on.
            Logger.log("RP-MediaLibrary", "Operation aborted.");
            throw e;

        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        // The notification names only the query's type, not the deleted records, and is sent after
        // the transaction has ended.
        if (rc > 0) {
            MediaLibraryNotification.notifyWithType(query.getType(), this, null);
        }

        return rc;
    }


    /**
     * Drops cloud entities without a CvId, then sorts in place by compareEntities, the order both
     * merge walks in reconcileLists and reconcileEntities need. The list must be modifiable; null
     * is ignored.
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

    /**
     * Sorts by shared id, then by modification date when both participants have one, so among
     * equal ids the latest-modified participant comes last; mergeParticipants keeps that last one.
     */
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


    /**
     * Runs executeQuery without a token and answers an abort with an empty result; a closed
     * database also gives an empty result through executeQuery.
     */
    public <T extends MediaRecord> MediaQueryResult<T> queryAll(MediaQuery query) {
        try {
            // AbortedException is thrown undeclared; this lets it be caught here
            if (false) {
                throw (AbortedException) null;
            }
            return executeQuery(query, null);
        } catch (AbortedException e) {
            return new EmptyMediaQueryResult<>();
        }
    }


    /**
     * Direct DatabaseAccess lookup, without the closed or abort checks.
     */
    ItemResult findEntity(MediaRecord key)
    {
        return database.findEntity(key);
    }

    <T extends MediaRecord> T readEntity(MediaQuery query, Cursor cursor, List<String> excludeProperties, OperationToken aToken) throws AbortedException {

        boolean loadRelations = query.getLimit(1) > 0;

        switch (query.getType()) {
            case 0:
                MediaItem mediaItem = openDatabase(aToken).readRecord(cursor, MediaItem.class);
                if (loadRelations) {
                    loadItemRelations(mediaItem, query, aToken);
                }

                return (T) mediaItem;
            case 1:
                // Groups come back as the class they were stored as (a story is a RealTimesGroup).
                MediaContainer mediaItemGroup = openDatabase(aToken).readRecord(cursor, MediaContainer.class);
                if (loadRelations && mediaItemGroup instanceof MediaItemGroup) {
                    fillGroupItems((MediaItemGroup) mediaItemGroup, query, excludeProperties, aToken);
                }
                // Runs only when relations were requested and the container still has no items,
                // either after fillGroupItems or because it isn't a MediaItemGroup; such a
                // container gets its items from its container links.
                if (loadRelations && (mediaItemGroup.getItems() == null || mediaItemGroup.getItems().isEmpty())) {
                    // a story's items (a suggested collage's too) are its container links (updateContainerLinks)
                    mediaItemGroup.setItems((List) openDatabase(aToken).getContainerItems(mediaItemGroup.getId()));
                }

                return (T) mediaItemGroup;
            case 2:
                ShareParticipant shareParticipant = openDatabase(aToken).readRecord(cursor, ShareParticipant.class);
                if (loadRelations) {
                    fillParticipant(shareParticipant, query, excludeProperties, aToken);
                }

                return (T) shareParticipant;
            case 3:
                return (T) openDatabase(aToken).readRecord(cursor, Notification.class);
            case 4:
                SharedItemRecord sharedItemRecord = openDatabase(aToken).readRecord(cursor, SharedItemRecord.class);
                if (loadRelations) {
                    fillSharedItemRelations(sharedItemRecord, query, aToken);
                }

                return (T) sharedItemRecord;
            case 5:
                ShareRecord shareRecord = openDatabase(aToken).readRecord(cursor, ShareRecord.class);
                if (loadRelations) {
                    fillShareRecordRelations(shareRecord, query, aToken);
                }

                return (T) shareRecord;
            case 6:
                return (T) openDatabase(aToken).readRecord(cursor, Person.class);
            case 7:
                return (T) openDatabase(aToken).readRecord(cursor, MediaCollection.class);
            default:
                throw new IllegalArgumentException("unknown query type: " + query.getType());
        }

    }

    /**
     * Helper function to propagate the metadata of a MediaRecord into another MediaRecord
     *
     * @param from
     * @param to
     * @param direction
     */
    private void propagateMetadata(MediaRecord from, MediaRecord to, int direction) {
        if (to instanceof MediaEntity) {
            MediaEntity fromEntity = (MediaEntity) from;
            MediaEntity toEntity = (MediaEntity) to;

            boolean isMediaCollection = toEntity instanceof MediaItemGroup;
            boolean isMediaItem = toEntity instanceof MediaItem;
            Date fromAddedDate = fromEntity != null ? fromEntity.getDateProperty(MediaEntity.ADDED_DATE) : null;
            Date toAddedDate = toEntity.getDateProperty(MediaEntity.ADDED_DATE);

            // Groups other than albums keep an added date they already have and only fill a
            // missing one, from the stored record if it has one, else now. Every other entity
            // takes the stored added date when there is one, and falls back to now only when it
            // has none itself.
            if (isMediaCollection && !(toEntity instanceof Album)) {
                if (toAddedDate == null) {
                    if (fromAddedDate == null){ // neither record has an added date
                        toEntity.setAddedDate(new Date());
                    } else { // only fromEntity has an added date, propagate it
                        toEntity.setAddedDate(fromAddedDate);
                    }
                }
            } else {
                if (fromAddedDate != null) {
                    toEntity.setAddedDate(fromAddedDate);
                } else {
                    if (toAddedDate == null)
                        toEntity.setAddedDate(new Date());
                }
            }
            // Items take the longer duration (stored 12.5 against 10 gives 12.5) and a positive
            // pending resolution count from the stored item, unless their own count is among their
            // changed properties.
            if (isMediaItem) {
                MediaItem fromItem = (MediaItem) fromEntity;
                MediaItem toItem = (MediaItem) toEntity;
                double fromDuration = fromItem != null ? fromItem.getDuration() : 0;
                if (fromDuration > 0 && fromDuration > toItem.getDuration()) {
                    toItem.setDuration(fromDuration);
                }
                int fromPendingResolution = fromItem != null ? fromItem.getPendingResolutionCount() : 0;
                if (fromPendingResolution > 0) {
                    if (toItem.getChangedProperties().includes(MediaItem.PENDING_RESOLUTION_COUNT)) {
                        Logger.warn("RP-MediaLibrary", "Obsolete code path, please remove!");
                    } else {
                        toItem.setPendingResolutionCount(fromPendingResolution);
                    }
                }
            }
            int directionSign = resolveDirection(direction);
            if (directionSign > 0) {
                // Keep the greater of the two modification dates
                if (isMediaItem) {
                    MediaItem fromItem = (MediaItem) fromEntity;
                    MediaItem toItem = (MediaItem)  toEntity;
                    long lastModificationDate = fromItem != null && fromItem.getLastModificationDate() != null ?
                            fromItem.getLastModificationDate().getTime() : 0;
                    long releaseDate = toItem.getReleaseDate() != null ? toItem.getReleaseDate().getTime() : 0;
                    long addedDate = toItem.getLibraryInsertionDate() != null ? toItem.getLibraryInsertionDate().getTime() : 0;
                    long toDate = toItem.isUndated() ? 1 : addedDate;
                    toDate = Math.max(toDate, releaseDate);
                    if (toDate == 0) toDate = System.currentTimeMillis();

                    if (lastModificationDate != toDate) {
                        lastModificationDate = fromItem != null ? Math.max(toDate, lastModificationDate) : toDate;
                        toItem.setLastModificationDate(new Date(lastModificationDate));
                    }
                } else {
                    // Other entities take the later of their own modification and added dates, now
                    // when both are missing, and store it only when it differs from the stored
                    // record's modification date. E.g. no own modification date, added 300 and a
                    // stored modification of 300 leave the modification date unset.
                    Date lastModifiedDate = fromEntity != null ? fromEntity.getDateProperty(MediaEntity.LAST_MODIFICATION_DATE) : null;
                    long lastModificationDate = lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
                    Date addedDate = toEntity.getDateProperty(MediaEntity.ADDED_DATE);
                    long theAddedDate = addedDate != null ? addedDate.getTime() : 0;
                    lastModifiedDate = toEntity.getDateProperty(MediaEntity.LAST_MODIFICATION_DATE);
                    long toDate = lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
                    toDate = Math.max(toDate, theAddedDate);

                    if (toDate == 0) toDate = System.currentTimeMillis();
                    if (toDate != lastModificationDate) {
                        toEntity.setLastModificationDate(new Date(toDate));
                    }
                }
            } else if (directionSign < 0) {
                // Clear the modification date of the media item
                if (isMediaItem) {
                    MediaItem toItem = (MediaItem)  toEntity;
                    toItem.setLastModificationDate((Date) null);
                }
            }
        }
    }

    /**
     * A positive number in the sim_device_storage_size setting is returned instead of the
     * database's figure. The parse sits outside the try, so only failures of the database read are
     * logged and turned into 0.
     */
    public long getLocalLibrarySize() {
        String sizeSettingValue = AppSettings.getString("sim_device_storage_size", "");
        if (!sizeSettingValue.equals("")) {
            long returnValue = Long.valueOf(sizeSettingValue);
            if (returnValue > 0) {
                return returnValue;
            }
        }

        try {
            return openDatabase(null).getLibrarySize();
        }
        catch (Exception e) {
            Logger.error("RP-MediaLibrary", "Exception occurred while calculating local library size", e);
        }

        return 0;
    }

    /**
     * Ignores null; the row count from addEntities is dropped, so a closed database goes unnoticed
     * by the caller.
     */
    public <T extends MediaRecord> void addEntity(T entity) {
        if (null == entity) {
            return;
        }

        List<T> entities = new ArrayList<T>(1);
        entities.add(entity);
        addEntities(entities);
    }

    /**
     * Updates synchronously in one transaction: the token is checked after beginTransaction, an
     * abort is rethrown as declared, a closed database is only logged, and anything else is
     * wrapped in RuntimeException. No notification is posted.
     */
    public <T extends MediaRecord> void saveEntities(List<T> entities, OperationToken token) throws AbortedException {
        DatabaseAccess database = null;
        try {
            database = openDatabase(token);

            database.beginTransaction();

            checkAborted(token);

            updateEntities(entities, token);

            database.setTransactionSuccessful();
        } catch (IllegalStateException ex) {
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
        } catch (AbortedException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (null != database) {
                database.endTransaction();
            }
        }
    }

    /**
     * Refills the participant lists of a stored item from the database. Limit slot 3 with
     * share-state bit 2 gates the other participants, and slot 2 with bit 4 the share
     * participants; a list that qualifies is cleared first, so an empty answer leaves it empty.
     * E.g. share state 6 with both slots positive refills both lists, state 2 only the other
     * participants. A positive slot 4 also refills the group names.
     */
    private void loadItemRelations(MediaItem item, MediaQuery query, OperationToken token) throws AbortedException {
        checkNotAborted(token);

        // the share records hold the item's row id
        long remoteId = item.getId();

        int otherParticipantsLimit = query.getLimit(2);
        int sharedGroupsLimit = query.getLimit(3);

        if (remoteId > 0) {
            // Get other participants for collaborative items;
            if (sharedGroupsLimit > 0 &&
                    (item.getShareState() & 2) == 2) {
                List<MediaRecord> otherParticipants = openDatabase(token).queryOtherParticipants(remoteId, query);

                int otherParticipantsCount = otherParticipants.size();
                item.getOtherParticipants().clear();
                if (otherParticipantsCount > 0) {
                    List<ShareParticipant> shareParticipants = new ArrayList<ShareParticipant>(otherParticipantsCount);
                    for (MediaRecord participant : otherParticipants) {
                        checkNotAborted(token);

                        if (participant instanceof ShareParticipant) {
                            ShareParticipant participantObject = (ShareParticipant) participant;
                            shareParticipants.add(participantObject);
                        }
                    }
                    item.setOtherParticipants(shareParticipants);
                }
            }

            if (otherParticipantsLimit > 0 &&
                    (item.getShareState() & 4)
                            == 4) {
                List<MediaRecord> shareParticipants = openDatabase(token).queryShareParticipants(remoteId, query);
                item.getShareParticipants().clear();
                int shareParticipantsCount = shareParticipants.size();
                if (shareParticipantsCount > 0) {
                    List<ShareParticipant> shareParticipantObjList = new ArrayList<ShareParticipant>(shareParticipantsCount);
                    for (MediaRecord participant : shareParticipants) {
                        checkNotAborted(token);

                        if (participant instanceof ShareParticipant)
                        {
                            ShareParticipant participantObject = (ShareParticipant)participant;
                            shareParticipantObjList.add(participantObject);
                        }
                    }
                    item.setShareParticipants(shareParticipantObjList);
                }
            }

            if (query.getLimit(4) > 0) {
                fillGroupNames(item, query, token);
            }
        }
    }

    /**
     * Column names of the options; keys with the same name collapse into one entry.
     */
    private Set<String> collectKeys(MediaQueryOptions queryOptions) {
        Set<String> keys = new HashSet<String>(queryOptions.size());
        for (PropertyKey key : queryOptions) {
            keys.add(key.getName());
        }

        return keys;
    }

    /**
     * Execute a query for a list of URLs synchronously.
     */
    public List<URL> queryUrls(long afterRemoteId, int limit, OperationToken token) throws AbortedException {

        if (isDatabaseClosed()) return new ArrayList<URL>();

        List<URL> list = new ArrayList<URL>();

        Cursor cursor = null;
        try {
            DatabaseAccess database = openDatabase(token);
            checkAborted(token);

            cursor = database.queryUrls(afterRemoteId);
            list = UrlCursorReader.readUrls(cursor, limit);
        } catch (IllegalStateException ex) {
            Logger.error("RP-MediaLibrary", "Ignoring operation in executeBlockingQuery since the DB is not opened.", ex);
        } catch (AbortedException ex) {
            Logger.debug("RP-MediaLibrary", "ExecuteBlockingQuery aborted.");
            throw ex;
        } catch (Exception ex) {
            Logger.error("RP-MediaLibrary", "ExecuteBlockingQuery failed." + ex.getMessage(), ex);
            throw new RuntimeException(ex);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reconcile the items and item groups of a device with the library
     *
     * @param deviceId
     * @param potentialNewItems
     * @param potentialNewItemGroups
     */
    public int reconcileDevice(String deviceId, Collection<MediaItem> potentialNewItems, Collection<MediaItemGroup> potentialNewItemGroups) {
        try {
            return reconcileDeviceWithIdentifier(deviceId, potentialNewItems, potentialNewItemGroups, null, 0, null);
        } catch (AbortedException ex){
            return 256;
        }
    }

    /**
     * Reconciles everything stored for one device with the items and groups it reports, in one
     * transaction after waiting for a reconciliation slot. With strategy bit 1 the device's stored
     * records are deleted and all reported ones inserted; otherwise stored and reported records
     * are diffed by key. Deletes, updates and inserts are applied in that order, then group and
     * sharing relationships are rebuilt when something changed. Returns 4 when rows changed and 0
     * otherwise, also when the database was reported closed.
     */
    public int reconcileDeviceWithIdentifier(String deviceId, Collection<MediaItem> potentialNewItems, Collection<MediaItemGroup> potentialNewItemGroups,
                                               HashSet<PropertyKey> propertiesForReconciliation, int reconciliationStrategy, OperationToken token) throws AbortedException {
        int changeCount = -1;

        // validRemoteEntities receives the records to insert, changedEntities those to delete and
        // remoteOnlyEntities those to update, as the calls below pass them.
        List<MediaRecord> changedEntities = new ArrayList<MediaRecord>();
        List<MediaRecord> validRemoteEntities = new ArrayList<MediaRecord>();
        List<MediaRecord> remoteOnlyEntities = new ArrayList<MediaRecord>();
        DatabaseAccess databaseAccess = null;
        // DeviceManager's type for this device, 0 when unknown; it is passed on as the
        // which_fields value.
        int deviceType = getDeviceLevel(deviceId);

        Logger.info("RP-CloudLibRefresh", "reconcileDeviceWithIdentifier starting from deviceId: " + deviceId);
        Logger.debug("RP-MediaLibrary", "reconcileDeviceWithIdentifier starting from deviceId: " + deviceId);

        try {
            waitForReconciliationSlot();

            databaseAccess = openDatabase(token);
            // Perform Item reconciliation
            databaseAccess.beginTransaction();

            checkAborted(token);

            boolean didChange = false;
            List<MediaItem> allPotentialNewItems = null;
            List<MediaItemGroup> allPotentialNewItemGroups = null;
            if (null != potentialNewItems) {
                MediaQuery query = new MediaQuery(0);
                query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));

                allPotentialNewItems = new ArrayList<MediaItem>(potentialNewItems);

                // Strategy bit 1 drops all of the device's stored items (deleteByQuery begins and
                // ends its own transaction on the same DatabaseAccess) and queues every reported
                // item for insertion; collectNewItems returns true for any non-null list, even an
                // empty one.
                if ((reconciliationStrategy & 1) != 0) {
                    deleteByQuery(query);
                    didChange = collectNewItems(allPotentialNewItems, deviceType, validRemoteEntities, reconciliationStrategy, token);
                } else {
                    // reconcileEntities sorts both lists again with compareEntities before walking
                    // them.
                    query.addSortKey(new MediaSortOrder(MediaEntity.IDENTIFIER, true));
                    List<MediaRecord> recordsFromDb = MediaQueryResult.toList(executeQuery(query, token));
                    didChange = reconcileWithIdentifiers(recordsFromDb, allPotentialNewItems, deviceType, propertiesForReconciliation,
                            validRemoteEntities, changedEntities, remoteOnlyEntities, reconciliationStrategy, token);
                }

            }

            if (null != potentialNewItemGroups) {
                MediaQuery query = new MediaQuery(1);
                query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));

                // Only stored groups whose GROUP_TYPE is one of 8, 16, 32 or 64 take part, matched
                // with predicate operator 6.
                List<Integer> groupTypes = new ArrayList<Integer>();
                groupTypes.add(Integer.valueOf(8));
                groupTypes.add(Integer.valueOf(16));
                groupTypes.add(Integer.valueOf(32));
                groupTypes.add(Integer.valueOf(64));
                query.addPredicate(new MediaPropertyPredicate(groupTypes, MediaItemGroup.GROUP_TYPE, 6));

                allPotentialNewItemGroups = new ArrayList<MediaItemGroup>(potentialNewItemGroups);
                // When a set was passed, the two default keys are added to the caller's set
                // itself, so propertiesForReconciliation grows as a side effect.
                HashSet<PropertyKey> existingAdditionalProprties = withDefaultProperties(propertiesForReconciliation);
                if ((reconciliationStrategy & 1) != 0) {
                    deleteByQuery(query);
                    didChange |= collectNewItems(allPotentialNewItemGroups, deviceType, validRemoteEntities, reconciliationStrategy, token);
                } else {
                    query.addSortKey(new MediaSortOrder(MediaEntity.IDENTIFIER, true));
                    // With slots 5 and 4 at zero, fillGroupItems reads neither items nor
                    // collections for the stored groups should their relations be loaded.
                    query.setLimit(5, 0);
                    query.setLimit(4, 0);

                    List<MediaRecord> groupRecordsFromDb = MediaQueryResult.toList(executeQuery(query, token));

                    // The same set again, now also holding the three RealTimesGroup keys; it goes
                    // to computeChanges, and for matched groups that changed copyItemFields takes
                    // the stored values of these keys into the reported groups.
                    HashSet<PropertyKey> groupAdditionalRTProperties = addRealTimesGroups(withDefaultProperties(existingAdditionalProprties));
                    didChange |= reconcileWithIdentifiers(groupRecordsFromDb, allPotentialNewItemGroups, deviceType, groupAdditionalRTProperties,
                            validRemoteEntities, changedEntities, remoteOnlyEntities, reconciliationStrategy, token);
                }
            }

            // Deletes first, then updates, then inserts with mode 5: bit 1 accepts only new
            // records and bit 4 stores groups without their items.
            changeCount = deleteEntitiesWithToken(changedEntities, token) + updateEntities(remoteOnlyEntities, token);
            changeCount += insertEntities(validRemoteEntities, 5, token);

            // Perform relationship reconciliation
            if ((didChange || changeCount > 0) && potentialNewItems != null) {
                changeCount += reconcileByKey(deviceId, allPotentialNewItems, null, remoteOnlyEntities, reconciliationStrategy, token);
            }

            if ((didChange || changeCount > 0) && potentialNewItemGroups != null) {
                changeCount += reconcileByKey(deviceId, allPotentialNewItemGroups, null, remoteOnlyEntities,
                        reconciliationStrategy | 0x100, token);
            }

            databaseAccess.setTransactionSuccessful();

        } catch (IllegalStateException ex) {
            changeCount = -1;
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
        } catch (AbortedException ex) {
            Logger.warn("RP-MediaLibrary", "Aborted reconcilatoin.");
            throw ex;
        } catch (Exception ex) {
            Logger.error("RP-MediaLibrary", "ML:reconcileDeviceWithIdentifier exception", ex);
            throw new RuntimeException(ex);
        } finally {
            if (null != databaseAccess) {
                databaseAccess.endTransaction();
            }
        }

        // handleChangedEntities receives the deleted records: it resets their ids and marks the
        // library modified before the notification goes out.
        if (changeCount > 0) {
            handleChangedEntities(changedEntities);
            MediaLibraryNotification.notifyIfChanged(validRemoteEntities, changedEntities, remoteOnlyEntities,
                    this, token);

            Logger.info("RP-CloudLibRefresh", "reconcileDeviceWithIdentifier changeRowCount = " + changeCount + " deviceId: " + deviceId);
            Logger.debug("RP-MediaLibrary", "reconcileDeviceWithIdentifier changeRowCount = " + changeCount + " deviceId: " + deviceId);
        } else {
            Logger.info("RP-CloudLibRefresh", "Nothing changed in the reconcileDeviceWithIdentifier!" + deviceId);
            Logger.debug("RP-MediaLibrary", "Nothing changed in the reconcileDeviceWithIdentifier!" + deviceId);
        }

        // Only 4 or 0 is returned here; the -1 of a closed database reads as no change.
        return changeCount > 0 ? 4 : 0;
    }

    // Returns the groups that contain the given MediaItem.
    public List<MediaItemGroup> getContainingGroups(MediaItem item) {
        List<MediaItemGroup> groups = new ArrayList<MediaItemGroup>();
        long remoteId = item.getId();
        // The group links hold the item's row id; 0 (an item not stored) is in no group, and the
        // database is not asked. Non-group records are dropped.
        if (remoteId != 0) {
            for (MediaRecord entity : database.findGroupsContaining(remoteId)) {
                if (entity instanceof MediaItemGroup) {
                    groups.add((MediaItemGroup) entity);
                }
            }
        }
        return groups;
    }

    /**
     * A record without a modification date is never older; a dated one is older than an undated
     * one or a later date. E.g. dates 10 and 20 give true, 20 and none give true, none and 20 give
     * false.
     */
    private <T extends MediaRecord> boolean isOlderThan(T e1, T e2) {
        Date lastModifiedDate1 = e1 instanceof MediaEntity ? ((MediaEntity)e1).getDateProperty(MediaEntity.LAST_MODIFICATION_DATE) : null;
        Date lastModifiedDate2 = e2 instanceof MediaEntity ? ((MediaEntity)e2).getDateProperty(MediaEntity.LAST_MODIFICATION_DATE) : null;

        return (lastModifiedDate1 == null) ? false : (lastModifiedDate2 == null) ? true : lastModifiedDate1.before(lastModifiedDate2);
    }

    /**
     * DeviceManager's type for the device, 0 for a null or unknown id.
     */
    private int getDeviceLevel(String guid) {
        Device device = null;
        if (guid != null && (device = DeviceManager.getInstance().getDevice(guid)) != null) {
            return device.getType();
        }
        return 0;
    }

    /**
     * Orders two records by share state. Equal states give 0; if only one has bit 1 it ranks
     * higher; if both have it the larger state ranks higher; if neither has it, 0. E.g. 3 against
     * 1 gives 1, 1 against 3 gives -1, 2 against 4 gives 0.
     */
    private <T extends MediaRecord> int compareSharing(T e1, T e2) {
        int shareState1 = e1 instanceof MediaEntity ? ((MediaEntity)e1).getShareState() : 0;
        int shareState2 = e2 instanceof MediaEntity ? ((MediaEntity)e2).getShareState() : 0;
        if (shareState1 == shareState2) return 0;

        boolean currentSharedItem = (shareState1 & 1) == 1;
        boolean remoteSharedItem = (shareState2 & 1) == 1;

        if (currentSharedItem && remoteSharedItem) {
            if (shareState1 > shareState2)
                return 1;
        } else if (!currentSharedItem && !remoteSharedItem) {
            return 0;
        } else if (currentSharedItem) {
            return 1;
        }

        return -1;
    }

	/**
	 * Merges the properties, results and relations of the source record into the result record.
	 */
    public static <T extends MediaRecord> void mergeEntities(T result, T source, int entityPropertyCoverage) {
        if (result instanceof MediaItem) {
            mergeEntityProperties(source, result, entityPropertyCoverage);
        } else if (result instanceof MediaItemGroup) {
            mergeEntityProperties(source, result, entityPropertyCoverage);
        } else if (result instanceof ShareParticipant) {
            mergeParticipantProperties(source, result, entityPropertyCoverage);
        }

        ItemResult resultIR = result.getItemResult();
        ItemResult sourceIR = source.getItemResult();
        
        // A copy of the result's own ItemResult is merged back after the source's, so the result's
        // earlier state is applied last.
        ItemResult originalResultIR = new ItemResult(resultIR);
        resultIR.merge(sourceIR);
        resultIR.merge(originalResultIR);
        
        if (result instanceof MediaItem && source instanceof MediaItem) {
        	MediaItem resultItem = (MediaItem) result;
        	MediaItem sourceItem = (MediaItem) source;
        	
        	// Source relations are appended to the result's lists as they are, without checking
        	// for ones already present.
        	resultItem.getContainingGroups().addAll(sourceItem.getContainingGroups());
        	resultItem.getPrimaryRelations().addAll(sourceItem.getPrimaryRelations());
        	resultItem.getSecondaryRelations().addAll(sourceItem.getSecondaryRelations());
        } else if (result instanceof MediaItemGroup && source instanceof MediaItemGroup) {
        	MediaItemGroup resultGroup = (MediaItemGroup) result;
        	MediaItemGroup sourceGroup = (MediaItemGroup) source;
        	
        	resultGroup.getMemberItems().addAll(sourceGroup.getMemberItems());
        	resultGroup.getPrimaryRelations().addAll(sourceGroup.getPrimaryRelations());
        	resultGroup.getSecondaryRelations().addAll(sourceGroup.getSecondaryRelations());
        }
    }
    
    /**
     * Adds the two default keys to the given set, creating one for null; the caller's set is
     * changed in place and also returned.
     */
    private HashSet<PropertyKey> withDefaultProperties(HashSet<PropertyKey> excludedProperties) {
    	if (excludedProperties == null) {
    		excludedProperties = new HashSet<PropertyKey>();
    	}
    	
    	excludedProperties.add(MediaItemGroup.DEFAULT_GROUP_PROPERTY);
    	excludedProperties.add(MediaEntity.DEFAULT_ENTITY_PROPERTY);
    	
    	return excludedProperties;
    }
    
    /**
     * Appends each non-null persistent id; a null list or target list does nothing.
     */
    private <T extends MediaEntity> void collectNames(List<T> entities, ArrayList<String> identifiers) {
    	if (entities != null && identifiers != null) {
        	for (T t : entities) {
        		String persistentId = t.getPersistentId();
        		if (persistentId != null) {
        			identifiers.add(persistentId);
        		}
        	}
        }
    }

    /**
     * Get the DateFormat object associated with the library.
     */
    DateFormat getDateFormat() {
    	return this.dateFormat;
    } 
    
    /**
     * Reconcile a list of people with the people stored in the media library.
     * Stored people without a valid CV id are deleted.
	 * @param people a list of people to update the media library with
	 * @param token the operation token
	 */
    public void reconcilePeople(List<Person> people, OperationToken token) throws AbortedException {
        Logger.info("RP-COVI", "Reconcile people:");

        MediaQuery mq = new MediaQuery(6);
        mq.addSortAt(new MediaSortOrder(Person.CV_ID, true), 6);
        MediaQueryResult result = executeQuery(mq, token);
        
        List<Person> validResultList = new ArrayList<Person>(result.size());
        List<Person> deletionList = new ArrayList<Person>();
        
        Iterator<Person> it = result.iterator();
        while (it.hasNext()) {
        	Person p = it.next();
        	
        	if (!IMPUtil.isNotEmpty(p.getCvId())) {
        		deletionList.add(p);
        	} else {
        		validResultList.add(p);
        	}
        }
        
        if (deletionList.size() > 0) {
        	Logger.error("RP-MediaLibrary", "Reconcile error - deleted entities with invalid CvId");
        	deleteEntities(deletionList);
        }
 
        reconcile(people, validResultList, token);
    }
	
	/**
	 * Reconciles one group of a device and, when mediaItems is given, the items filed under it, in
	 * one transaction after waiting for a slot. The group is diffed and written first, so an
	 * inserted group already has the database id the item pass needs. Items leaving the group are
	 * unlinked, and deleted only when no other group still holds them. A null group returns before
	 * any database work.
	 */
	public void reconcileSingleGroup(String deviceId, 
									 Collection<MediaItem> mediaItems, 									 
									 MediaItemGroup g, 
									 int whichChildrenCoverage,
									 HashSet<PropertyKey> allProperties,
									 OperationToken token) throws AbortedException {
		List<MediaRecord> insert = new ArrayList<MediaRecord>();
		List<MediaRecord> delete = new ArrayList<MediaRecord>();
		List<MediaRecord> update = new ArrayList<MediaRecord>();
		List<MediaItemGroup> groupList = new ArrayList<MediaItemGroup>(1);
		List<MediaItem> noItems = new ArrayList<MediaItem>();
		
		int deviceLevel = getDeviceLevel(deviceId);
		String deviceIdLabel = "deviceId";
		
		Logger.debug("RP-MediaLibrary", "reconcileSingleGroup starting from "+deviceIdLabel+": "+deviceId);
		if (g == null) {
			return;
		}
		
		DatabaseAccess db = null;
		int changeRowCount = 0;
		
		try {
			waitForReconciliationSlot();
			
			db = openDatabase(token);
			
			db.beginTransaction();
		
			checkNotAborted(token);
			
			// changes caused by the group itself
			List<MediaRecord> groupInsert = new ArrayList<MediaRecord>();
			List<MediaRecord> groupDelete = new ArrayList<MediaRecord>();
			List<MediaRecord> groupUpdate = new ArrayList<MediaRecord>();
			
			// Query the stored copy of the group being reconciled
			MediaQuery mq = new MediaQuery(1);
			mq.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
			mq.addPredicate(new MediaPropertyPredicate(g.getPersistentId(), MediaEntity.PERSISTENT_ID, 0));
			MediaSortOrder sortOrder = new MediaSortOrder(MediaEntity.PERSISTENT_ID, true);
			mq.addSortKey(sortOrder);
			// Zero item and collection limits, so the stored group is compared by its own
			// properties only.
			mq.setLimit(5, 0);
			mq.setLimit(4, 0);
			
			// The group id choice below uses this list only when exactly one stored group came
			// back.
			List<MediaItemGroup> subGroups = MediaQueryResult.toList(executeQuery(mq, token));
			
			groupList.add(g);
			withDefaultProperties(allProperties);
			
			// The group's own changes are collected apart from the items' so they can be merged
			// into the notification lists only when something changed.
			boolean childrenChanged = reconcileWithIdentifiers(subGroups, groupList, deviceLevel, allProperties,
					groupInsert, groupDelete, groupUpdate, whichChildrenCoverage, token);
			
			changeRowCount = deleteEntitiesWithToken(groupDelete, token);
			changeRowCount += updateEntities(groupUpdate, token);
			// Mode 5 inserts the group as a new record without its items; insertItemGroup sets its
			// new id on it.
			changeRowCount += insertEntities(groupInsert, 5, token);
			
			long groupId;
			List<MediaItem> itemsToCheck;
			
			if (mediaItems != null) {
				List<MediaItem> result = new ArrayList<MediaItem>(mediaItems);
				
				ArrayList<String> groupIds = new ArrayList<String>(1);
				groupIds.add(g.getPersistentId());
				
				ArrayList<String> deviceIds = new ArrayList<String>(1);
				deviceIds.add(deviceId);
				
				// Stored items of this device filed under this group's persistent id, in
				// persistent-id order.
				MediaQuery itemQuery = MediaQuery.queryByCategories(groupIds, deviceIds, sortOrder);
				
				List<MediaItem> allItems = MediaQueryResult.toList(executeQuery(itemQuery, token));
			
				childrenChanged |= reconcileWithIdentifiers(allItems, result, deviceLevel, allProperties,
						insert, delete, update, whichChildrenCoverage, token);
				
				// the database ID of the group is taken from the first single-entry list that provides one
				groupId = (subGroups != null && subGroups.size() == 1) ? subGroups.get(0).getEntityId() : 0;
				// E.g. no stored copy and a group inserted just above: groupDelete and groupUpdate
				// are empty, groupInsert holds the group, and the id insertItemGroup gave it is
				// used.
				if (groupId == 0 && groupDelete.size() == 1) {
					groupId = groupDelete.get(0).getEntityId();
				}
				if (groupId == 0 && groupUpdate.size() == 1) {
					groupId = groupUpdate.get(0).getEntityId();
				}
				if (groupId == 0 && groupInsert.size() == 1) {
					groupId = groupInsert.get(0).getEntityId();
				}
				
				// Thrown inside the try, so the general catch below wraps it in a second
				// RuntimeException and the transaction is not marked successful.
				if(groupId == 0) {
					Logger.error("RP-MediaLibrary", "MediaLibrary reconcileSingleGroup could not figure a group ID for which we are reconciling. Reconcilation aborted.");
					throw new RuntimeException("MediaLibrary reconcileSingleGroup could not figure a group ID for which we are reconciling. Reconcilation aborted.");
				}
				
				itemsToCheck = result;
			} else {
				itemsToCheck = noItems;
				groupId = 0;
			}
							
			// The group id makes deleteItem only unlink an item still held by another group.
			// Inserts use mode 4: existing rows may be written again, and groups arriving here are
			// stored without their items.
			changeRowCount += deleteItems(delete, groupId, token);
			changeRowCount += updateEntities(update, token);
			changeRowCount += insertEntities(insert, 4, token);
				
			// Item relationships are rebuilt with this group as parent only when something changed
			// and items were given; the group's own relationships follow whenever anything
			// changed.
			if ((changeRowCount > 0 || childrenChanged) && mediaItems != null) {
				changeRowCount += reconcileNestedRelationships(deviceId, itemsToCheck, null, update, groupId, whichChildrenCoverage, token);
			}
			
			if (changeRowCount > 0 || childrenChanged) {
				changeRowCount += reconcileNestedRelationships(deviceId, groupList, null, update, groupId, whichChildrenCoverage, token);
			}
			
			// The group's lists join the item lists only when rows changed or items were deleted,
			// so the notification below carries both together.
			if (changeRowCount > 0 || delete.size() > 0) {
				insert.addAll(groupInsert);
				delete.addAll(groupDelete);
				update.addAll(groupUpdate);
			}

			db.setTransactionSuccessful();
		} catch (IllegalStateException ise) {
			Logger.info("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
			changeRowCount = -1;
		} catch (Exception e) {
			// An abort from checkNotAborted lands here too and leaves wrapped in RuntimeException,
			// not as AbortedException.
			Logger.debug("RP-MediaLibrary", "ML:reconcileSingleGroup exception", e);
			
			throw new RuntimeException(e);
		} finally {
			if (db != null) 
				db.endTransaction();
		}

		// After the transaction: notify first, then reset the ids of the deleted records.
		if (changeRowCount > 0) {	
			MediaLibraryNotification.notifyIfChanged(insert, delete, update, this, token);
			
			refreshCache(delete);
			
			Logger.debug("RP-MediaLibrary", "reconcileSingleGroup changeRowCount = "+changeRowCount);
		} else {
			Logger.debug("RP-MediaLibrary", "reconcileSingleGroup Nothing changed!");
		}	
	}
    
    /**
     * Reconcile a list of resource representations with the content of the media library.
     * @param mediaItems the list of media resources the user knows about
     * @param groups the list of group resource the user knows about
     * @return the reconciliation result, stored in a bit set 
     */
	public int reconcileChanges(String deviceId, List<MediaItem> mediaItems, List<MediaItem> membersToUpdate, List<MediaItemGroup> groups, List<MediaItemGroup> groupsToUpdate) {
		try {
			return reconcileChangesWithToken(deviceId, mediaItems, membersToUpdate, groups, groupsToUpdate, null, 0, null);
		} catch (AbortedException e) {
			// result reported for an aborted operation
			return 256;
		}
	}
	
	/**
	 * Reconciles a batch of changes for one device: mediaItems and groups name stored records to
	 * remove, while membersToUpdate and groupsToUpdate bring records to update or insert. Only
	 * stored records whose persistent ids appear in either list are loaded, so stored records not
	 * named stay untouched. Returns the reconcileLists bits (1 for partial records not inserted, 2
	 * for matched records that weren't equivalent) plus 4 when rows changed.
	 */
	public int reconcileChangesWithToken(String deviceId, List<MediaItem> mediaItems, List<MediaItem> membersToUpdate, List<MediaItemGroup> groups, List<MediaItemGroup> groupsToUpdate, HashSet<PropertyKey> allProperties, int relationshipCoverage, OperationToken token) throws AbortedException {
		Logger.debug("RP-MediaLibrary", "reconcileChangesForDeviceWithIdentifier starting for deviceId " + deviceId);
		Logger.debug("RP-CloudLibRefresh", "reconcileChangesForDeviceWithIdentifier starting for deviceId " + deviceId);
		
		int deviceLevel = getDeviceLevel(deviceId);
		
		List<MediaRecord> insert = new ArrayList<MediaRecord>();
		List<MediaRecord> delete = new ArrayList<MediaRecord>();
		List<MediaRecord> update = new ArrayList<MediaRecord>();
		
		// fullReconcile needs bit 0x40 and one of 0x08 or 0x10; 0x48 qualifies, 0x40 alone
		// doesn't. Only then are the removal lists handed to the relationship pass as nested
		// entities, which get their sharing events reconciled.
		boolean fullReconcile = (((relationshipCoverage & 0x18) != 0 && (relationshipCoverage & 0x40) == 0x40));
		List<MediaItem> totalMediaItems = (fullReconcile) ? mediaItems : null;
		List<MediaItemGroup> totalGroups = (fullReconcile) ? groups : null;
		
		DatabaseAccess db = null;
		int resultFlags = 0;
		int changeCount = 0;
		
		try {
			waitForReconciliationSlot();
			db = openDatabase(token);
			
			db.beginTransaction();
		
			checkAborted(token);
			
			List<MediaItem> items = null;
			List<MediaItemGroup> allGroups = null;
			
			{
				MediaQuery mq = new MediaQuery(0);
				
				mq.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
				
				ArrayList<String> ids = new ArrayList<String>();
				collectNames(membersToUpdate, ids);
				collectNames(mediaItems, ids);
				// Operator 5 on PERSISTENT_ID with the collected ids; with no ids the query is
				// skipped and an empty list used.
				mq.addPredicate(new MediaPropertyPredicate(ids, MediaEntity.PERSISTENT_ID, 5));
				
				mq.addSortKey(new MediaSortOrder(MediaEntity.PERSISTENT_ID, true));
				
				if (ids.size() > 0) {
					items = MediaQueryResult.toList(executeQuery(mq, token));
				} else {
					items = new ArrayList<MediaItem>();
				}
			}
			
			// A copy, so sorting and duplicate removal in reconcileLists don't reorder the
			// caller's list; mediaItems, passed as the removal list, is sorted in place.
			List<MediaItem> updateItems = (membersToUpdate != null) ? new ArrayList<MediaItem>(membersToUpdate) : null;
			
			resultFlags = reconcileLists(items, mediaItems, updateItems, deviceLevel, null, relationshipCoverage, insert, delete, update, allProperties, token);
							
			{
				MediaQuery mq = new MediaQuery(1);
				
				mq.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
				
				ArrayList<String> ids = new ArrayList<String>();
				collectNames(groupsToUpdate, ids);
				collectNames(groups, ids);
				mq.addPredicate(new MediaPropertyPredicate(ids, MediaEntity.PERSISTENT_ID, 5));
				
				mq.addSortKey(new MediaSortOrder(MediaEntity.PERSISTENT_ID, true));
				
				mq.setLimit(5, 0);
				mq.setLimit(4, 0);
			
				if (ids.size() > 0) {
					allGroups = MediaQueryResult.toList(executeQuery(mq, token));
				} else {
					allGroups = new ArrayList<MediaItemGroup>();
				}
			}
		
			List<MediaItemGroup> updateGroups = (groupsToUpdate != null) ? new ArrayList<MediaItemGroup>(groupsToUpdate) : null;
			
			// Groups compare only on the mergeable keys of allProperties plus the two default
			// keys; filterProperties returns a new set, while withDefaultProperties has already
			// added the defaults to allProperties itself.
			resultFlags |= reconcileLists(allGroups, groups, updateGroups, deviceLevel, null, relationshipCoverage, insert, delete, update, filterProperties(withDefaultProperties(allProperties)), token);
			
			changeCount = deleteEntitiesWithToken(delete, token) + updateEntities(update, token);
			changeCount += insertEntities(insert, 5, token);
					
			// (resultFlags | 2) == 2 holds only when resultFlags has no bit besides 2: 0 or 2
			// pass, 1 or 3 don't. Bit 0x20 makes the pass add relationships without clearing
			// existing ones.
			if ((changeCount > 0 || (resultFlags | 2) == 2) && membersToUpdate != null) {
				changeCount += reconcileByKey(deviceId, membersToUpdate, totalMediaItems, update, relationshipCoverage | 0x20, token);
			}
			
			if ((changeCount > 0 || (resultFlags | 2) == 2) && groupsToUpdate != null) {
				// 0x100 also keeps the group pass from touching the named groups.
				changeCount += reconcileByKey(deviceId, groupsToUpdate, totalGroups, update, relationshipCoverage | 0x20 | 0x100, token);
			}
							
			db.setTransactionSuccessful();
			
			// Set after setTransactionSuccessful but before the transaction is ended in finally.
			if (changeCount > 0) {
				resultFlags |= 4;
			}
		} catch (AbortedException ae) {
			Logger.debug("RP-MediaLibrary", "ML:reconcileChangesForDeviceWithIdentifier aborted");
			
			throw ae;
		} catch (IllegalStateException ise) {
			changeCount = -1;
			Logger.info("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
		} catch (Exception e) {
			Logger.debug("RP-MediaLibrary", "ML:reconcileChangesForDeviceWithIdentifier exception", e);
			
			throw new RuntimeException(e);
		} finally {
			if (db != null) 
				db.endTransaction();
		}
					
		// Here the ids of removed records are reset before the notification goes out, while
		// reconcileSingleGroup notifies first.
		if (changeCount > 0) {
			refreshCache(delete);
							
			MediaLibraryNotification.notifyIfChanged(insert, delete, update, this, token);
			
			Logger.debug("RP-MediaLibrary", "reconcileChangesForDeviceWithIdentifier changeRowCount = " + changeCount);
			Logger.debug("RP-MediaLibrary", "reconcileChangesForDeviceWithIdentifier changeRowCount = " + changeCount);
		} else {
			Logger.debug("RP-MediaLibrary", "Nothing changed in the reconcileChangesForDeviceWithIdentifier!");
			Logger.debug("RP-MediaLibrary", "Nothing changed in the reconcileChangesForDeviceWithIdentifier!");
		}
		
		return resultFlags;
	}
	
	/**
	 * Runs without a token and drops an abort.
	 */
	public void reconcileShareParticipants(String deviceId, List<ShareParticipant> externalParticipants, List<ShareParticipant> shareableParticipants, Date refreshTimestamp, int reconciliationFlags) {
 	   try {
			reconcileShareParticipants(deviceId, externalParticipants, shareableParticipants, refreshTimestamp, reconciliationFlags, null);
		} catch (AbortedException e) {
		}
    }

    /**
     * Checks the token for an abort and returns the database access.
     */
    DatabaseAccess openDatabase(OperationToken token) {
        // While the database is open this returns the live DatabaseAccess; once closed,
        // checkNotAborted throws IllegalStateException before the field is read.
        checkNotAborted(token);
        return database;
    }

    /**
     * Reconciles all stored share participants with those a service reported, in one transaction
     * after waiting for a slot. newParticipants is first collapsed to one participant per shared
     * id; mutableNewShareParticipants names stored participants to remove. Stored participants in
     * neither list stay. Deleted records mark the library modified before the notification goes
     * out.
     */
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
        int changeRowCount = -1;
        try {
            waitForReconciliationSlot();
            access = openDatabase(token);

            access.beginTransaction();
            checkAborted(token);

            // Fetch all the current share participants from the local repository.
            MediaQuery query = MediaQuery.queryDeviceSorted(new MediaSortOrder(ShareParticipant.sharedId, true));
            query.setLimit(1, 0);

            List oldParticipants = MediaQueryResult.toList(executeQuery(query, token));

            // Merge all the new things from the service with what is in the local data repository
            // and work out the notification sets.

            mergeParticipants(newParticipants, changePeriod);

            // newParticipants was collapsed in place by mergeParticipants and must not be null;
            // privilegeLevel goes to propagateMetadata and changePeriodStart to updateDates for
            // each record, and changePeriod is the flag set.
            reconcileLists(oldParticipants, mutableNewShareParticipants, newParticipants,
                    privilegeLevel, changePeriodStart, changePeriod, insertSet, deleteSet, updateSet, null, token);

            // Deletes, updates and inserts run in this order and their row counts are added.
            changeRowCount = deleteEntitiesWithToken(deleteSet, token)
                    + updateEntities(updateSet, token)
                    + insertEntities(insertSet, 5, token);

            // Commit the transaction.

            access.setTransactionSuccessful();

        } catch (java.lang.IllegalStateException exc) {
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
            changeRowCount = -1;
        } catch (AbortedException exc) {
            Logger.debug("RP-MediaLibrary", "Operation aborted.");
            throw exc;
        } catch (final Exception exc) {
            Logger.error("RP-MediaLibrary", "ML:reconcileChangesForDeviceWithIdentifier exception", exc);
            throw new RuntimeException(exc);
        } finally {
            if (access != null) {
                access.endTransaction();
            }
        }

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
        List<MediaRecord> insertSet = new ArrayList<MediaRecord>();
        List<MediaRecord> deleteSet = new ArrayList<MediaRecord>();
        List<MediaRecord> updateSet = new ArrayList<MediaRecord>();

        Logger.debug("RP-MediaLibrary", "reconcileChangesForStories starting");
        Logger.trace("RP-CloudLibRefresh", "reconcileChangesForStories  starting");

        // Bits 0x800 and 0x1000 make copyItemFields carry group flags 0x80000 and 0x800000 from
        // stored stories into matching changes. E.g. changePeriod 0x40 becomes 0x1840.
        int stampMask = changePeriod | 0x800 | 0x1000;

        DatabaseAccess access = null;
        int changeRowCount = -1;
        try {
            waitForReconciliationSlot();
            access = openDatabase(token);

            access.beginTransaction();
            checkAborted(token);

            MediaQuery query = MediaQuery.queryByTypeIds(groupId,
                    new MediaSortOrder(MediaEntity.sortKey, true));

            ArrayList<String> changeIdentifiers = new ArrayList<String>();
            collectNames(changes, changeIdentifiers);
            collectNames(mutableChanges, changeIdentifiers);

            query.addPredicate(new MediaPropertyPredicate(changeIdentifiers, MediaEntity.sortKey, 5));
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(subgroupId), MediaItemGroup.groupIdKey,
                    0));
            // Stored stories are read without items, collections or relations.
            query.setLimit(5, 0);
            query.setLimit(4, 0);
            query.setLimit(1, 0);

            List oldContainers;
            if (changeIdentifiers.size() > 0) {
                oldContainers = MediaQueryResult.toList(executeQuery(query, token));
            } else {
                oldContainers = new ArrayList<>();
            }

            // The group name key is the only property key passed to the comparison and to the
            // field copy.
            HashSet<PropertyKey> allKeysForIndexing = new HashSet<PropertyKey>();
            allKeysForIndexing.add(MediaItemGroup.groupNameKey);

            // Regroup unless the reconciliation result has bits set other than 0x2.
            boolean shouldRegroup = (reconcileLists(oldContainers, mutableChanges, changes, 0, null, stampMask,
                    insertSet, deleteSet, updateSet, allKeysForIndexing, token) | 2) == 2;

            changeRowCount = deleteEntitiesWithToken(deleteSet, token)
                    + updateEntities(updateSet, token)
                    + insertEntities(insertSet, 5, token);

            // Relinking works on changes only; bit 0x20 of changePeriod decides whether old links
            // are kept.
            if (((changeRowCount > 0) || shouldRegroup) && (changes != null)) {
                reconcileGroups(changes, stampMask, token);
            }

            access.setTransactionSuccessful();
            // Posted inside the try, before the transaction is ended in finally.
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

    /**
     * Reconciles all stored stories of a type, and of one subgroup when subgroupId is non-zero,
     * with the full list given: stored stories missing from changes are deleted, so a null changes
     * list deletes every stored story of that type. Flags 6144 (0x1800) carry the two story flags
     * as in reconcileChangesForStories.
     */
    public <T extends MediaContainer> void reconcileStories(List<T> changes, int groupId,
            int subgroupId, Set<PropertyKey> allKeysForIndexing, OperationToken token) throws AbortedException {
        // Prepare the notification sets.
        List<MediaRecord> insertSet = new ArrayList<MediaRecord>();
        List<MediaRecord> deleteSet = new ArrayList<MediaRecord>();
        List<MediaRecord> updateSet = new ArrayList<MediaRecord>();

        Logger.debug("RP-MediaLibrary", "reconcileStories #1 starting");
        Logger.trace("RP-CloudLibRefresh", "reconcileStories #1 starting");

        // Perform the reconciliation.
        DatabaseAccess access = null;
        int changeRowCount = -1;
        try {
            waitForReconciliationSlot();
            access = openDatabase(token);

            access.beginTransaction();
            checkAborted(token);

            // Fetch the current stories of the group from the local repository.
            MediaQuery query = MediaQuery.queryByTypeIds(groupId,
                    new MediaSortOrder(MediaEntity.sortKey, true));

            // subgroupId 0 means all subgroups.
            if (subgroupId != 0) {
                query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(subgroupId),
                        MediaItemGroup.groupIdKey, 0));
            }
            query.setLimit(1, 0);

            // True when a matched story had no property changes but wasn't equivalent; that also
            // triggers relinking.
            boolean shouldRegroup = reconcileStoriesBatch(MediaQueryResult.toList(executeQuery(query, token)), changes,
                    0, allKeysForIndexing, insertSet, deleteSet, updateSet, 6144, token);

            changeRowCount = deleteEntitiesWithToken(deleteSet, token)
                    + updateEntities(updateSet, token)
                    + insertEntities(insertSet, 5, token);

            if ((changeRowCount > 0) || (shouldRegroup)) {
                if (changes != null) {
                    // 6144 has no 0x20 bit, so each story's old links are removed before it is
                    // relinked.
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

    /**
     * Reconciles stored notifications with changes from a service, loading only stored ones whose
     * ids appear in changes or mutableChanges; mutableChanges names notifications to remove. Runs
     * in one transaction after waiting for a slot, and calls sendNotifications with the changes
     * once the transaction is marked successful.
     */
    public void reconcileChangesForNotifications(List<Notification> changes, List<Notification> mutableChanges,
            int changePeriod, OperationToken token) throws AbortedException {
        // Prepare the notification sets.
        List<MediaRecord> insertSet = new ArrayList<MediaRecord>();
        List<MediaRecord> deleteSet = new ArrayList<MediaRecord>();
        List<MediaRecord> updateSet = new ArrayList<MediaRecord>();

        Logger.debug("RP-MediaLibrary", "reconcileChangesForNotifications starting");
        Logger.trace("RP-CloudLibRefresh", "reconcileChangesForNotifications  starting");

        // Perform the reconciliation.
        DatabaseAccess access = null;
        int changeRowCount = -1;
        try {
            waitForReconciliationSlot();
            access = openDatabase(token);

            access.beginTransaction();
            checkAborted(token);

            // Fetch all the current notifications from the local repository.
            ArrayList<String> changeIdentifiers = new ArrayList<String>();
            collectIds(changes, changeIdentifiers);
            collectIds(mutableChanges, changeIdentifiers);
            // Notifications are looked up by id through queryGroupsByIds and sorted by
            // notification id, the key compareEntities uses for them.
            MediaQuery query = MediaQuery.queryGroupsByIds(changeIdentifiers,
                    new MediaSortOrder(Notification.notificationId, true));
            List oldNotifications;
            if (changeIdentifiers.size() > 0) {
                oldNotifications = MediaQueryResult.toList(executeQuery(query, token));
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

    private static int __XID = 0;


    /**
     * Deletes groups and participants through deleteEntity and items through deleteItem, passing
     * deletion_reason on as the group the items leave. Container items are skipped; a null element
     * or any other record type throws IllegalArgumentException. Returns the rows deleted.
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
                    deleted = deleteEntity(deletedItem, token);
                } else if (deletedItem instanceof ShareParticipant) {
                    deleted = deleteEntity(deletedItem, token);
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
                    throw new IllegalArgumentException();
                }
                numberOfItemsDeleted += deleted;
            }

        }
        return numberOfItemsDeleted;
    }

    /**
     * Two-phase merge walk over sorted lists. Phase one pairs stored records with removedList:
     * matches are deleted, or with keepMatches the removed record adopts the stored id. Phase two
     * pairs stored records with incomingList: matches with changes become updates, unmatched
     * incoming records inserts, and unmatched stored records are left alone. Returns bit 1 when a
     * partial record couldn't be inserted and bit 2 when a matched pair wasn't equivalent; 0 when
     * incomingList is null. foundChanges carries over from phase one.
     */
    private <T extends MediaRecord> int reconcileLists(List<T> oldList, List<T> removedList,
            List<T> incomingList, int which_fields, Date date, int reconcile_flags,
            List<MediaRecord> insertItemList, List<MediaRecord> deleteItemList,
            List<MediaRecord> updateItemList, HashSet<PropertyKey> updateFields,
            OperationToken token) {

        sortEntities(oldList);
        removeDuplicates(oldList, reconcile_flags, token);

        // Bit 0x40 marks incoming records as partial; bits 0x200 or 0x400 allow partial records to
        // be inserted and mark them partial as well. E.g. 0x40 alone: partial but not insertable,
        // so new ones set bit 1 of the result; 0x200 or 0x240: partial and inserted.
        boolean replaceIds = (reconcile_flags & 0x40) == 0x40;
        // The incoming objects carry only partial information
        boolean processPartialObjects = replaceIds;
        // Partial objects may still be inserted into the DB
        boolean insertPartialObjects = (reconcile_flags & 0x200) == 0x200
                || (reconcile_flags & 0x400) == 0x400;
        if (!processPartialObjects && insertPartialObjects) {
            processPartialObjects = true;
        }

        boolean foundChanges;
        // Phase one: match our existing objects with the objects to remove
        if (removedList != null && removedList.size() > 0) {
            // Matches are kept instead of deleted only with bit 0x40 and one of 0x08 or 0x10, e.g.
            // 0x48.
            boolean keepMatches = ((reconcile_flags & 0x18) != 0) && replaceIds;
            // With bit 0x80, a matched stored record whose share state has bit 1 is kept: bits 4
            // and 8 are cleared and it is queued for update instead. E.g. state 13 becomes 1.
            boolean checkShareState = (reconcile_flags & 0x80) != 0;

            sortEntities(removedList);

            // oldList is not trimmed after phase one, so phase two walks the records just queued
            // for deletion as well.
            Iterator<T> list1Iter = oldList.iterator();
            Iterator<T> list2Iter = removedList.iterator();
            boolean fetch1 = true;
            boolean fetch2 = true;
            foundChanges = false;
            MediaRecord oldItem = null;
            MediaRecord removedItem = null;

            while (true) {
                // check termination event
                checkNotAborted(token);

                // fetch an item if necessary
                if (fetch1 && fetch2) {
                    if (!list1Iter.hasNext() || !list2Iter.hasNext()) {
                        break;
                    }
                    oldItem = list1Iter.next();
                    removedItem = list2Iter.next();
                } else if (fetch1) {
                    if (!list1Iter.hasNext()) {
                        break;
                    }
                    oldItem = list1Iter.next();
                } else if (fetch2) {
                    if (!list2Iter.hasNext()) {
                        break;
                    }
                    removedItem = list2Iter.next();
                }

                // Both lists are sorted by compareEntities, so the smaller side advances: below 0
                // the stored record has no removal match and the next stored one is fetched; above
                // 0 the removal record has no stored match and the next one is fetched.
                int comparison = compareEntities(oldItem, removedItem);

                if (comparison == 0) {
                    boolean process = true;

                    if (checkShareState && oldItem instanceof MediaEntity) {
                        MediaEntity entity = (MediaEntity) oldItem;
                        int shareState = entity.getShareState();
                        if ((shareState & 0x1) != 0) {
                            entity.setShareState(shareState & ~0xc);
                            updateItemList.add(oldItem);
                            process = false;
                        }
                    }

                    if (process) {
                        if (!keepMatches) {
                            deleteItemList.add(oldItem);
                        } else {
                            removedItem.setId(oldItem.getId());
                            if (processPartialObjects) {
                                mergeEntities(removedItem, oldItem, reconcile_flags);
                            }
                        }
                    }

                    // Flip flags to notify iterator to grab the next elements
                    fetch1 = true;
                    fetch2 = true;
                    foundChanges = true;
                } else if (comparison < 0) {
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
            // Sorted and de-duplicated in place; for flags 0 or 1 a dropped duplicate's properties
            // fill gaps in the kept one.
            sortEntities(incomingList);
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

                // One list ran out. An incoming record still pending from a comparison below 0 is
                // inserted now; then any remaining incoming records are inserted, while remaining
                // stored ones are left as they are.
                if (!fetched) {
                    if (pendingNew) {
                        propagateMetadata(null, newItem, which_fields);
                        updateDates(null, newItem, date);
                        if (!insertPartialObjects && processPartialObjects) {
                            Logger.debug("RP-MediaLibrary",
                                    "We just have partial information for the item, we need full info to add to the DB! item: "
                                    + newItem);
                            returnValue |= 1;
                        } else {
                            insertItemList.add(newItem);
                        }
                    }
                    if (list1Iter.hasNext() && !list2Iter.hasNext()) {
                        return returnValue;
                    }
                    if (!list1Iter.hasNext() && list2Iter.hasNext()) {
                        while (list2Iter.hasNext()) {
                            MediaRecord remaining = list2Iter.next();
                            propagateMetadata(null, remaining, which_fields);
                            updateDates(null, remaining, date);
                            if (!insertPartialObjects && processPartialObjects) {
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

                // E.g. stored a and c, removal c, incoming a and b: phase one queued c for
                // deletion; here a matches a and is checked for changes, then c against b is above
                // 0, so b is queued for insertion, and the walk ends when both lists are used up.
                int comparison = compareEntities(oldItem, newItem);

                if (comparison == 0) {
                    // After four updates before any insert or removal match, foundChanges turns on
                    // and is passed to computeChanges for the rest of the walk.
                    if (!foundChanges && updateCount >= 4) {
                        foundChanges = true;
                    }
                    // With bit 2 only ids are reconciled: no change computation, and an update is
                    // queued only when the dates differ and the records aren't partial.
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
                    // A real change: the incoming record takes the stored id, revision, global id
                    // and insertion date, the stored values of the update keys and the merged
                    // dates, and is queued as an update.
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
                    // Even without an update, the incoming record takes the stored id when the two
                    // aren't equivalent, and bit 2 of the result reports it.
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
                    // continue skips the pendingNew reset below, so the incoming record that is
                    // waiting still counts as unhandled.
                    continue;
                } else {
                    // List 2 is ahead of list 1 - the new record is inserted
                    propagateMetadata(null, newItem, which_fields);
                    updateDates(null, newItem, date);
                    if (!insertPartialObjects && processPartialObjects) {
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
        return 0;
    }

    /**
     * Full diff of stored against new records: stored records missing from newList are deleted,
     * new ones missing from oldList inserted, matched pairs with changes updated. Returns true
     * when a matched pair without changes wasn't equivalent and the new record took the stored id.
     * E.g. stored a and b against new b and c: a is deleted, b compared, c inserted. Both lists
     * are sorted and de-duplicated in place.
     */
    private <T extends MediaRecord> boolean reconcileEntities(List<T> oldList, List<T> newList,
            int which_fields, Set<PropertyKey> updateFields, List<MediaRecord> insertItemList,
            List<MediaRecord> deleteItemList, List<MediaRecord> updateItemList, int reconcile_flags,
            OperationToken token) {
        sortEntities(newList);
        sortEntities(oldList);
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

            // A list ran out: the record still pending on either side is inserted or deleted, then
            // the rest of the longer list follows the same way.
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
                // The stored update time is copied before computeChanges so it doesn't count as a
                // change; the comparison above has already used the incoming one.
                if (oldItem instanceof ShareEventLog) {
                    ((ShareEventLog) newItem).setUpdatedTime(((ShareEventLog) oldItem).getUpdatedTime());
                } else if (oldItem instanceof ShareEventRecord) {
                    ((ShareEventRecord) newItem).setUpdatedTime(((ShareEventRecord) oldItem).getUpdatedTime());
                }
                // Same switch as in reconcileLists: after four updates before any insert or
                // delete, foundChanges is passed as true.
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
     * Queues every record of a non-null list for insertion after sorting and de-duplicating it,
     * filling its added date and metadata as for a new record. Returns true for any non-null list,
     * even an empty one, and false for null.
     */
    private <T extends MediaRecord> boolean insertAll(List<T> newList, int which_fields,
            List<MediaRecord> insertItemList, int reconcile_flags, OperationToken token) {
        boolean processed;
        if (newList != null) {
            sortEntities(newList);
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
     * Orders records by the key of their kind: participants by shared id; share event records and
     * logs by event id, then update time, added time and event type; notifications by id; people
     * by name; other media entities by persistent id. A missing key orders first. Pairs of
     * different kinds, or of kinds not listed, compare as 0 and so count as matches.
     */
    private int compareEntities(MediaRecord record1, MediaRecord record2) {
        int comparison = 0;
        if (record1 instanceof ShareParticipant && record2 instanceof ShareParticipant) {
            String key1 = ((ShareParticipant) record1).getSharedId();
            String key2 = ((ShareParticipant) record2).getSharedId();
            // A null id orders first, and record1 is checked first, so two null ids give -1 rather
            // than 0.
            if (key1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified " +
                                record1);
                return -1;
            }
            if (key2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified " +
                                "for " + record2);
                return 1;
            }

            comparison = key1.compareTo(key2);
        } else if (record1 instanceof ShareEventRecord && record2 instanceof ShareEventRecord) {
            String key1 = ((ShareEventRecord) record1).getEventId();
            String key2 = ((ShareEventRecord) record2).getEventId();
            if (key1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified " +
                                record1);
                return -1;
            }
            if (key2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified " +
                                "for " + record2);
                return 1;
            }
            comparison = key1.compareTo(key2);
            if (comparison == 0) {
                comparison = Long.compare(((ShareEventRecord) record1).getUpdatedTime(),
                        ((ShareEventRecord) record2).getUpdatedTime());
            }
            if (comparison == 0) {
                comparison = Long.compare(((ShareEventRecord) record1).getAddedTime(),
                        ((ShareEventRecord) record2).getAddedTime());
            }
            if (comparison == 0) {
                int eventType1 = ((ShareEvent) record1).getEventType();
                int eventType2 = ((ShareEvent) record2).getEventType();
                comparison = eventType1 - eventType2;
            }
        } else if (record1 instanceof ShareEventLog && record2 instanceof ShareEventLog) {
            String key1 = ((ShareEventLog) record1).getEventId();
            String key2 = ((ShareEventLog) record2).getEventId();
            if (key1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified " +
                                record1);
                return -1;
            }
            if (key2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified " +
                                "for " + record2);
                return 1;
            }

            comparison = key1.compareTo(key2);

            // equal ids are ordered by updated time, then added time, then event type
            if (comparison == 0) {
                comparison = Long.compare(((ShareEventLog) record1).getUpdatedTime(),
                        ((ShareEventLog) record2).getUpdatedTime());
            }

            if (comparison == 0) {
                comparison = Long.compare(((ShareEventLog) record1).getAddedTime(),
                        ((ShareEventLog) record2).getAddedTime());
            }

            if (comparison == 0) {
                int eventType1 = ((ShareEvent) record1).getEventType();
                int eventType2 = ((ShareEvent) record2).getEventType();
                comparison = eventType1 - eventType2;
            }
        } else if (record1 instanceof Notification && record2 instanceof Notification) {
            String key1 = ((Notification) record1).getNotificationId();
            String key2 = ((Notification) record2).getNotificationId();
            if (key1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier NotificationID needs to be " +
                                "specified for " + record1);
                return -1;
            }
            if (key2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier NotificationID needs to be " +
                                "specified for " + record2);
                return 1;
            }

            comparison = key1.compareTo(key2);
        } else if (record1 instanceof Person && record2 instanceof Person) {
            // People have no null handling, so both names must be set.
            String key1 = ((Person) record1).getName();
            String key2 = ((Person) record2).getName();
            comparison = key1.compareTo(key2);
        } else if (record1 instanceof MediaEntity && record2 instanceof MediaEntity) {
            String key1 = ((MediaEntity) record1).getPersistentId();
            String key2 = ((MediaEntity) record2).getPersistentId();
            if (key1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier PersistentID needs to be " +
                                "specified for " + record1);
                return -1;
            }
            if (key2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier PersistentID needs to be " +
                                "specified for " + record2);
                return 1;
            }

            comparison = key1.compareTo(key2);
        }
        return comparison;
    }

    /**
     * Shared id first; equal ids with both modification dates are ordered by date, otherwise they
     * compare equal and the stable sort keeps their input order.
     */
    private int compareParticipants(ShareParticipant participant1, ShareParticipant participant2) {
        int comparison = 0;
        if (participant1 instanceof ShareParticipant && participant2 instanceof ShareParticipant) {
            String sharedId1 = participant1.getSharedId();
            String sharedId2 = participant2.getSharedId();
            if (sharedId1 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID in DB not specified " +
                                participant1);
                return -1;
            }
            if (sharedId2 == null) {
                Logger.debug("RP-MediaLibrary",
                        "MediaLibrary reconcileDeviceWithIdentifier ShareID needs to be specified " +
                                "for " + participant2);
                return 1;
            }

            comparison = sharedId1.compareTo(sharedId2);

            if (comparison == 0) {
                Date date1 = participant1.getLastModificationDate();
                Date date2 = participant2.getLastModificationDate();
                if (date1 != null && date2 != null) {
                    comparison = date1.compareTo(date2);
                }
            }
        }
        return comparison;
    }

    /**
     * Removes adjacent records with the same key from a sorted list, keeping the later revision
     * or, with equal or missing revisions, the later-modified one. For flags 0 or 1 the dropped
     * record's properties fill gaps in the kept one. Null entries are skipped and stay. E.g. a at
     * revision 3 followed by a at revision 5: the second is kept and index 0 removed.
     */
    private <T extends MediaRecord> void removeDuplicates(List<T> results, int reconcile_flags,
            OperationToken token) {
        if (results != null) {
            int position = -1;
            int previousPosition = -1;
            List<Integer> duplicates = null;
            MediaRecord previous = null;
            for (T current : results) {
                // check for termination event
                checkNotAborted(token);
                position++;
                if (current == null) {
                    // Skipping the null object
                    continue;
                }
                if (previous != null && compareEntities(current, previous) == 0) {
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
                    // compareVersions gives 0, 1 (current later) or 2 (previous later); with 0 the
                    // modification dates decide, and equal dates keep the previous record.
                    if (versionComparison == 0 ? isNewer(current, previous) : versionComparison <= 1) {
                        keepCurrent = true;
                    }
                    if (!keepCurrent) {
                        if (reconcile_flags == 0 || reconcile_flags == 1) {
                            mergeEntities(previous, current, reconcile_flags);
                        }
                        if (duplicates == null) {
                            duplicates = new ArrayList<Integer>(10);
                        }
                        duplicates.add(position);
                        // The kept record stays as previous and previousPosition still points at
                        // it, so a third equal record is compared with it.
                        continue;
                    }
                    if (reconcile_flags == 0 || reconcile_flags == 1) {
                        mergeEntities(current, previous, reconcile_flags);
                    }
                    if (duplicates == null) {
                        duplicates = new ArrayList<Integer>(10);
                    }
                    duplicates.add(previousPosition);
                }
                previous = current;
                previousPosition = position;
            }
            if (duplicates != null) {
                // Entries can arrive out of order: dropping the record at 1 and then replacing the
                // record at 0 with the one at 2 adds 1 and then 0.
                Collections.sort(duplicates);
                ListIterator<Integer> duplicatesIterator = duplicates.listIterator(duplicates.size());
                while (duplicatesIterator.hasPrevious()) {
                    // iterating down so earlier indices stay valid
                    results.remove(duplicatesIterator.previous().intValue());
                }
            }
        }
    }

    /**
     * Collapses participants that share an id, after sorting by id and modification date. Walking
     * from the end, the later record of each pair survives: the earlier one's properties fill its
     * gaps, its share id types are ORed in when the statuses allow, its own user id is kept, and
     * the earlier one is removed. Participants without an id, and with flag bits 0x600 those of
     * status 3, are dropped. The list is changed in place and returned.
     */
    private List<ShareParticipant> mergeParticipants(List<ShareParticipant> participants,
            int reconcile_flags) {
        sortParticipants(participants);
        ListIterator<ShareParticipant> iterator = participants.listIterator(participants.size());
        ShareParticipant next = null;
        while (iterator.hasPrevious()) {
            ShareParticipant previous = iterator.previous();
            String sharedId = previous.getSharedId();

            if (sharedId == null) {
                iterator.remove();
            } else if ((reconcile_flags & 0x600) != 0 && previous.getStatus() == 3) {
                iterator.remove();
            } else {
                ShareParticipant merge = null;

                if (next != null && sharedId.equals(next.getSharedId())) {
                    merge = next;
                }

                if (merge == null) {
                    next = previous;
                } else {
                    int previousStatus = previous.getStatus();
                    int mergeStatus = merge.getStatus();
                    boolean analyzeShareType = true;
                    if (mergeStatus != previousStatus) {
                        switch (previousStatus) {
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
                                        "Not specified status for share participant" + previousStatus);
                        }
                    }
                    // store current values
                    String nextUserId = merge.getUserIdValue();
                    int nextShareType = merge.getShareIdType();

                    // E.g. two participants with id x, share id types 1 and 2 and the same status
                    // leave one with type 3. The surviving type is kept as it is when the earlier
                    // record has status 1 or 3, or status 4 while the later one has neither 1 nor
                    // 3.
                    if (analyzeShareType) {
                        nextShareType |= previous.getShareIdType();
                    }

                    // mergeEntities gets flags 0 here, so mergeShareParticipants does not merge
                    // permissions.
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
     * Relationship pass without a parent group: group relations are collected and written in one
     * batch at the end.
     */
    private <T extends MediaRecord> int reconcileByKey(String shareId, List<T> oldObjects,
            List<T> newObjects, List<MediaRecord> resultsArray, int which_fields,
            OperationToken token) {
        return reconcileNestedRelationships(shareId, oldObjects, newObjects, resultsArray, 0L,
                which_fields, token);
    }

	/**
	 * Rebuilds the relationships of reconciled records. Mode bit 4 switches off sharing events; 8
	 * (replace) and 0x10 (remove) switch off group relations, and each also turns off one sharing
	 * pass: replace the other users' events, remove the local user's. With mode 0 everything runs.
	 * Records whose relationships changed are appended to spEntities; the return adds one per pass
	 * that changed a record.
	 */
	private final <T extends MediaRecord> int reconcileNestedRelationships( String shareId, List<T> entities, List<T> nestedEntites, List<MediaRecord> spEntities, 
			long parentId, int mode, OperationToken opRecord) 
	{
		Logger.info("RP-MediaLibrary", "reconcileNestedMediaItemRelationShips starting");

		if( entities == null) return 0;
		
		boolean hasNestedRelations = (mode & 4) != 4;
		boolean nestedItemsReplace = (mode & 8) == 8;
		boolean nestedItemsRemove = (mode & 0x10) == 0x10;
		
		// Item relationships are only reconciled when nested items are neither replaced nor removed.
		boolean reconcileRelations = !nestedItemsReplace && !nestedItemsRemove;
		// Sharing data of other users.
		boolean reconcileSharingData = hasNestedRelations && !nestedItemsReplace;
		// Sharing data of the local user.
		boolean reconcileLocalSharingData = hasNestedRelations && !nestedItemsRemove;
		
		HashMap<String, MediaItemGroup> identifierMap = null;
		int nChanges = 0;
		// Loads every group named by the stored records' group identifiers in one query limited to
		// this device id, and maps them by persistent id so reconcileItemRelationships can find
		// their database ids.
		if( reconcileRelations)
		{
			// Do a lookup to get the full entities for the identifiers.
			HashSet<String> identifiersLoadSet = new HashSet<String>();
			for(MediaRecord theEntity : entities)
			{
				List<String> identifier = null;
				if( theEntity instanceof MediaItem)
				{
					if(((MediaItem)theEntity).getId() !=  0)
						identifier = ((MediaItem)theEntity).getGroupIdentifiers();
				} else if( theEntity instanceof MediaItemGroup)
				{
					if(((MediaItemGroup)theEntity).getId() !=  0)
						identifier = ((MediaItemGroup)theEntity).getParentGroupIdentifiers();
				}
				if( identifier != null) identifiersLoadSet.addAll(identifier);
			}
	
			if( identifiersLoadSet.size() > 0)
			{
				// Create and setup a query and query for the ids.
				ArrayList<String> sharedIds = new ArrayList<String>(1);
				sharedIds.add(shareId);
				MediaQuery mq = MediaQuery.queryGroupsByIdentifiers(new ArrayList<String>(identifiersLoadSet), sharedIds, new SortOrder(MediaEntity.DEFAULT_SORT_KEY, true));
				mq.setLimit(5,0);
				mq.setLimit(4, 0);
				MediaQueryResult<MediaItemGroup> foundEntities = executeQuery(mq, opRecord);
				if( foundEntities.size() > 0)
				{
					identifierMap = new HashMap<String, MediaItemGroup>(foundEntities.size());
					// Now load the map with the entities loaded from the database query.
					for(MediaItemGroup theItem : foundEntities)
					{
						identifierMap.put(theItem.getPersistentId(), theItem);
					}
				}
			}
		}
		
		// Flat lists of pairs, group id then member id, hence room for twice the entity count.
		List<Long>itemIdsToAddTo = new ArrayList<Long>(entities.size()*2);
		List<Long>groupIdstoAddTo = new ArrayList<Long>(entities.size()*2);
		HashMap<String, Long> shareIdToSpIdMap = new HashMap<String, Long>(entities.size());

		for(T theEntity: entities)
		{
			if( theEntity == null) continue;
			if( reconcileSharingData)
				nChanges += reconcileShareRelationships(theEntity, spEntities, true, mode, false, opRecord, shareIdToSpIdMap);
			if( reconcileLocalSharingData)
				nChanges += reconcileShareRelationships(theEntity, spEntities, false, mode, false, opRecord, shareIdToSpIdMap);
			if( reconcileRelations)
				nChanges += reconcileItemRelationships(shareId,theEntity, spEntities, parentId, identifierMap, mode, opRecord, itemIdsToAddTo, groupIdstoAddTo);
		}
		
		if (  reconcileRelations && identifierMap != null )
		{
			if( identifierMap.size() > 0)
			{
				List<Long> identifierDBIds = null;
				// The named groups are touched only in the plain case: no 0x20, 0x100 or bit 1 in
				// mode and no parent. E.g. the item pass of reconcileDeviceWithIdentifier with
				// strategy 0 touches them; its group pass with 0x100 doesn't.
				boolean updateLastTouched = (mode & 0x20) == 0 && (mode & 0x100) == 0 && parentId == 0 && (mode & 1) == 0;
				List<MediaItemGroup>identifierEntities = new ArrayList<MediaItemGroup>(); 
				if( updateLastTouched) identifierDBIds = new ArrayList<Long>(identifierMap.size());
				
				for( Map.Entry<String, MediaItemGroup> identifierEntry : identifierMap.entrySet())
				{
					MediaRecord identifier = (MediaItemGroup)((Map.Entry)identifierEntry).getValue();
					identifierEntities.add((MediaItemGroup)identifier);
					if( updateLastTouched)
					{
						long dbId = identifier.getId();
						if( dbId != 0)
							identifierDBIds.add(dbId);
					}
				}
				if( identifierDBIds != null)
					openDatabase(opRecord).touchGroups(identifierDBIds);
			}
		}
		
		// Without a parent, the pairs collected by reconcileItemRelationships are written here in
		// one call per kind; with a parent they were inserted one by one.
		if( parentId == 0)
		{
			if( itemIdsToAddTo.size() > 0)
				openDatabase(opRecord).addItemRelations(itemIdsToAddTo);
			if( groupIdstoAddTo.size() > 0)
				openDatabase(opRecord).addGroupRelations(groupIdstoAddTo);
		}
		
		// Nested children only get their sharing relationships reconciled.
		if( nestedEntites != null)
			for(T theEntity: nestedEntites)
			{
				if( theEntity == null) continue;
				if( reconcileSharingData)
					nChanges += reconcileShareRelationships(theEntity, spEntities, true, mode, true, opRecord, shareIdToSpIdMap);
				if( reconcileLocalSharingData)
					nChanges += reconcileShareRelationships(theEntity, spEntities, false, mode, true, opRecord, shareIdToSpIdMap);
			}

		Logger.info("RP-MediaLibrary", "reconcileNestedMediaItemRelationShips ending");
		return nChanges;
	}
	
	/**
	 * Reconciles the group relationships of the passed entity. The entity and the groups it
	 * was related to are added to entities when relationships were handled. Without a parent id
	 * the relationship pairs are collected in itemIdsToAddTo and groupdIdsToAddTo.
	 */
	private final <T extends MediaRecord> int reconcileItemRelationships(String shareId, T entity, List<T> entities, 
																		long parentId, HashMap<String, MediaItemGroup> uidMapForItemRelationships, int mode, 
																		OperationToken opContext, List<Long> itemIdsToAddTo, 
																		List<Long> groupdIdsToAddTo)
	{
		// Only records with a positive id take part. Items under a parent lose that parent's
		// relations first unless mode has bit 0x20 or 1; groups never do. E.g. item 9 naming g1
		// and g2 where only g1 (id 3) was loaded: g2 is logged, and without a parent the pair 3, 9
		// is queued. Returns 1 when relationships were handled.
		boolean nestedItemsAdd = (mode & 0x20) == 0x20;
		boolean ignoreItemRelations = (mode & 1) == 1;
		
		List<String>groupIdentifiers = null;

		long entityDBId = 0;
		boolean handledRelationShipChange = false;
		boolean isAlbum = false;
		
		// Create the String lists that we are going to reconcile.
		if( entity instanceof MediaItem)
		{
			entityDBId = ((MediaItem)entity).getId();
			groupIdentifiers = ((MediaItem)entity).getGroupIdentifiers();
		} else if( entity instanceof MediaItemGroup)
		{
			entityDBId = ((MediaItemGroup)entity).getId();
			groupIdentifiers = ((MediaItemGroup)entity).getParentGroupIdentifiers();
			isAlbum = true;
		}
		if( entityDBId > 0)
		{
			if( groupIdentifiers != null && groupIdentifiers.size() > 0)
			{
				// A null map, meaning no group was loaded, leaves nothing to relate, and the
				// method then returns 0 for a record that has identifiers.
				List<MediaItemGroup> groupsToRelate = null;
				// Take the groups to relate to from the map loaded by the caller, we need them in order to get the DB ids.
				if( uidMapForItemRelationships != null)
				{
					groupsToRelate = new ArrayList<MediaItemGroup>(groupIdentifiers.size());
					for(String identifier : groupIdentifiers)
					{
						MediaItemGroup group = uidMapForItemRelationships.get(identifier);
						if( group != null)
							groupsToRelate.add(group);
						else 
							Logger.error("RP-MediaLibrary", "Could not locate a group for pid: " + identifier);
					}
				} else
					groupsToRelate = new ArrayList<MediaItemGroup>(1);
				
				// If we are appending, then we do not wish to clear any existing relationships.
				if( !nestedItemsAdd && !ignoreItemRelations && !isAlbum && parentId != 0)
					openDatabase(opContext).clearItemRelations(parentId, entityDBId);
				
				// Relate the entity to every group that has a DB id.
				for(MediaItemGroup groupWithId : groupsToRelate)
				{
					long groupDatabaseId = groupWithId.getId();
					// Groups without a database id are skipped.
					if( groupDatabaseId > 0)
					{
						if( isAlbum)
						{
							if( parentId != 0)
								openDatabase(opContext).insertGroupRelation(groupDatabaseId, entityDBId, 0);
							else {
								groupdIdsToAddTo.add(groupDatabaseId);
								groupdIdsToAddTo.add(entityDBId);
							}
						} else
						{
							if( parentId != 0)
								openDatabase(opContext).insertItemRelation(groupDatabaseId, entityDBId, 0);
							else {
								itemIdsToAddTo.add(groupDatabaseId);
								itemIdsToAddTo.add(entityDBId);
							}
						}
						
						// Each related group is appended to the caller's list, so a group related
						// to several records appears there several times.
						entities.add((T)groupWithId);
						handledRelationShipChange = true;
					}
				}
			} else if( !nestedItemsAdd && !ignoreItemRelations)
			{
				if( !isAlbum && parentId != 0)
					openDatabase(opContext).clearItemRelations(parentId, entityDBId);

				handledRelationShipChange = true;
			}
		}

		if( handledRelationShipChange)
		{
			entities.add(entity);
			return 1;
		}
		return 0;
	}
	
	/**
	 * Rebuilds the share events of one stored record from its participant list: other users'
	 * participants become ShareEventRecords (query type 5), the local user's ShareEventLogs (query
	 * type 4). Participant database ids are resolved by shared id through a map shared across the
	 * caller's loop, then the new events are diffed against those stored for the record. The
	 * record must be a MediaEntity; participants without a shared id, or without a resolvable id,
	 * are removed from its list.
	 */
	private final <T extends MediaRecord> int reconcileShareRelationships(T entity, List<MediaRecord> spEntities,
																		  boolean otherUsers, int mode, 
																		  boolean nestedChildren,
																		  OperationToken opContext,
																		  HashMap<String, Long> shareIdToSpIdMapping)
	{
		long entityDBId = entity.getId();

		boolean nestedItemsReplace = (mode & 8) == 8;
		boolean nestedItemsRemove = (mode & 0x10) == 0x10;
		boolean removeItems = nestedItemsRemove || nestedItemsReplace;
		boolean reconcileSharingData = (mode & 1) == 0;
		boolean isAnItem = entity instanceof MediaItem;
		
		boolean handledRelationShipChange = false;

		List<ShareParticipant> participants = otherUsers ? ((MediaEntity)entity).getOtherParticipants() : ((MediaEntity)entity).getShareParticipants();
		
		if( entityDBId >0)
		{
			// One participant whose shared id isn't cached yet triggers a single lookup for every
			// participant without an id.
			if( participants.size() > 0)
			{
				// Verify that all ids for the related group entities are in the map.
				boolean hasAllIdsForGroups = true;

				for( ShareParticipant theSp : participants)
				{
					String shareId = theSp.getSharedId();
					Long spLongId = shareIdToSpIdMapping.get(shareId);
					if( spLongId == null )
					{
						Logger.error("RP-MediaLibrary", "updateShareRelationShip already  shareID " + shareId + ", spLongId " + spLongId);
						hasAllIdsForGroups = false;
						break;
					}
				}
				
				
				if( !hasAllIdsForGroups )
				{
					// Build a list of all share ids to look up
					List<String>spIdsToLookup = new ArrayList<String>(participants.size());
					Iterator<ShareParticipant> lookupIterator = participants.iterator();
					while( lookupIterator.hasNext())
					{
						ShareParticipant theSp = lookupIterator.next();
						// If we need to load the id for this item
						long spId = theSp.getId();
						if( spId == 0)
						{
							String shareId = theSp.getSharedId();
							if( shareId != null) spIdsToLookup.add(shareId);
							else 
							{
								Logger.error("RP-MediaLibrary", "Sharing relationship passed to reconciliation does not contain shareId the item: " + theSp);
								lookupIterator.remove();
							}
						}
					}
					if( spIdsToLookup.size() > 0)
					{
						// Create a query that will load all of the partcipants that are related to the group entities.
						MediaQuery spQuery = MediaQuery.queryParticipants(spIdsToLookup, null);
						// Participants are read without their relations.
						spQuery.setLimit(1, 0);
								
						MediaQueryResult<ShareParticipant> result = executeQuery(spQuery, opContext);
						for( ShareParticipant loadedSpEntity : result)
						{
							String shareId = loadedSpEntity.getSharedId();
							if( loadedSpEntity.getSharedId() != null)
							{
								Long spDBId = loadedSpEntity.getId();
								shareIdToSpIdMapping.put(shareId, spDBId);
							}
						}
					}
				}
				
				// Resolve the ids of the participants, the ones without an id are dropped.
				Iterator<ShareParticipant> resolveIterator = participants.iterator();
				while( resolveIterator.hasNext())
				{
					ShareParticipant spEntity = resolveIterator.next();
					// Ids resolved here stay on the participant objects, and the map serves later
					// records of the same pass.
					if( spEntity.getId() == 0)
					{
						Long spDBId = shareIdToSpIdMapping.get(spEntity.getSharedId());

						if( spDBId != null)
						{
							spEntity.setId(spDBId.longValue());
						} else
						{
							String logString = "Sharing relationship passed to sp for which we could not locate an id: " + spEntity;
							Logger.error("RP-MediaLibrary", logString);
							resolveIterator.remove();
						}
					}
				}
				
				// For each participant build a share event entry connecting it to the entity.
				List entitiesToInsert = new ArrayList();
				for(ShareParticipant spEntity : participants)
				{
					if( otherUsers)
					{
						// Items and other records use different event classes; the event id is
						// required, so a participant without one is logged and gets no event.
						ShareEventRecord seRecord = isAnItem ? new ItemShareEventRecordImpl() : new ItemShareEventRecord();
						seRecord.setEntityId(entityDBId);
						seRecord.setParticipantId(spEntity.getId());
						
						Date shareDate = null;
						String shareNote = null;
						String eventId = null;
						
						eventId = (String)spEntity.getProperty(ShareEvent.eventId);
						if( eventId != null)
						{
							seRecord.setEventId(eventId);
						} else {
							String logString = "Event id not specified for sp " + spEntity;
							Logger.error("RP-MediaLibrary", logString);
							continue;
						}

						// The share date falls back to the participant's last shared-to date here
						// and to its last shared-from date for logs.
						shareDate = (Date)spEntity.getProperty(ShareEvent.shareDate);
						if( shareDate != null)
						{
							seRecord.setShareDate(shareDate);
						} else
							seRecord.setShareDate(spEntity.getLastSharedToDate());
						
						shareNote = (String)spEntity.getProperty(ShareEvent.shareNote);
						seRecord.setShareNote(shareNote);
						
						seRecord.setEventFlags(spEntity.getIntProperty(ShareEvent.eventFlags));
						
						entitiesToInsert.add(seRecord);
					} else 
					{	
						ShareEventLog seLog = isAnItem ? new ItemShareEventLog() : new ShareEventLogImpl();
						seLog.setEntityId(entityDBId);
						seLog.setParticipantId(spEntity.getId());
						
						Date shareDate = null;
						String shareNote = null;
						String eventId = null;
						
						eventId = (String)spEntity.getProperty(ShareEvent.eventId);
						if( eventId != null)
						{
							seLog.setEventId(eventId);
						} else {
							String logString = "Event id not specified for sp " + spEntity;
							Logger.error("RP-MediaLibrary", logString);
							continue;
						}

						shareDate = (Date)spEntity.getProperty(ShareEvent.shareDate);
						if( shareDate != null)
						{
							seLog.setShareDate(shareDate);
						} else
							seLog.setShareDate(spEntity.getLastSharedFromDate());
						
						shareNote = (String)spEntity.getProperty(ShareEvent.shareNote);
						seLog.setShareNote(shareNote);
						
						seLog.setEventFlags(spEntity.getIntProperty(ShareEvent.eventFlags));
						
						entitiesToInsert.add(seLog);
					}
				}

				MediaQuery spTypeLookupQuery = null;
				if( otherUsers)
				{
					spTypeLookupQuery = new MediaQuery(5);
				} else {
					spTypeLookupQuery = new MediaQuery(4);
				}

				MediaPropertyPredicate propertyPredicate = otherUsers ? new MediaPropertyPredicate(Long.valueOf(entityDBId), ShareEventRecord.ENTITY_ID_KEY, 0) : new MediaPropertyPredicate(Long.valueOf(entityDBId), ShareEventLog.ENTITY_ID_KEY, 0);
				
				spTypeLookupQuery.addPredicate(propertyPredicate);
				
				// 1 filters events of items, 2 events of item groups.
				Integer typeToFilterBy = isAnItem ? 1 : 2;
				spTypeLookupQuery.addPredicate(new MediaPropertyPredicate(typeToFilterBy, ShareEvent.eventType, 0));

				// Both branches use the same sort order.
				spTypeLookupQuery.addSortKey(otherUsers ? new SortOrder(ShareEvent.eventId, false) : new SortOrder(ShareEvent.eventId, false));
				
				List dbList = null;
				// Stored events are loaded only when removing or when mode bit 1 is clear; with
				// bit 1 set and nothing to remove the new events are just inserted.
				if( removeItems || reconcileSharingData)
					dbList = MediaQueryResult.toList(executeQuery(spTypeLookupQuery, opContext));
				
				ArrayList toInsertList = new ArrayList();
				List toDeleteIfIdMatches = new ArrayList();
				ArrayList toUpdateList = new ArrayList();
				
				// Top-level records get a full diff when sharing data is reconciled, plain inserts
				// otherwise, and with remove or replace a one-sided merge that only adds and
				// updates. Nested children with remove or replace get the stored events that match
				// the new ones deleted.
				if( !nestedChildren )
				{
					if( !removeItems)
					{
						if( reconcileSharingData)
							reconcileAgainstExisting(dbList, entitiesToInsert, 0, null, toInsertList, toDeleteIfIdMatches, toUpdateList, 0, opContext);
						else
							collectNewItems(entitiesToInsert, 0, toInsertList, 0, opContext);
					} else
					{
						ArrayList emptyList = new ArrayList();
						reconcileLists(dbList, emptyList, entitiesToInsert, 0, null, 0, toInsertList, toDeleteIfIdMatches, toUpdateList, null, opContext);
					}
				} else {
					if( removeItems)
						reconcileLists(dbList, entitiesToInsert, new ArrayList(), 0, null, 0, toInsertList, toDeleteIfIdMatches, toUpdateList, null, opContext);
					else
						Logger.warn("RP-MediaLibrary", "We are doing full reconcile when we are attempting to delete specific items");
				}
				
				// Single | so all three steps run even after an earlier one reports a change.
				boolean changed = (deleteEntitiesWithToken(toDeleteIfIdMatches, opContext) > 0)
						| (updateEntities(toUpdateList, opContext) > 0)
						| (insertEntities(toInsertList, 4, opContext) > 0);
				
				// After other users' events were removed, items left without share participants
				// lose share-state bit 8 on replace or bit 2 on remove. E.g. state 10 after a
				// replace becomes 2.
				if(otherUsers && removeItems && (toDeleteIfIdMatches.size() > 0))
				{
					List<Long> itemIds = new ArrayList<Long>(toDeleteIfIdMatches.size());
					for(ShareEventRecord theEvent : (List<ShareEventRecord>)toDeleteIfIdMatches)
					{
						itemIds.add(Long.valueOf(theEvent.getEntityId()));
					}
					
					MediaQuery sendReceiveQuery = MediaQuery.queryByIds(itemIds, null);
					sendReceiveQuery.setLimit(2, Integer.MAX_VALUE);
					sendReceiveQuery.setLimit(3, 0);
					sendReceiveQuery.setLimit(4, 0);
					
					MediaQueryResult<MediaItem> items = executeQuery(sendReceiveQuery, opContext);
					
					// Items without participants left lose their share state flag.
					List<MediaItem> changedItems = new ArrayList<MediaItem>();
					for(MediaItem theItem : items)
					{
						List<ShareParticipant> particiList = theItem.getShareParticipants();
						int shareState = theItem.getShareState();
						if(particiList == null || particiList.size() == 0)
						{
							if(nestedItemsReplace)
							{
								theItem.setShareState(shareState & ~8);
								changedItems.add(theItem);
							} else if(  nestedItemsRemove)
							{
								theItem.setShareState(shareState & ~2);
								changedItems.add(theItem);
							}
						}
					}
					
					changed = (updateEntities(changedItems, opContext) > 0) | changed;
				}
				
				if( changed )
					handledRelationShipChange = true;

			} else
			{
				// Without participants the stored share events of the entity are deleted.
				if( !removeItems)
				{
					// No participants: the stored events of the record's kind are deleted unless
					// removing; these deletions don't mark the record as handled, so it isn't
					// reported.
					MediaPropertyPredicate shareEventPredicate = isAnItem ? new MediaPropertyPredicate(Integer.valueOf(1), ShareEvent.eventType, 0) : new MediaPropertyPredicate(Integer.valueOf(2), ShareEvent.eventType, 0);
					
					if( otherUsers )
						openDatabase(opContext).deleteShareEventRecords(entityDBId, 0, shareEventPredicate);
					else 
						openDatabase(opContext).deleteShareEventLogs(entityDBId, 0, shareEventPredicate);
				} else {
					Logger.warn("RP-MediaLibrary", "No item id is specified for the DB update item: ");
				}
			}
		}

		if( handledRelationShipChange)
		{
			// Add this item to the list.
			spEntities.add(entity);
			return 1;
		}
		return 0;
	}
	
	/**
	 * Copies values from the stored record (source) into the incoming one (destination) during
	 * reconciliation. With templateKeys, groups take the stored title when they carry flag bits
	 * 0xc0 and the stored group doesn't, take two stored flags per resolveFlag bits 0x800 and
	 * 0x1000, and take each template key's stored value except id and persistent id. Items do the
	 * same under mode bits 0x8003, also skipping the two url keys. Mode bit 8 then copies all
	 * mergeable properties.
	 */
	private void copyItemFields( MediaRecord source, MediaRecord destination, int mode, Set<PropertyKey> templateKeys, int resolveFlag)
	{
		boolean merge = (mode & 8) != 0;
		if( templateKeys != null)
		{
			if( destination instanceof MediaItemGroup && source instanceof MediaItemGroup)
			{
				HashSet<PropertyKey> exclusionSet = new HashSet<PropertyKey>();
				exclusionSet.add(MediaEntity.ID_KEY);
				exclusionSet.add(MediaEntity.PERSISTENT_ID_KEY);
				
				MediaItemGroup destinationGroup = (MediaItemGroup)destination;
				MediaItemGroup sourceGroup = (MediaItemGroup)source;
				
				int targetFlags = destinationGroup.getFlags();
				// E.g. destination flags 0xc1 and source flags 1 with a title: the title is taken
				// and the destination flags become 1.
				if( (targetFlags & 0xc0) != 0 && (sourceGroup.getFlags() & 0xc0) == 0)
				{
					String name = sourceGroup.getTitle();
					if( name != null)
					{
						targetFlags = (targetFlags & ~0xc0);
						destinationGroup.setFlags(targetFlags);
						destinationGroup.setTitle(name);
					}
				}
				
				if( (resolveFlag & 0x800) != 0)
				{
					if( (sourceGroup.getFlags() & 0x80000) != 0)
					{
						int destFlags = destinationGroup.getFlags();
						destinationGroup.setFlags(destFlags | 0x80000);
					}
				}
				
				if( (resolveFlag & 0x1000) != 0)
				{
					if( (sourceGroup.getFlags() & 0x800000) != 0)
					{
						int destFlags = destinationGroup.getFlags();
						destinationGroup.setFlags(destFlags | 0x800000);
					}
				}
				
				Iterator<PropertyKey> templateKeysIterator = templateKeys.iterator();
				while(templateKeysIterator.hasNext())
				{
					PropertyKey theKey = templateKeysIterator.next();
					if( exclusionSet.contains(theKey) ) continue;
					
					Object value = sourceGroup.getProperty(theKey);
					if( value != null)
					{
						destinationGroup.setProperty(value, theKey);
					}
				}
				
			} else if( destination instanceof ShareParticipant && source instanceof ShareParticipant)
			{
				ShareParticipant destinationShareScope = (ShareParticipant)destination;
				ShareParticipant sourceShareScope = (ShareParticipant)source;
				Date destDate = destinationShareScope.getLastModificationDate();
				Date sourceDate = sourceShareScope.getLastModificationDate();
				// A participant modified later than the stored one takes the stored user id.
				if( destDate != null && sourceDate != null && destDate.after(sourceDate))
					destinationShareScope.setUserId(sourceShareScope.getUserIdValue());
			}
			if( (mode & 0x8003) != 0)
			{
				if( destination instanceof MediaItem && source instanceof MediaItem)
				{
					HashSet<PropertyKey> exclusionSet = new HashSet<PropertyKey>();
					exclusionSet.add(MediaEntity.ID_KEY);
					exclusionSet.add(MediaEntity.PERSISTENT_ID_KEY);
					exclusionSet.add(MediaItem.URL_KEY);
					exclusionSet.add(MediaItem.ASSET_URL_KEY);
					
					MediaItem destinationItem = (MediaItem)destination;
					MediaItem sourceItem = (MediaItem)source;
					Iterator<PropertyKey> templateKeysIterator = templateKeys.iterator();
					while(templateKeysIterator.hasNext())
					{
						PropertyKey theKey = templateKeysIterator.next();
						if( exclusionSet.contains(theKey) ) continue;
						
						Object value = sourceItem.getProperty(theKey);
						if( value != null)
						{
							destinationItem.setProperty(value, theKey);
						}
					}

					// Take over the source url when it contains the configured key and the current url does not.
					URL aURL = sourceItem.getUrl();
					if (aURL != null) {                        
						String newURLString = aURL.toString();
						// E.g. with key k, a stored url containing k replaces an incoming url
						// without it; when both contain k the incoming url stays.
						String key = AppConfiguration.getInstance().getUrlKey();
						if (newURLString != null && newURLString.contains(key)) {
							boolean update = true;
							URL curURL = destinationItem.getUrl();
							if (curURL != null) {
								String oldURLString = curURL.toString();
								if (oldURLString != null && oldURLString.contains(key)) {
									update = false; //current url already contains the key
								}
							}
							if (update) {
								destinationItem.setUrl(aURL);
							}
						}
					}
				}
			}
		}
		
		if( merge )
		{
			// Get all property ids the first source to merge.
			Iterator<PropertyKey> propertyIterator = source.getPropertyKeys(true).iterator();
			while(propertyIterator.hasNext())
			{
				PropertyKey thePropertyKey = propertyIterator.next();
				if( !thePropertyKey.isMergeable()) continue;
				// Mergeable keys of the source are set even when its value is null.
				Object value = source.getProperty(thePropertyKey);
				destination.setProperty(value, thePropertyKey);
			}
		}
	}
	
	/**
	 * Moves the second participant's last shared-to date up to the latest of both dates and
	 * gmtDate, returning true when the first participant's date isn't that latest. E.g. gmtDate
	 * null, first 100, second 200: latest 200, true, and the second is set to 200; gmtDate 300
	 * sets the second to 300.
	 */
	private boolean syncParticipantDates( MediaRecord spOne, MediaRecord spTwo, Date gmtDate)
	{
		boolean changedStateRecord = false;
		if( spOne instanceof ShareParticipant && spTwo instanceof ShareParticipant)
		{
			ShareParticipant spParticipantTwo = (ShareParticipant)spTwo;
			ShareParticipant spParticipantOne = (ShareParticipant)spOne;
			
			long latestTime = gmtDate != null ? gmtDate.getTime() : 0;
			long spOneRXTime = (spParticipantOne != null && spParticipantOne.getLastSharedToDate() != null  ) ? spParticipantOne.getLastSharedToDate().getTime() : 0;
			long spTwoRXTime = spParticipantTwo.getLastSharedToDate() != null ? spParticipantTwo.getLastSharedToDate().getTime() : 0;
			
			latestTime = spOneRXTime > latestTime ? spOneRXTime : latestTime;
			latestTime = spTwoRXTime > latestTime ? spTwoRXTime : latestTime;
			
			changedStateRecord = spOneRXTime != latestTime;
			if( changedStateRecord && latestTime != 0)
				spParticipantTwo.setLastSharedToDate(new Date(latestTime));
		}
		return changedStateRecord;
	}
	
	/**
	 * Writes one record and returns 1 on success. Bit 1 demands a new record and inserts it,
	 * throwing when the record has an id or the write reports -1. Without bit 1 the record is
	 * inserted or updated, but with bit 2 a record that already has an id is skipped and 0
	 * returned. A missing creation date is stamped first, and the new id is set on the record.
	 */
	private int insertItem(MediaRecord item,  int resolveFlags, OperationToken opRecord)
	{
		int count = 0;
		if( item == null) return 0;
		long testId = 0;
		boolean insertNew = ( resolveFlags & 1 ) == 1;

		if( insertNew)
		{
			testId = item.getId();
			if( testId != 0)
				throw new RuntimeException( new IOException("Insert failed item contains alredy DB id: " + testId));
		}
		
		stampCreationDate(item, true);
		
		long newDbId = -1;
		if( insertNew)
			newDbId = openDatabase(opRecord).insertOrUpdate(item, true);
		else 
		{
			boolean check = (resolveFlags & 2) == 2;
			if( !check || item.getId() == 0)
			{
				newDbId = openDatabase(opRecord).insertOrUpdate(item, false);
			}
		}

		if( newDbId > -1)
		{
			item.setId(newDbId);
			count++;
		} else if(insertNew)
			throw new RuntimeException( new IOException("Insert failed since item is already in the database , id: " + newDbId));
		
		return count;
	}

	
	
	/**
	 * Inserts or updates the group. Unless flag 4 is set its items are inserted first and
	 * related to the group in their order.
	 */
	private int insertItemGroup(MediaItemGroup group, int resolveFlags, OperationToken opContext)
	{
		int returnValue = 0;
		if( group != null)
		{
			boolean insertNew = ( resolveFlags & 1 ) == 1;
			
			long groupDatabaseId = 0;
			
			if( insertNew)
			{
				groupDatabaseId = group.getId();
				if( groupDatabaseId != 0)
					throw new IllegalArgumentException( "Insert failed item contains alredy DB id: " + groupDatabaseId);
			}
			
			stampCreationDate(group, true);
			
			// Items are written with mode 2: only those without an id are stored, and already
			// stored ones keep theirs.
			boolean nestedChildren = (resolveFlags & 4) != 4;
	
			if(nestedChildren)
			{
				List<MediaItem> items = group.getItems();
				insertEntities(items, 2, opContext);
			}
			
			long newDbId = openDatabase(opContext).insertOrUpdate(group, insertNew);
			// Without bit 1 a failed write returns 0, yet the item relations below are still
			// written for the id the group already has.
			if( newDbId > -1)
			{
				group.setId(newDbId);
				returnValue = 1;
			} else if(insertNew)
				throw new RuntimeException( new IOException("Insert failed since group is already in the database , id: " + newDbId));
			else 
				returnValue = 0;
			
			// Fix all of the relational entries.
			if(nestedChildren)
			{
				groupDatabaseId = group.getId();
				if( groupDatabaseId > 0)
				{
					List<MediaItem> items = group.getItems();
					int i=0;
					for(MediaItem item : items)
					{
						long itemDbId = item.getId();
						if( itemDbId > 0 )
							openDatabase(opContext).insertItemRelation(groupDatabaseId, itemDbId, i);
						// The position counts every item, stored or not, so relations keep list
						// positions; e.g. items with ids 4, 0 and 9 get positions 0 and 2.
						i++;
					}
				} else 
				{
					Logger.warn("RP-MediaLibrary", "xInsertMediaItemGroup not adding the item relationships, since groupID is above zero, might need to query for this to fix this one.");
				}
			}
		}
		return returnValue;
	}


    /**
     * Deletes one stored item. With a source group it is first removed from that group, and its
     * row deleted only when getGroupsForItem finds no group left; without one it is deleted and
     * removeFromGroup is called with group 0. Its share events of type 1 go once its row is gone.
     * E.g. an item in groups 3 and 5 reconciled out of group 3 stays stored in group 5.
     */
    private int deleteItem(MediaItem item, long sourceGroupId, OperationToken token) {
        int deleted = 0;
        long id = (item != null) ? item.getId() : 0;
        if (id > 0) {
            if (sourceGroupId > 0) {

                DatabaseAccess dbAccess = openDatabase(token);

                dbAccess.removeFromGroup(sourceGroupId, id);

                // let's see if this media item is still part of any other group
                List<MediaRecord> media_groups = openDatabase(token).getGroupsForItem(id);
                if (media_groups.size() == 0) {
                    deleted += openDatabase(token).delete(item);
                }
            } else {
                deleted += openDatabase(token).delete(item);
                openDatabase(token).removeFromGroup(0,id);

            }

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
     * Sets the creation date to now only on a MediaEntity that has none; other records and a false
     * flag leave everything as it is.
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

    /**
     * Plain pass-throughs to DatabaseAccess, without the closed or abort checks.
     */
    Cursor loadCursor(int queryType, long[] entitySources, int mediaItemTypesSupported, int count) {
        return database.queryCursor(queryType, entitySources, mediaItemTypesSupported, count);
    }

    public ColumnMapping[] mapCursor(Cursor cursor, int options) {
        return database.mapColumns(cursor, options);
    }

    ItemResult mapCursorRow(Cursor testCursor, int queryType, ColumnMapping[] columnMaps) {
        return database.mapRow(testCursor, queryType, columnMaps);
    }

    <T extends MediaRecord> List<T> readItems(MediaQuery query, Cursor cursor, List<String> groups, OperationToken token) throws AbortedException {
        // Reads every row from the first, checking the token before each. The caller keeps the
        // cursor, which ends up after the last row; an empty cursor gives an empty list.
        checkNotAborted(token);

        ArrayList<T> items = new ArrayList<T>();

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            checkNotAborted(token);

            T item = readEntity(query, cursor, groups, token);
            items.add(item);

            cursor.moveToNext();
        }

        return items;
    }

    <T extends MediaRecord> T fetchEntity(MediaQuery query, long id, ItemResult itemResult, MediaQueryOptions queryOptions, List<String> groups, OperationToken token) throws AbortedException {
        // Loads one record by database id through loadEntity with the given row data and options.
        // Relations follow limit slot 1 as in readEntity, except that groups without items aren't
        // filled from their container links here.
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
                // Groups come back as the class they were stored as (a story is a RealTimesGroup).
                MediaContainer groupElem = (MediaContainer) openDatabase(token).loadEntity(MediaContainer.class, id, itemResult, queryOptions);
                if (get_nested_data && groupElem instanceof MediaItemGroup) {
                    fillGroupItems((MediaItemGroup) groupElem, query, groups, token);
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

            default:
                throw new IllegalArgumentException( "unknown query type: "+queryType );
        }
    }

    private <T extends MediaRecord> MediaQueryResult<T> buildQueryResult(MediaQuery query,
                                                                         Cursor itemsCursor,
                                                                         List<MediaRecord> additionalRecords,
                                                                         List<String> groupIds,
                                                                         OperationToken token) throws AbortedException {
        // Builds an edited view of items from the cursor, from additionalRecords, or both; items
        // sharing a media key are combined into one EditableMediaItem. With group ids, the
        // complete stored versions of those keys are merged in. Each edited item then takes the
        // place of its first item whose sort value matches, and edited items never placed are
        // appended unsorted at the end. Records that aren't items pass through unchanged.
        ArrayList<MediaRecord> result = new ArrayList<>();
        ArrayList<MediaItem> items = new ArrayList<>();

        checkNotAborted(token);

        Iterator<MediaRecord> it = (additionalRecords != null && additionalRecords.size() > 0) ? additionalRecords.iterator() : null;
        String key;

        // per key, the first item found or the editable item that combines the items sharing that key
        HashMap<String, MediaItem> virtualItemsList = new HashMap<>();

        if (itemsCursor != null) {
            itemsCursor.moveToFirst();
        }

        // process items from cursor, augmenting them with changes found in additionalRecords
        while ((itemsCursor != null && !itemsCursor.isAfterLast()) || (it != null && it.hasNext())) {
            checkNotAborted(token);

            boolean itemFromCursor;
            MediaItem newItem = null;
            boolean skipItem = true;

            // Cursor rows come first when the query is complete or no extra records are left; once
            // the cursor is used up, a complete query takes the extra records, skipping stored
            // ones when a cursor has already supplied them. An incomplete query with extra records
            // left reads those before the cursor.
            if (query.isComplete() || it == null || !it.hasNext()) {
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
                } else if (query.isComplete() && it != null && it.hasNext()) {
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
                } else {
                    result.add(record);
                    continue;
                }
                itemFromCursor = false;
            }

            // fill-out item details based on what was requested
            if (query.getLimit(1) > 0 && itemsCursor != null) {
                loadItemRelations(newItem, query, token);
            }

            // check if one with the same key already exists in the list
            key = newItem.getMediaKey();
            // The first item of a key is kept and remembered; a later one with different
            // properties is combined into an EditableMediaItem around the first and kept too,
            // while a later one with equal properties, or one that changes nothing in an existing
            // combination, is dropped. Items without a key are always kept.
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
        // Complete versions are looked up only when group ids are given; the ids collected above
        // narrow the lookup with operator 6.
        if (changedMediaKeys.size() > 0 && groupIds != null && groupIds.size() > 0) {
            MediaQuery updatesQuery = MediaQuery.forItemKeys(changedMediaKeys, groupIds, null);
            if (!changedMediaIds.isEmpty()) {
                MediaPropertyPredicate idFilter = new MediaPropertyPredicate(changedMediaIds, MediaPropertyKeys.ID, 6);
                updatesQuery.addPredicate(idFilter);
            }
            // The lookup reads no relations and not as an edited view.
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
        // E.g. item i1 sorted by title a whose edited item also has title a is replaced by the
        // committed edited item; had the edited title been b, i1 would be dropped here and the
        // edited item appended at the end. Without a sort order or cursor every edited item takes
        // its first item's place, and later items of that key are dropped.
        for (MediaItem element : items) {
            checkNotAborted(token);

            key = element.getMediaKey();
            boolean predicateTest = (sortProperty != null) && (itemsCursor != null );
            EditableMediaItem mitem = element.getEditableItem();
            if (mitem == null) {
                result.add(element);
                continue;
            }
            boolean sameSortValue = false;

            Object sortValue = null;
            if (predicateTest){
                sortValue = element.getProperty(sortProperty);
                // An empty string counts as no sort value, which matches any edited value.
                if (sortValue instanceof String && (((String) sortValue).isEmpty())){
                    sortValue = null;
                }
            }

            if ((sortValue != null && sortValue.equals(mitem.getProperty(sortProperty))) || (sortValue == null)) {
                sameSortValue = true;
            }

            // the edited item takes the place of this element, once per key
            if (sameSortValue) {
                if (virtualItemsList.remove(key) != null) {
                    EditableMediaItem newItem = element.getEditableItem();
                    newItem.commitChanges();
                    result.add(newItem);
                }
            }
        }

        // the remaining edited items are appended at the end of the result
        boolean shouldSorted = false;
        // Only EditableMediaItems are appended; plain items still in the map were already added as
        // themselves above.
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



    /**
     * Fills a group's items, collections and participants as the query's limit slots ask: slot 5
     * items, slot 4 collections, slot 3 share participants and slot 2 shared participants. Without
     * a query a default edited-view query with unlimited items is used. Items come from a query
     * restricted to the group when slot 0 has sorts or filters, otherwise from getGroupItems. Each
     * list that is refilled is cleared first.
     */
    void fillGroupItems(MediaItemGroup group, MediaQuery imgQuery, List<String> groups, OperationToken token) throws AbortedException {
        long beforeTime = 0;
        if (debugLogging) {
            beforeTime = System.currentTimeMillis();
        }

        checkNotAborted(token);

        // Fill a group of media items using a query.

        // if there's no query, we use a default one with the item limit set
        if (imgQuery == null) {
            imgQuery = new MediaQuery(0);
            imgQuery.setEditedView(true);
            imgQuery.addSortKey(new MediaSortOrder(MediaEntity.DEFAULT_SORT_PROPERTY, false));
            imgQuery.setLimit(5, Integer.MAX_VALUE);
        }

        // let's get the elements
        int limit = imgQuery.getLimit(5);
        if (limit > 0) {
            if (group.hasItems()) {
                group.getItems().clear();
            }

            List<MediaRecord> elements = new ArrayList<MediaRecord>();
            List<MediaSortOrder> sorts = imgQuery.getSortList(0);
            Set<MediaPropertyPredicate> filters = imgQuery.getPredicates(0);
            boolean isFiltered = (filters != null) && (filters.size() > 0);
            // Filters alone also count as sorted, so they go through the query path too.
            boolean isSorted = ((sorts != null && sorts.size() > 0)) ? true : isFiltered;

            List<MediaRecord> found;
            if (isSorted) {
                // the query is sorted, perform the query and get the results
                MediaQuery imgFinalQuery = new MediaQuery(0);
                imgFinalQuery.setSortList(sorts, 0);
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

            imgQuery.isComplete();

            if (elements.size() > 0){
                List<MediaItem> unfinishedItems = new ArrayList<>();
                // Edited views rebuild the list through buildQueryResult without a cursor;
                // non-items are dropped afterwards.
                if ( imgQuery.isEditedView()) {
                    MediaQueryResult<MediaRecord> editedImages = buildQueryResult(imgQuery, null, elements, groups, token);
                    elements = MediaQueryResult.toList(editedImages);
                }
                List<MediaItem> mediaElemnts = new ArrayList<MediaItem>(elements.size());
                Iterator<MediaRecord> records = elements.iterator();
                while (records.hasNext()) {
                    checkNotAborted(token);
                    MediaRecord element = records.next();
                    if (element instanceof MediaItem) {
                        mediaElemnts.add((MediaItem) element);
                    }
                }

                group.setItems(mediaElemnts);
            } else {
                group.setItems(new ArrayList(0));
            }
        }

        // fill the collections of this group
        limit = imgQuery.getLimit(4);
        // Collections are found by this group's name and id with the query's other options; their
        // own items and collections use slots 7 and 6.
        if (limit > 0) {
            ArrayList gnames = new ArrayList();
            ArrayList gids = new ArrayList();
            gnames.add(group.getGroupName());
            gids.add(group.getGroupId());
            MediaQuery imgFinalQuery = MediaQuery.forGroups(gnames, gids, null);
            imgQuery.copyOptionsTo(imgFinalQuery);
            imgFinalQuery.setLimit(5, imgQuery.getLimit(7));
            imgFinalQuery.setLimit(4, imgQuery.getLimit(6));

            MediaQueryResult<MediaRecord> collectionResult = executeQuery(imgFinalQuery, token);
            List collections =  MediaQueryResult.toList(collectionResult);
            group.getCollections().clear();

            group.setCollections(collections);
        }

        // let's get the participants
        int seLimit =  imgQuery.getLimit(2);
        int partLimit = imgQuery.getLimit(3);

        long groupID =  group.getId();
        if (groupID > 0) {
            if (partLimit > 0) {
                // Share participants need state bit 2, shared participants bit 4; e.g. state flags
                // 6 with slots 2 and 3 positive fill both lists.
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
                            MediaRecord item = records.next();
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
                            MediaRecord item = records.next();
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
        // An item with id 0 keeps its current names; otherwise its list is cleared and refilled in
        // place.
        long id = item.getId();
        if (id != 0) {
            List<MediaRecord> groups = openDatabase(token).getItemGroups(id, mediaQuery);
            int count = groups.size();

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

    /**
     * Fills a stored notification's participants; slot 11 limits them and a null query means no
     * limit. Only ShareParticipants are kept.
     */
    public void fillNotificationParticipants(Notification nfi, MediaQuery mediaQuery, OperationToken token){
        checkNotAborted(token);
        long id = nfi.getId();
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
                    MediaRecord item = records.next();
                    if (item instanceof ShareParticipant) {
                        participants.add((ShareParticipant) item);
                    }
                }

                nfi.setParticipants(participants);
            }
        }


    }

    /**
     * Unlike fillGroupNames this returns a new list and asks DatabaseAccess directly, without the
     * token checks.
     */
    public List<String> getGroupNames(MediaItem item)
    {
        long id = item.getId();
        List<String> groupNames = new ArrayList<String>();


        if (id != 0) {
            List<MediaRecord> groups =  database.getGroupsForItem(id);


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
     * For a stored participant with slot 10 positive, refills its entities and shared entities
     * through an item query with the caller's sorts from slots 0 and 1 and slot 10 as the relation
     * limit. Edited views pass through buildQueryResult and keep every entity; otherwise only
     * MediaItems are kept.
     */
    private void fillParticipant(ShareParticipant person, MediaQuery mediaquery, List<String> groups, OperationToken token) throws AbortedException {
        checkNotAborted(token);
        long id = person.getId();
        int partLimit = mediaquery.getLimit(10);

        if (id != 0 && partLimit > 0) {
            MediaQuery imgFinalQuery = new MediaQuery(0);

            List<MediaSortOrder> sorts =  mediaquery.getSortList(0);
            imgFinalQuery.setSortList(sorts, 0);

            sorts =  mediaquery.getSortList(1);
            imgFinalQuery.setSortList(sorts, 1);

            imgFinalQuery.setLimit(1, partLimit);

            List<MediaRecord> items = openDatabase(token).getParticipantEntities(id, imgFinalQuery);

            Iterator<MediaRecord> records;

            List<MediaEntity> eventparts = person.getEntities();
            eventparts.clear();

            if (items != null && items.size() > 0) {

                //If we have an edited view then update the items
                if (mediaquery.isEditedView()) {
                    MediaQueryResult<MediaRecord> editedImages = buildQueryResult(imgFinalQuery, null, items, groups, token);
                    records = editedImages.iterator();
                    while (records.hasNext()) {
                        MediaEntity element = (MediaEntity) records.next();
                        person.addEntity(element);
                    }
                } else {
                    records = items.iterator();
                    while (records.hasNext()) {
                        MediaRecord element = records.next();
                        if (element instanceof MediaItem) {
                            person.addEntity((MediaItem) element);
                        }
                    }
                }
            }

            List<MediaRecord> sharedEntities = openDatabase(token).getParticipantSharedEntities(id, imgFinalQuery);
            List<MediaEntity> eventshareparts = person.getSharedEntities();
            eventshareparts.clear();
            if (sharedEntities != null && sharedEntities.size() > 0) {


                if (mediaquery.isEditedView()) {
                    MediaQueryResult<MediaRecord> editedImages = buildQueryResult(imgFinalQuery, null, sharedEntities, groups, token);
                    records = editedImages.iterator();
                    while (records.hasNext()) {
                        MediaEntity element = (MediaEntity) records.next();
                        person.addSharedEntity(element);
                    }
                } else {
                    records = sharedEntities.iterator();
                    while (records.hasNext()) {
                        MediaRecord element = records.next();
                        if (element instanceof MediaItem) {
                            person.addSharedEntity((MediaItem) element);
                        }
                    }
                }
            }
        }

    }

    /**
     * Fills an event's related records. Slot 8 loads its entity by id: groups when the event type
     * has bit 2, items otherwise, with the caller's sorts and filters for that kind. Slot 9 loads
     * its participant by id. An id of 0 sets an empty list, so earlier values are cleared.
     */
    private void fillShareEvent(ShareEvent event, MediaQuery mediaquery, OperationToken token) {
        checkNotAborted(token);
        int partLimit = mediaquery.getLimit(8);
        if (partLimit > 0) {
            // The event's entity id is matched against MediaPropertyKeys.ID. A value of 0
            // skips the query.
            long id = event.getEntityId();
            MediaQueryResult<MediaRecord> updates = null;
            if (id != 0) {

                MediaQuery imgFinalQuery;
                List<MediaSortOrder> sorts;
                Set<MediaPropertyPredicate> filters;

                boolean isTypeActivity = ((event.getEventType() & 2)==2);

                // for this event type, item groups are queried instead of items
                if (isTypeActivity) {
                    imgFinalQuery = new MediaQuery(1);
                    sorts =  mediaquery.getSortList(1);
                    filters = mediaquery.getPredicates(1);
                } else {
                    imgFinalQuery = new MediaQuery(0);
                    sorts = mediaquery.getSortList(0);
                    filters = mediaquery.getPredicates(0);
                }
                imgFinalQuery.setSortList(sorts, 0);
                imgFinalQuery.setPredicates(filters, 0);

                imgFinalQuery.addPredicate( new MediaPropertyPredicate(Long.valueOf(id), MediaPropertyKeys.ID, 0));

                mediaquery.setEditedView(mediaquery.isEditedView());

                // queries the media to check the updates
                updates = executeQuery(imgFinalQuery, token);
            }
            // set or clean items
            if (updates == null) {
                updates = new EmptyMediaQueryResult<MediaRecord>();
            }

            event.setUpdatedEntities(MediaQueryResult.toList(updates));

        }


        partLimit = mediaquery.getLimit(9);
        if (partLimit > 0) {
            long id = event.getParticipantId();
            MediaQueryResult<MediaRecord> updates = null;
            if (id != 0) {
                MediaQuery imgFinalQuery = new MediaQuery(2);

                List<MediaSortOrder> sorts = mediaquery.getSortList(2);
                Set<MediaPropertyPredicate> filters =  mediaquery.getPredicates(2);


                imgFinalQuery.setSortList(sorts, 2);
                imgFinalQuery.setPredicates(filters, 2);

                imgFinalQuery.addPredicate( new MediaPropertyPredicate(Long.valueOf(id), MediaPropertyKeys.ID, 0));


                // queries the participants to check the updates
                updates = executeQuery(imgFinalQuery, token);
            }

            // set or clean items
            if (updates == null) {
                updates = new EmptyMediaQueryResult<MediaRecord>();
            }

            event.setUpdatedParticipants(MediaQueryResult.toList(updates));
        }
    }

    /**
     * Writes a participant and, unless bit 4 is set, the entities it shared and received, with one
     * share event record per stored entity. Bit 1 demands a new participant as in insertItem.
     * Returns the participant row plus the entity rows written; the event records aren't counted.
     * E.g. a new participant with two unstored items among its entities returns 3.
     */
    private int insertParticipant(ShareParticipant item, int options, OperationToken token) {
        if (item == null) {
            return 0;
        }
        long id = 0;
        int elements = 0;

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
        if (!isNotBasePartOnUpdate) {
            if (id > 0) {
                long participant_ID = item.getId();

                List<MediaEntity> sharepart = item.getEntities();
                elements += insertEntities(sharepart,2,token);

                for (MediaEntity entity : sharepart) {
                    if (entity.getId() > 0) {
                        ShareRecord record = null;
                        if (entity instanceof MediaItem) {
                            record = new ItemShareEventRecordImpl();
                        } else {
                            record = new ItemShareEventRecord();
                        }

                        // Each event takes its id, share info and note from the participant's
                        // properties.
                        record.setEventId((String) item.getProperty(ShareEvent.eventId));
                        record.setShareInfo(item.getShareInfo());
                        record.setShareNote((String) item.getProperty(ShareEvent.shareNote));

                        record.setParticipantId(participant_ID);
                        record.setEntityId(entity.getId());
                        insertShareRecord(record, 0, token);
                    }
                }

                List<MediaEntity> sharepartShared = item.getSharedEntities();
                elements += insertEntities(sharepartShared,2,token);


                for (MediaEntity entity : sharepartShared) {
                    if (entity.getId() > 0) {
                        SharedItemRecord record = null;
                        if (entity instanceof MediaItem) {
                            record = new ItemShareEventLog();
                        } else {
                            record = new ShareEventLogImpl();
                        }

                        record.setEventId((String) item.getProperty(ShareEvent.eventId));
                        record.setShareInfo(item.getSharedInfo());
                        record.setShareNote((String) item.getProperty(ShareEvent.shareNote));
                        record.setParticipantId(participant_ID);
                        record.setEntityId(entity.getId());
                        insertSharedItemRecord(record, 0, token);
                    }
                }
            } else {
                Logger.warn("RP-MediaLibrary", "xInsertMediaShareParticipant the Object of share participant is not there, so not adding relationships to mediaItems");
            }
        }

        return elements;
    }

    /**
     * Deletes a record with a non-zero id; a deleted group also loses its nested groups and its
     * share events of type 2. Returns the rows deleted.
     */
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

        elements += openDatabase(token).delete(item);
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

    /**
     * Deletes each group getNestedGroups returns, by id; it does not recurse into those groups.
     */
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


	
	/**
	 * Cancellation handle for library operations. cancelled is volatile, so a cancel from one
	 * thread is seen by the thread running the operation at its next check. A batching token
	 * collects added, changed and removed records in its notification.
	 */
	public class OperationToken
	{
		/** How should notifications be handled for this operation */
	    @SuppressWarnings("unchecked")
        private MediaLibraryNotification<MediaRecord> batchNotification = null;
	    private boolean finished = false;
	    private volatile boolean cancelled = false;
		
		/** 
		 * @param batch whether notifications for this operation will be batched
		 */
		public OperationToken(boolean batch)
		{
			this.finished = false;
			
			if (batch)
			{
				this.batchNotification = new MediaLibraryNotification<MediaRecord>(null, null, null);
			}
		}
		
		/**
		 * 
		 * @param added added entities
		 * @param changed modified entities
		 * @param removed removed entities
		 **/
		public <T extends MediaRecord> void addToBatch(List<T> added, List<T> changed, List<T> removed)
		{
			if (this.batchNotification != null)
			{
				if (added != null && added.size() > 0)
				{
					this.batchNotification.getAddedEntities().addAll(added);
				}
				
				if (changed != null && changed.size() > 0) 
				{
					this.batchNotification.getChangedEntities().addAll(changed);
				}
				
				if (removed != null && removed.size() > 0)
				{
				    this.batchNotification.getRemovedEntities().addAll(removed);
				}
			}
			else
			{
				Logger.debug("RP-MediaLibrary", "addToBatchedNotification: No mlNotification created hence no notifications stored.");
			}
		}
		
		/**
		 * finished is set and read only through these synchronized methods; nothing in this class
		 * consults it.
		 */
		public synchronized boolean isFinished()
		{
			return this.finished;
		}
		
		public boolean hasBatch()
		{
			return this.batchNotification != null;
		}
		
		public boolean isActive()
		{
			return !this.cancelled;
		}
		
		public synchronized void finish()
		{
			this.finished = true;
		}

		/**
		 * Aborts the operation: the library's next step with this token throws
		 * AbortedException.
		 */
		public void cancel()
		{
			this.cancelled = true;
		}

		public boolean isAborted()
		{
			return this.cancelled;
		}
	}

	/***********************************************************************
	 * Merges the state of one share participant into another.
	 * @param source the participant whose state is merged
	 * @param target the participant that receives the merged state
	 * @param flags operation flags
	 ***********************************************************************/
	private static void mergeShareParticipants(MediaRecord source, MediaRecord target, int flags)
	{
		if (source instanceof ShareParticipant && target instanceof ShareParticipant)
		{
			ShareParticipant targetParticipant = (ShareParticipant) target;
			ShareParticipant sourceParticipant = (ShareParticipant) source;
			int sourcePermissions = sourceParticipant.getPermissions();
			
			if (targetParticipant.getPermissions() != sourcePermissions && ((flags & 0x40) == 64 || (flags & 0x200) == 512 || (flags & 0x400) == 1024))
			{
				int status = sourceParticipant.getStatus();
				boolean merge = false;
				
				if (status != 1)
				{
					if (status != 2)
					{
						if (status != 3)
						{
							if (status != 4)
							{
								Logger.warn("RP-MediaLibrary", "Not specified status for share participant" + status);
							}
							merge = true;
						}
					}
					else
					{
						merge = true;
					}
				}
				
				int permissions = sourceParticipant.getPermissions();
				if (merge)
				{
					targetParticipant.setPermissions(permissions | targetParticipant.getPermissions());
				}
			}
			
			targetParticipant.setFlags(targetParticipant.getFlags() | sourceParticipant.getFlags());
			
			int sourceInfo = sourceParticipant.getInfoFlags();
			int targetInfo = targetParticipant.getInfoFlags();
			
			// Bit 4 marks the participant whose details are copied to the other one.
			if ((sourceInfo & 4) != 0)
			{
				targetParticipant.setName(sourceParticipant.getName());
				targetParticipant.setEmail(sourceParticipant.getEmail());
				targetParticipant.setPhoneNumber(sourceParticipant.getPhoneNumber());
			}
			else if ((targetInfo & 4) != 0)
			{
				sourceParticipant.setName(targetParticipant.getName());
				sourceParticipant.setEmail(targetParticipant.getEmail());
				sourceParticipant.setPhoneNumber(targetParticipant.getPhoneNumber());
			}
			
			targetParticipant.setInfoFlags(sourceInfo | targetInfo);
			int targetFlags = targetParticipant.getFlags();
			targetParticipant.setFlags(sourceParticipant.getFlags() | targetFlags);
		}
	}
	
	/***********************************************************************
	 * Looks up the entity for the given url, trying a second query when
	 * the first one finds nothing.
	 * @param url
	 * @return The entity found, or null.
	 ***********************************************************************/
	public MediaEntity findEntity(String url)
	{
		// Runs on the shared instance from getInstance, not necessarily this one, and without a
		// token; null when both lookups find nothing.
		MediaQuery query = MediaQuery.lookupQuery(url, (MediaSortOrder) null);
		try
		{
			// Lets the checked exception be caught from the queries below.
			if (false)
			{
				throw (AbortedException) null;
			}
			
			MediaEntity result = (MediaEntity) MediaLibrary.getInstance().executeQuery(query, null).first();
			if (result == null)
			{
				query = MediaQuery.fallbackLookupQuery(url, (MediaSortOrder) null);
				result = (MediaEntity) MediaLibrary.getInstance().executeQuery(query, null).first();
			}

			return result;
		}
		catch (AbortedException e)
		{
		}
		
		return null;
	}

	/**
	 * Adds the three RealTimesGroup keys to the given set, creating one for null; the caller's set
	 * changes in place.
	 */
	public static HashSet<PropertyKey> addRealTimesGroups(HashSet<PropertyKey> properties)
	{
		if (properties == null)
		{
			properties = new HashSet<PropertyKey>();
		}
		
		properties.add(RealTimesGroup.THEME_KEY);
		properties.add(RealTimesGroup.SELECTED_ITEM_INFO_KEY);
		properties.add(RealTimesGroup.LAST_GROUP_PLAY_DATE_KEY); 
			
		return properties;
	}

    /**
     * Appends the non-null notification ids.
     */
    private <T extends Notification> void collectIds(List<T> notifications, ArrayList<String> rlIdList)
    {
        if ((notifications != null) && (rlIdList != null))
        {
            for (T notification : notifications)
            {
                String rlid = notification.getNotificationId();
                
                if (rlid != null)
                {
                    rlIdList.add(rlid); 
                }
            }
        }
    }

    /**
     * Deletes stored people without a CvId, outside any transaction; a closed database gives an
     * empty query and nothing is deleted.
     */
    public void deleteInvalidEntities()
    {
        MediaQuery query = new MediaQuery(6);

        query.addSortAt(new MediaSortOrder(Person.CV_ID, true), 6);
        MediaQueryResult<Person> personResults = queryAll(query);

        List<Person> removedEntities = new ArrayList<Person>();
        for (Person p : personResults)
        {
            if (! IMPUtil.isNotEmpty(p.getCvId()))
            {
                removedEntities.add(p);
            }
        }

        if (removedEntities.size() > 0)
        {
            Logger.debug(  "RP-MediaLibrary",  "Deleted entities with invalid CvId");
            deleteEntities(removedEntities);
        }
    }

	/**
	 * Reconciles one person with the stored person of the same CvId. People are matched by name,
	 * so a stored person with that CvId but another name is deleted and the entity inserted
	 * instead of updated.
	 */
	public void reconcileEntity(Person entity, OperationToken transaction) throws AbortedException
	{
		MediaQuery query = new MediaQuery(6);
		String cvId = entity.getCvId();
		query.addPredicate(new MediaPropertyPredicate(cvId, Person.CV_ID, 0));

		MediaQueryResult<Person> result = executeQuery(query, transaction);
		List<Person> storedList = new ArrayList<Person>(1);

		if(! result.isEmpty())
		{
			storedList.add(result.first());
		}
		
		reconcile(Arrays.asList(entity), storedList, transaction);
	}

	/**
	 * Diffs stored people against new ones with whichFields 1, so propagateMetadata recomputes
	 * modification dates, then applies deletes, updates and inserts with the caller's token and no
	 * transaction, and posts one notification per kind that changed.
	 */
	private void reconcile(List<Person> newList, List<Person> storedList, OperationToken transaction)
	{
		// Make temporary lists to hold additions, removals, and changes.
		List<Person> add = new ArrayList<Person>();
		List<Person> modify = new ArrayList<Person>();
		List<Person> rm = new ArrayList<Person>();
	
		reconcileWithIdentifiers(storedList, newList, 1, null, add, rm, modify, 0, transaction);

		// Process the changes.

		int removedCount = deleteEntitiesWithToken(rm, transaction);
		int updatedCount = updateEntities(modify, transaction);
		int addedCount = insertEntities(add, 5, transaction);
		
		// Notify the rest of the system.
		
		if (removedCount > 0)
		{
			MediaLibraryNotification.notifyRemoved(rm, this, null);
		}

		if (updatedCount > 0 )
		{
			MediaLibraryNotification.notifyChanged(modify, this, null);
		}
		
	    if (addedCount > 0)
	    {
	    	MediaLibraryNotification.notifyAdded(add, this, null);
	    }

	    Logger.info("RP-COVI", "Reconcile change row count = " + (removedCount+updatedCount+addedCount));
	}
	
	/**
	 * Sets flag in flags when every bit of it is set in value; e.g. flags 0, value 6, flag 2 gives
	 * 2, while flag 3 gives 0.
	 */
	private static int orFlagIfSet(int flags, int value, int flag)
	{
		if((value & flag) == flag)
		{
			flags |= flag;
		}
		return flags;
	}

	/**
	 * 1 for flags exactly 8 or with any bit of 0x8003, else -1; e.g. 8 and 0x8000 give 1, 16 gives
	 * -1.
	 */
	private int directionFor(int flags)
	{
		if ((flags == 8) || ((flags & 0x8003) != 0))
		{
			return 1;
		}
		
		return -1;
	}
	
	private void sendNotifications(List<Notification> notifications, OperationToken transaction)
	{
	}
	
	public void setSyncMode(int mode)
	{
	}
	
	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at each call site and the cast is erased, so the
		// original exception is thrown as it is; the RuntimeException return type only lets
		// callers write throw before the call.
		throw (T) thrown;
	}
	

    // ---------------------------------------------------------------------------------------
    // Helpers the reconciliation steps share.

    /**
     * The previous share state with the given bit taken from the updated state.
     */
    private static int addShareState(int previousFlags, int updatedFlags, int bit) {
        // E.g. previous 10, updated 5, bit 4: (10 & ~4) | (5 & 4) = 14.
        return (previousFlags & ~bit) | (updatedFlags & bit);
    }

    /**
     * Gives the reconciled record its dates: a new one (no old record) is inserted and modified
     * at the given date unless it carries its own; an updated one keeps the old insertion date.
     * Returns whether the record's modification date differs from the old one's.
     */
    private boolean updateDates(MediaRecord oldItem, MediaRecord newItem, Date date) {
        // E.g. stored modification 100: an incoming record without one takes 100 and returns
        // false, one with 200 returns true; with no stored record both dates are filled from date,
        // or now when date is null.
        if (!(newItem instanceof MediaEntity)) {
            return false;
        }
        MediaEntity entity = (MediaEntity) newItem;
        Date when = date != null ? date : new Date();
        if (oldItem instanceof MediaEntity) {
            MediaEntity old = (MediaEntity) oldItem;
            if (old.getLibraryInsertionDate() != null) {
                entity.setLibraryInsertionDate(old.getLibraryInsertionDate());
            }
            Date oldModified = old.getLastModificationDate();
            Date newModified = entity.getLastModificationDate();
            if (newModified == null) {
                entity.setLastModificationDate(oldModified);
                return false;
            }
            return oldModified == null || oldModified.getTime() != newModified.getTime();
        }
        if (entity.getLibraryInsertionDate() == null) {
            entity.setLibraryInsertionDate(when);
        }
        if (entity.getLastModificationDate() == null) {
            entity.setLastModificationDate(when);
        }
        return true;
    }

    /**
     * Carries over what only the stored record knows: its global id and insertion date, when the
     * incoming record lacks them.
     */
    private void transferFields(MediaRecord oldItem, MediaRecord newItem, int reconcileFlags) {
        if (oldItem instanceof MediaEntity && newItem instanceof MediaEntity) {
            MediaEntity old = (MediaEntity) oldItem;
            MediaEntity entity = (MediaEntity) newItem;
            if (entity.getGlobalPersistentId() == null && old.getGlobalPersistentId() != null) {
                entity.setGlobalPersistentId(old.getGlobalPersistentId());
            }
            if (entity.getLibraryInsertionDate() == null && old.getLibraryInsertionDate() != null) {
                entity.setLibraryInsertionDate(old.getLibraryInsertionDate());
            }
        }
        // The revision is taken from the stored record for every kind of record.
        newItem.setRevision(oldItem.getRevision());
    }

    /**
     * Stamps the record as modified now (and inserted now, when it is new or has no insertion
     * date), and the library as modified.
     */
    private void stampModification(MediaRecord record, boolean isNew) {
        // updateEntity calls this with isNew false, so every update moves the modification date to
        // now.
        if (record instanceof MediaEntity) {
            MediaEntity entity = (MediaEntity) record;
            Date now = new Date();
            entity.setLastModificationDate(now);
            if (isNew || entity.getLibraryInsertionDate() == null) {
                entity.setLibraryInsertionDate(now);
            }
        }
        markModified();
    }

    /**
     * Records that the library changed with these records.
     */
    private void stampChanges(List<? extends MediaRecord> records) {
        if (records != null && !records.isEmpty()) {
            markModified();
        }
    }

    /**
     * Drops the database identity of deleted records, so stale copies are not written back.
     */
    private void refreshCache(List<MediaRecord> deleted) {
        detachEntities(deleted);
    }

    private void handleChangedEntities(List<MediaRecord> changed) {
        // The records passed are the deleted ones, so their ids are reset and the library is
        // marked modified.
        refreshCache(changed);
        stampChanges(changed);
    }

    /**
     * Relinks reconciled containers (stories) to their items.
     */
    private <T extends MediaEntity> void reconcileGroups(List<T> containers, int mergeMode, OperationToken token) {
        updateContainerLinks(containers, mergeMode, token);
    }

    /**
     * 0 when the two records have the same revision (or either has none), 1 when the current
     * one is the later revision and 2 when the previous one is.
     */
    private <T extends MediaRecord> int compareVersions(T current, MediaRecord previous) {
        long a = current.getRevision();
        long b = previous.getRevision();
        if (a == 0 || b == 0 || a == b) {
            return 0;
        }
        return a > b ? 1 : 2;
    }

    /**
     * True when the current record was modified after the previous one.
     */
    private <T extends MediaRecord> boolean isNewer(T current, MediaRecord previous) {
        Date a = current.getLastModificationDate();
        Date b = previous.getLastModificationDate();
        return a != null && (b == null || a.after(b));
    }

    private int resolveDirection(int direction) {
        return direction > 0 ? 1 : direction < 0 ? -1 : 0;
    }

    /**
     * The keys without the ones that only select groups of properties.
     */
    private HashSet<PropertyKey> filterProperties(HashSet<PropertyKey> keys) {
        // Keeps only the keys whose isMergeable is true; null stays null.
        if (keys == null) {
            return null;
        }
        HashSet<PropertyKey> result = new HashSet<PropertyKey>(keys.size());
        for (PropertyKey key : keys) {
            if (key.isMergeable()) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Copies into the result the source's values for the properties the result does not hold.
     */
    private static <T extends MediaRecord> void mergeEntityProperties(T source, T result, int coverage) {
        for (Map.Entry<PropertyKey, Object> entry : source.getProperties().entrySet()) {
            // Null source values are skipped; e.g. a result without a title takes the source's,
            // while a title already set stays.
            if (result.getProperty(entry.getKey()) == null && entry.getValue() != null) {
                result.setProperty(entry.getValue(), entry.getKey());
            }
        }
    }

    private static <T extends MediaRecord> void mergeParticipantProperties(T source, T result, int coverage) {
        mergeShareParticipants(source, result, coverage);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean reconcileWithIdentifiers(List oldList, Collection newList, int whichFields, Set<PropertyKey> updateFields,
            List insertList, List deleteList, List updateList, int reconcileFlags, OperationToken token) {
        // oldList is used as it is and sorted in place; newList is copied, so the caller's
        // collection keeps its order. Null lists count as empty.
        return reconcileEntities(oldList != null ? oldList : new ArrayList(),
                newList != null ? new ArrayList(newList) : new ArrayList(), whichFields, updateFields,
                insertList, deleteList, updateList, reconcileFlags, token);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean reconcileAgainstExisting(List oldList, List newList, int whichFields, Set<PropertyKey> updateFields,
            List insertList, List deleteList, List updateList, int reconcileFlags, OperationToken token) {
        // Same diff as reconcileWithIdentifiers under another name.
        return reconcileWithIdentifiers(oldList, newList, whichFields, updateFields, insertList, deleteList, updateList,
                reconcileFlags, token);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean reconcileStoriesBatch(List oldList, List newList, int whichFields, Set<PropertyKey> updateFields,
            List insertList, List deleteList, List updateList, int reconcileFlags, OperationToken token) {
        // Same diff as reconcileWithIdentifiers under another name.
        return reconcileWithIdentifiers(oldList, newList, whichFields, updateFields, insertList, deleteList, updateList,
                reconcileFlags, token);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean collectNewItems(Collection newList, int whichFields, List insertList, int reconcileFlags,
            OperationToken token) {
        // The copy keeps the caller's collection from being sorted and de-duplicated.
        return insertAll(newList != null ? new ArrayList(newList) : null, whichFields, insertList, reconcileFlags, token);
    }

    private <T extends MediaRecord> int deleteEntities(List<T> entities) {
        // No token and no transaction of its own; runs within whatever transaction is open.
        return deleteEntitiesWithToken(entities, null);
    }

    private void fillSharedItemRelations(SharedItemRecord record, MediaQuery query, OperationToken token) {
        fillShareEvent(record, query, token);
    }

    private void fillShareRecordRelations(ShareRecord record, MediaQuery query, OperationToken token) {
        fillShareEvent(record, query, token);
    }

    private int insertShareRecord(ShareRecord record, int resolveFlags, OperationToken token) {
        // Forces bit 1, so the record must be new.
        return insertItem(record, resolveFlags | 1, token);
    }

    private int insertSharedItemRecord(SharedItemRecord record, int resolveFlags, OperationToken token) {
        // Forces bit 1, so the record must be new.
        return insertItem(record, resolveFlags | 1, token);
    }

    /**
     * Deletes the entities from the library (the name device code uses).
     */
    public <T extends MediaRecord> int removeEntities(List<T> entities) {
        // Returns what deleteEntitiesSafely returns, -1 for a closed database.
        return deleteEntitiesSafely(entities);
    }

    /**
     * Applies the operations to the entities the query finds, in the background (the name the
     * stories use).
     */
    public <T extends MediaRecord> void update(MediaQuery query, List<UpdateOperation> operations,
            MediaLibrarySaveListener listener) {
        // Same as updateEntitiesByQueryAsync: runs on the write pool and reports to the listener.
        updateEntitiesByQueryAsync(query, operations, listener);
    }

    /*
     * The calls under the names the app's callers use.
     */

    public static void init(Context context) {
        // Same as initialize; each call needs a matching shutdown.
        initialize(context);
    }

    public static void shutdown() {
        // Same as releaseInstance.
        releaseInstance();
    }

    public <T extends MediaRecord> MediaQueryResult<T> runQuery(MediaQuery query) {
        // No token, so the query cannot be cancelled; a closed database gives an empty result.
        return executeQuery(query, null);
    }

    public <T extends MediaRecord> MediaQueryResult<T> queryEntities(MediaQuery query) {
        // No token, so the query cannot be cancelled; a closed database gives an empty result.
        return executeQuery(query, null);
    }

    public <T extends MediaRecord> void runQueryAsync(MediaQuery query, MediaQueryListener<T> listener) {
        // Runs on the read pool; a null listener schedules nothing.
        queryAsync(query, listener);
    }

    public <T extends MediaRecord> void saveEntityAsync(T entity, MediaLibrarySaveListener listener) {
        // Saves asynchronously on the write pool through saveEntity.
        saveEntity(entity, listener);
    }

    public <T extends MediaRecord> void save(T entity, MediaLibrarySaveListener listener) {
        // Saves asynchronously on the write pool through saveEntity.
        saveEntity(entity, listener);
    }

    public <T extends MediaRecord> void save(List<T> entities, MediaLibrarySaveListener listener) {
        // Saves the list asynchronously in one transaction on the write pool.
        saveEntitiesAsync(entities, listener);
    }

    /** Saves the item a transfer has changed. */
    public void updateItem(MediaItem item, Object transfer) {
        // Saves synchronously through saveEntitiesSafely, in its own transaction.
        List<MediaItem> items = new ArrayList<MediaItem>(1);
        items.add(item);
        saveEntitiesSafely(items);
    }

    /** The bytes the library's local media take up. */
    public long getTotalMediaSize() {
        // The same figure getLocalLibrarySize gives, setting override included.
        return getLocalLibrarySize();
    }

    /** Persistent ids of the albums holding the item. */
    public List<String> getAlbumIdsForItem(MediaItem item) {
        // Albums among getContainingGroups, by persistent id; an unstored item gives an empty
        // list.
        List<String> ids = new ArrayList<String>();
        for (MediaItemGroup group : getContainingGroups(item)) {
            if (group.isAlbum()) {
                ids.add(group.getPersistentId());
            }
        }
        return ids;
    }

    /** The query's records as a list. */
    public <T extends MediaRecord> List<T> query(MediaQuery query) {
        // Copies the result into a list through MediaQueryResult.toList; a closed database gives
        // an empty list.
        MediaQueryResult<T> result = executeQuery(query, null);
        return MediaQueryResult.toList(result);
    }
}
