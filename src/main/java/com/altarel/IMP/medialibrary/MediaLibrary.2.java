package com.altarel.IMP.medialibrary;

import android.content.Context;
import android.database.Cursor;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.executor.TaskExecutor;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.IMP.medialibrary.sql.UrlCursorReader;
import com.altarel.util.Logger;
import com.altarel.util.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MediaLibrary
{
    /**
     * Verbose logging is on only when the tag's level is exactly 2.
     */
    boolean debugLogging = Logger.getLogLevel("RP-MediaLibrary") == 2;

    private Context context;

    private TaskExecutor executor;

    private DateFormat dateFormat;

    private Date lastModified;

    private static int counter;

    private MediaQueryOptions defaultEntities;

    private DatabaseAccess database;

    ItemResult findEntity(MediaRecord key)
    {
        return database.findEntity(key);
    }

    <T extends MediaRecord> T readEntity(MediaQuery query, Cursor cursor, List<String> excludeProperties, OperationToken aToken) throws AbortedException {

        // Relations load only when limit 1 is positive. Types 3, 6 and 7 never load relations. The
        // cast to T is unchecked, so the caller's T must match the query type.
        boolean loadRelations = query.getLimit(1) > 0;

        switch (query.getType()) {
            case 0:
                MediaItem mediaItem = openDatabase(aToken).readRecord(cursor, MediaItem.class);
                if (loadRelations) {
                    loadItemRelations(mediaItem, query, aToken);
                }

                return (T) mediaItem;
            case 1:
                MediaItemGroup mediaItemGroup = openDatabase(aToken).readRecord(cursor, MediaItemGroup.class);
                if (loadRelations) {
                    fillGroupItems(mediaItemGroup, query, excludeProperties, aToken);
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

            // Non-album groups keep an existing added date and only fill a missing one, first from
            // the source, then with the current time. Every other entity takes the source's date
            // whenever the source has one.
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
            if (isMediaItem) {
                MediaItem fromItem = (MediaItem) fromEntity;
                MediaItem toItem = (MediaItem) toEntity;
                double fromDuration = fromItem != null ? fromItem.getDuration() : 0;
                // Duration only grows. A source of 120 over a target of 90 gives 120; a source of
                // 0 or less is ignored.
                if (fromDuration > 0 && fromDuration > toItem.getDuration()) {
                    toItem.setDuration(fromDuration);
                }
                int fromPendingResolution = fromItem != null ? fromItem.getPendingResolutionCount() : 0;
                if (fromPendingResolution > 0) {
                    // A count the target has already changed itself wins over the source's count.
                    if (toItem.getChangedProperties().includes(MediaItem.PENDING_RESOLUTION_COUNT)) {
                        Logger.warn("RP-MediaLibrary", "Obsolete code path, please remove!");
                    } else {
                        toItem.setPendingResolutionCount(fromPendingResolution);
                    }
                }
            }
            // A positive sign recomputes the modification date, a negative one clears it on items
            // only, and zero leaves it untouched.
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
                    // An undated item counts as 1 ms rather than its insertion date, so it never
                    // falls back to the current time. Example: insertion 5000, release 8000 and
                    // from-date 9000 store 9000; undated with no release date and from-date 0
                    // stores 1.
                    long toDate = toItem.isUndated() ? 1 : addedDate;
                    toDate = Math.max(toDate, releaseDate);
                    // Reaches 0 only for a dated item that has neither an insertion nor a release
                    // date; such an item is stamped with the current time.
                    if (toDate == 0) toDate = System.currentTimeMillis();

                    // When the source date already equals the computed date, the target keeps
                    // whatever modification date it had.
                    if (lastModificationDate != toDate) {
                        lastModificationDate = fromItem != null ? Math.max(toDate, lastModificationDate) : toDate;
                        toItem.setLastModificationDate(new Date(lastModificationDate));
                    }
                } else {
                    // For non-items the source date only decides whether to write. The stored
                    // value is the later of the target's own modification and added dates.
                    // Example: target modified 3000, added 4000 gives 4000, which is skipped if
                    // the source also holds 4000.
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

    public long getLocalLibrarySize() {
        String sizeSettingValue = AppSettings.getString("sim_device_storage_size", "");
        // A positive numeric setting overrides the database size. Zero or less falls through. A
        // non-numeric value throws NumberFormatException, since it is parsed outside the try.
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

        // 0 means either an empty library or a failed size read.
        return 0;
    }

    public <T extends MediaRecord> void addEntity(T entity) {
        // Null is ignored without touching the database.
        if (null == entity) {
            return;
        }

        List<T> entities = new ArrayList<T>(1);
        entities.add(entity);
        try {
            saveEntities(entities, null);
        } catch (AbortedException ex) {
            // Ignore abort(null).
        }
    }

    public <T extends MediaRecord> void saveEntities(List<T> entities, OperationToken token) throws AbortedException {
        DatabaseAccess database = null;
        try {
            database = openDatabase(token);

            database.beginTransaction();

            // Abort is checked only after the transaction has begun, so the finally block still
            // ends it.
            checkNotAborted(token);

            updateEntities(entities, token);

            // Reached only when every update completed; every exit after opening ends the
            // transaction.
            database.setTransactionSuccessful();
        } catch (IllegalStateException ex) {
            Logger.warn("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
        } catch (AbortedException ex) {
            throw ex;
        } catch (Exception ex) {
            // Other failures are rethrown unchecked, with the cause kept.
            throw new RuntimeException(ex);
        } finally {
            if (null != database) {
                database.endTransaction();
            }
        }
    }

    private void loadItemRelations(MediaItem item, MediaQuery query, OperationToken token) throws AbortedException {
        checkNotAborted(token);

        long remoteId = item.getRemoteId();

        int otherParticipantsLimit = query.getLimit(2);
        int sharedGroupsLimit = query.getLimit(3);

        // Items without a positive remote id get no relations at all.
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

                        // Records that are not ShareParticipant are dropped; abort is checked once
                        // per record.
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

            // Limit 4 alone decides whether group names are filled.
            if (query.getLimit(4) > 0) {
                fillGroupNames(item, query, token);
            }
        }
    }

    private Set<String> collectKeys(MediaQueryOptions queryOptions) {
        // Keys are reduced to their names; options with the same name collapse into one entry.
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

        // A closed database yields an empty list before the abort check.
        if (isDatabaseClosed()) return new ArrayList<URL>();

        List<URL> list = new ArrayList<URL>();

        Cursor cursor = null;
        try {
            DatabaseAccess database = openDatabase(token);
            checkNotAborted(token);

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
            // The cursor is closed on every path, including abort.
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
            // With a null token and strategy 0, records are diffed by identifier.
            return reconcileDeviceWithIdentifier(deviceId, potentialNewItems, potentialNewItemGroups, null, 0, null);
        } catch (AbortedException ex){
            return 256;
        }
    }

    public int reconcileDeviceWithIdentifier(String deviceId, Collection<MediaItem> potentialNewItems, Collection<MediaItemGroup> potentialNewItemGroups,
                                               HashSet<PropertyKey> propertiesForReconciliation, int reconciliationStrategy, OperationToken token) throws AbortedException {
        int changeCount = -1;

        List<MediaRecord> changedEntities = new ArrayList<MediaRecord>();
        List<MediaRecord> validRemoteEntities = new ArrayList<MediaRecord>();
        List<MediaRecord> remoteOnlyEntities = new ArrayList<MediaRecord>();
        DatabaseAccess databaseAccess = null;
        int deviceType = getDeviceLevel(deviceId);

        Logger.info("RP-CloudLibRefresh", "reconcileDeviceWithIdentifier starting from deviceId: " + deviceId);
        Logger.debug("RP-MediaLibrary", "reconcileDeviceWithIdentifier starting from deviceId: " + deviceId);

        try {
            // Waits for a slot before opening the transaction, so reconciliations run one at a
            // time.
            waitForReconciliationSlot();

            databaseAccess = openDatabase(token);
            // Perform Item reconciliation
            databaseAccess.beginTransaction();

            checkNotAborted(token);

            boolean didChange = false;
            Collection<MediaItem> allPotentialNewItems = null;
            Collection<MediaItemGroup> allPotentialNewItemGroups = null;
            if (null != potentialNewItems) {
                MediaQuery query = new MediaQuery(0);
                query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));

                // Inputs are copied, so the caller's collections are never modified.
                allPotentialNewItems = new ArrayList<MediaItem>(potentialNewItems);

                // Strategy bit 1 deletes every record of this device and inserts the input afresh.
                // Otherwise the records are diffed against the stored ones, read sorted by
                // identifier.
                if ((reconciliationStrategy & 1) != 0) {
                    deleteByQuery(query);
                    didChange = collectNewItems(allPotentialNewItems, deviceType, validRemoteEntities, reconciliationStrategy, token);
                } else {
                    query.addSortKey(new MediaSortOrder(MediaEntity.IDENTIFIER, true));
                    List<MediaRecord> recordsFromDb = MediaQueryResult.toList(executeQuery(query, token));
                    didChange = reconcileWithIdentifiers(recordsFromDb, allPotentialNewItems, deviceType, propertiesForReconciliation,
                            validRemoteEntities, changedEntities, remoteOnlyEntities, reconciliationStrategy, token);
                }

            }

            if (null != potentialNewItemGroups) {
                MediaQuery query = new MediaQuery(1);
                query.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));

                List<Integer> groupTypes = new ArrayList<Integer>();
                // Only group types 8, 16, 32 and 64 of this device are reconciled; other groups
                // are never deleted or changed here.
                groupTypes.add(Integer.valueOf(8));
                groupTypes.add(Integer.valueOf(16));
                groupTypes.add(Integer.valueOf(32));
                groupTypes.add(Integer.valueOf(64));
                query.addPredicate(new MediaPropertyPredicate(groupTypes, MediaItemGroup.GROUP_TYPE, 6));

                allPotentialNewItemGroups = new ArrayList<MediaItemGroup>(potentialNewItemGroups);
                HashSet<PropertyKey> existingAdditionalProprties = withDefaultProperties(propertiesForReconciliation);
                if ((reconciliationStrategy & 1) != 0) {
                    deleteByQuery(query);
                    didChange |= collectNewItems(allPotentialNewItemGroups, deviceType, validRemoteEntities, reconciliationStrategy, token);
                } else {
                    query.addSortKey(new MediaSortOrder(MediaEntity.IDENTIFIER, true));
                    query.setLimit(5, 0);
                    query.setLimit(4, 0);

                    List<MediaRecord> groupRecordsFromDb = MediaQueryResult.toList(executeQuery(query, token));

                    HashSet<PropertyKey> groupAdditionalRTProperties = addRealTimesGroups(withDefaultProperties(existingAdditionalProprties));
                    didChange |= reconcileWithIdentifiers(groupRecordsFromDb, allPotentialNewItemGroups, deviceType, groupAdditionalRTProperties,
                            validRemoteEntities, changedEntities, remoteOnlyEntities, reconciliationStrategy, token);
                }
            }

            // Order: delete changed records, update remote-only ones, then insert new ones with 5.
            // All run inside the one transaction.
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
            // A closed database leaves the count at -1, so 0 is returned as if nothing changed.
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

        // Notifications go out only after the transaction has ended and only when rows changed.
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

        // Returns 4 when rows changed, otherwise 0; reconcileDevice adds 256 for an abort.
        return changeCount > 0 ? 4 : 0;
    }

    // Returns the groups that contain the given MediaItem.
    public List<MediaItemGroup> getContainingGroups(MediaItem item) {
        List<MediaItemGroup> groups = new ArrayList<MediaItemGroup>();
        long remoteId = item.getRemoteId();
        // Remote id 0 means the item is in no group, and the database is not asked. Non-group
        // records are dropped.
        if (remoteId != 0) {
            for (MediaRecord entity : database.findGroupsContaining(remoteId)) {
                if (entity instanceof MediaItemGroup) {
                    groups.add((MediaItemGroup) entity);
                }
            }
        }
        return groups;
    }

    private <T extends MediaRecord> boolean isOlderThan(T e1, T e2) {
        Date lastModifiedDate1 = e1 instanceof MediaEntity ? ((MediaEntity)e1).getDateProperty(MediaEntity.LAST_MODIFICATION_DATE) : null;
        Date lastModifiedDate2 = e2 instanceof MediaEntity ? ((MediaEntity)e2).getDateProperty(MediaEntity.LAST_MODIFICATION_DATE) : null;

        // An e1 without a date is never older. A dated e1 is older than an undated e2. Equal dates
        // give false.
        return (lastModifiedDate1 == null) ? false : (lastModifiedDate2 == null) ? true : lastModifiedDate1.before(lastModifiedDate2);
    }

    private int getDeviceLevel(String guid) {
        Device device = null;
        // A null or unknown device id yields level 0.
        if (guid != null && (device = DeviceManager.getInstance().getDevice(guid)) != null) {
            return device.getType();
        }
        return 0;
    }

    private <T extends MediaRecord> int compareSharing(T e1, T e2) {
        int shareState1 = e1 instanceof MediaEntity ? ((MediaEntity)e1).getShareState() : 0;
        int shareState2 = e2 instanceof MediaEntity ? ((MediaEntity)e2).getShareState() : 0;
        if (shareState1 == shareState2) return 0;

        // Bit 1 marks a shared entity. Both shared: the higher state wins, so 3 vs 1 gives 1 and 1
        // vs 3 gives -1. Neither shared gives 0; otherwise the shared one ranks higher.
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
} // End of MediaLibrary
