package com.altarel.IMP.medialibrary;

import android.content.Context;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.IMP.medialibrary.executor.TaskExecutor;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class MediaLibrary {

	private static int referenceCount;
	private DatabaseAccess database;
	private Date modificationDate;
	/**
	 * Evaluated once, when the library is constructed.
	 */
	boolean verboseLogging = Logger.getLogLevel("RP-MediaLibrary") == 2;
	private Context context;
	private DateFormat dateFormat;
	private TaskExecutor executor;

	/**
	 * Merges the properties, results and relations of the source record into the result record.
	 */
    public static <T extends MediaRecord> void mergeEntities(T result, T source, int entityPropertyCoverage) {
        // Items and groups share the entity property merge and participants use their own. Any
        // other record type merges only its ItemResult.
        if (result instanceof MediaItem) {
            mergeEntityProperties(source, result, entityPropertyCoverage);
        } else if (result instanceof MediaItemGroup) {
            mergeEntityProperties(source, result, entityPropertyCoverage);
        } else if (result instanceof ShareParticipant) {
            mergeParticipantProperties(source, result, entityPropertyCoverage);
        }

        ItemResult resultIR = result.getItemResult();
        ItemResult sourceIR = source.getItemResult();
        
        // The copy is taken before merging so the result's own original values are merged back in
        // last, after the source's.
        ItemResult tmp = new ItemResult(resultIR);
        resultIR.merge(sourceIR);
        resultIR.merge(tmp);
        
        // Relations are merged only when both records are of the same kind.
        if (result instanceof MediaItem && source instanceof MediaItem) {
        	MediaItem resultItem = (MediaItem) result;
        	MediaItem sourceItem = (MediaItem) source;
        	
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
     * The given set is modified in place and returned. A new set is created only when it is null.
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
     * Entities without a persistent id are skipped. Null lists add nothing.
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
    public void reconcilePeople(List<Person> people, OperationToken token) {
        Logger.info("RP-COVI", "Reconcile people:");

        MediaQuery mq = new MediaQuery(6);
        mq.addSortAt(new MediaSortOrder(Person.CV_ID, true), 6);
        MediaQueryResult result = executeQuery(mq, token);
        
        List<Person> validResultList = new ArrayList<Person>(result.size());
        List<Person> deletionList = new ArrayList<Person>();
        
        Iterator<Person> it = result.iterator();
        while (it.hasNext()) {
        	Person p = it.next();
        	
        	// People whose CV id is empty are deleted before reconciling, so they are never
        	// matched against the incoming list.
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
	
	public void reconcileSingleGroup(String deviceId, 
									 Collection<MediaItem> mediaItems, 									 
									 MediaItemGroup g, 
									 int whichChildrenCoverage,
									 HashSet<PropertyKey> allProperties,
									 OperationToken token) {
		List<MediaRecord> insert = new ArrayList<MediaRecord>();
		List<MediaRecord> delete = new ArrayList<MediaRecord>();
		List<MediaRecord> update = new ArrayList<MediaRecord>();
		List<MediaItemGroup> groupList = new ArrayList<MediaItemGroup>(1);
		List<MediaItem> noItems = new ArrayList<MediaItem>();
		
		int deviceLevel = getDeviceLevel(deviceId);
		String deviceIdLabel = "deviceId";
		
		Logger.debug("RP-MediaLibrary", "reconcileSingleGroup starting from "+deviceIdLabel+": "+deviceId);
		// A null group returns before any database work. The device level has already been looked
		// up by then.
		if (g == null) {
			return;
		}
		
		DatabaseAccess db = null;
		int changeRowCount = 0;
		
		try {
			waitForReconciliationSlot();
			
			db = openDatabase(token);
			
			db.beginTransaction();
		
			// Checked inside the transaction, so an abort still reaches the finally block that
			// ends it.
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
			mq.addSortOrder(sortOrder);
			mq.setLimit(5, 0);
			mq.setLimit(4, 0);
			
			List<MediaItemGroup> subGroups = MediaQueryResult.toList(executeQuery(mq, token));
			
			groupList.add(g);
			withDefaultProperties(allProperties);
			
			boolean childrenChanged = reconcileWithIdentifiers(subGroups, groupList, deviceLevel, allProperties,
					groupInsert, groupDelete, groupUpdate, whichChildrenCoverage, token);
			
			// The group's own changes are written before its id is looked up below, and before its
			// items are reconciled.
			changeRowCount = deleteEntitiesWithToken(groupDelete, token);
			changeRowCount += updateEntities(groupUpdate, token);
			changeRowCount += insertEntities(groupInsert, 5, token);
			
			long groupId;
			List<MediaItem> itemsToCheck;
			
			if (mediaItems != null) {
				List<MediaItem> result = new ArrayList<MediaItem>(mediaItems);
				
				ArrayList<String> groupIds = new ArrayList<String>(1);
				groupIds.add(g.getPersistentId());
				
				ArrayList<String> deviceIds = new ArrayList<String>(1);
				deviceIds.add(deviceId);
				
				MediaQuery itemQuery = MediaQuery.queryByCategories(groupIds, deviceIds, sortOrder);
				
				List<MediaItem> allItems = MediaQueryResult.toList(executeQuery(itemQuery, token));
			
				childrenChanged |= reconcileWithIdentifiers(allItems, result, deviceLevel, allProperties,
						insert, delete, update, whichChildrenCoverage, token);
				
				// the database ID of the group is taken from the first single-entry list that provides one
				groupId = (subGroups != null && subGroups.size() == 1) ? subGroups.get(0).getEntityId() : 0;
				if (groupId == 0 && groupDelete.size() == 1) {
					groupId = groupDelete.get(0).getEntityId();
				}
				if (groupId == 0 && groupUpdate.size() == 1) {
					groupId = groupUpdate.get(0).getEntityId();
				}
				if (groupId == 0 && groupInsert.size() == 1) {
					groupId = groupInsert.get(0).getEntityId();
				}
				
				// A zero id ends the reconciliation. This exception is wrapped again by the
				// generic catch, so setTransactionSuccessful is never reached.
				if(groupId == 0) {
					Logger.error("RP-MediaLibrary", "MediaLibrary reconcileSingleGroup could not figure a group ID for which we are reconciling. Reconcilation aborted.");
					throw new RuntimeException("MediaLibrary reconcileSingleGroup could not figure a group ID for which we are reconciling. Reconcilation aborted.");
				}
				
				itemsToCheck = result;
			} else {
				itemsToCheck = noItems;
				// Without media items no item queries run, and deleteItems receives group id 0.
				groupId = 0;
			}
							
			changeRowCount += deleteItems(delete, groupId, token);
			changeRowCount += updateEntities(update, token);
			changeRowCount += insertEntities(insert, 4, token);
				
			// Item relationships are revisited only when items were supplied and something
			// changed.
			if ((changeRowCount > 0 || childrenChanged) && mediaItems != null) {
				changeRowCount += reconcileNestedRelationships(deviceId, itemsToCheck, null, update, groupId, whichChildrenCoverage, token);
			}
			
			if (changeRowCount > 0 || childrenChanged) {
				changeRowCount += reconcileNestedRelationships(deviceId, groupList, null, update, groupId, whichChildrenCoverage, token);
			}
			
			// The group's own changes reach the notification lists only when something changed or
			// an item was deleted.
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
			Logger.debug("RP-MediaLibrary", "ML:reconcileSingleGroup exception", e);
			
			throw new RuntimeException(e);
		} finally {
			if (db != null) 
				db.endTransaction();
		}

		// Notification and cache refresh happen only after the transaction has ended.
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
			// Runs with no token, coverage 0 and no property set.
			return reconcileChangesWithToken(deviceId, mediaItems, membersToUpdate, groups, groupsToUpdate, null, 0, null);
		} catch (AbortedException e) {
			// result reported for an aborted operation
			return 256;
		}
	}
	
	public int reconcileChangesWithToken(String deviceId, List<MediaItem> mediaItems, List<MediaItem> membersToUpdate, List<MediaItemGroup> groups, List<MediaItemGroup> groupsToUpdate, HashSet<PropertyKey> allProperties, int relationshipCoverage, OperationToken token) throws AbortedException {
		Logger.debug("RP-MediaLibrary", "reconcileChangesForDeviceWithIdentifier starting for deviceId " + deviceId);
		Logger.debug("RP-CloudLibRefresh", "reconcileChangesForDeviceWithIdentifier starting for deviceId " + deviceId);
		
		int deviceLevel = getDeviceLevel(deviceId);
		
		List<MediaRecord> insert = new ArrayList<MediaRecord>();
		List<MediaRecord> delete = new ArrayList<MediaRecord>();
		List<MediaRecord> update = new ArrayList<MediaRecord>();
		
		// Full reconciliation needs bit 0x40 plus at least one of 0x08 or 0x10. For example, 0x48
		// and 0x50 qualify, but 0x18 and 0x40 do not. Otherwise reconcileByKey gets null totals.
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
		
			checkNotAborted(token);
			
			List<MediaItem> items = null;
			List<MediaItemGroup> allGroups = null;
			
			{
				MediaQuery mq = new MediaQuery(0);
				
				mq.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
				
				ArrayList<String> ids = new ArrayList<String>();
				// Ids from the update list come first. An id present in both lists is added twice.
				collectNames(membersToUpdate, ids);
				collectNames(mediaItems, ids);
				mq.addPredicate(new MediaPropertyPredicate(ids, MediaEntity.PERSISTENT_ID, 5));
				
				mq.addSortOrder(new MediaSortOrder(MediaEntity.PERSISTENT_ID, true));
				
				// With no ids there is no lookup, and the stored side is empty.
				if (ids.size() > 0) {
					items = MediaQueryResult.toList(executeQuery(mq, token));
				} else {
					items = new ArrayList<MediaItem>();
				}
			}
			
			// reconcileLists gets a copy rather than the caller's list. A null list stays null.
			List<MediaItem> updateItems = (membersToUpdate != null) ? new ArrayList<MediaItem>(membersToUpdate) : null;
			
			resultFlags = reconcileLists(items, mediaItems, updateItems, deviceLevel, null, relationshipCoverage, insert, delete, update, allProperties, token);
							
			{
				MediaQuery mq = new MediaQuery(1);
				
				mq.addPredicate(new MediaPropertyPredicate(deviceId, MediaEntity.DEVICE_ID, 0));
				
				ArrayList<String> ids = new ArrayList<String>();
				collectNames(groupsToUpdate, ids);
				collectNames(groups, ids);
				mq.addPredicate(new MediaPropertyPredicate(ids, MediaEntity.PERSISTENT_ID, 5));
				
				mq.addSortOrder(new MediaSortOrder(MediaEntity.PERSISTENT_ID, true));
				
				mq.setLimit(5, 0);
				mq.setLimit(4, 0);
			
				if (ids.size() > 0) {
					allGroups = MediaQueryResult.toList(executeQuery(mq, token));
				} else {
					allGroups = new ArrayList<MediaItemGroup>();
				}
			}
		
			List<MediaItemGroup> updateGroups = (groupsToUpdate != null) ? new ArrayList<MediaItemGroup>(groupsToUpdate) : null;
			
			// withDefaultProperties adds to a non-null allProperties in place. Calling it here,
			// after the item pass, keeps the default keys out of the item reconciliation above.
			resultFlags |= reconcileLists(allGroups, groups, updateGroups, deviceLevel, null, relationshipCoverage, insert, delete, update, filterProperties(withDefaultProperties(allProperties)), token);
			
			changeCount = deleteEntitiesWithToken(delete, token) + updateEntities(update, token);
			changeCount += insertEntities(insert, 5, token);
					
			// (resultFlags | 2) == 2 holds only when no bit other than 0x2 is set. For example, 0
			// and 2 pass, but 3 and 6 do not. So a positive changeCount is the usual trigger.
			if ((changeCount > 0 || (resultFlags | 2) == 2) && membersToUpdate != null) {
				// Bit 0x20 is always added for the by-key pass. Groups also get 0x100.
				changeCount += reconcileByKey(deviceId, membersToUpdate, totalMediaItems, update, relationshipCoverage | 0x20, token);
			}
			
			if ((changeCount > 0 || (resultFlags | 2) == 2) && groupsToUpdate != null) {
				changeCount += reconcileByKey(deviceId, groupsToUpdate, totalGroups, update, relationshipCoverage | 0x20 | 0x100, token);
			}
							
			db.setTransactionSuccessful();
			
			// Bit 0x4 reports that at least one row changed.
			if (changeCount > 0) {
				resultFlags |= 4;
			}
		} catch (AbortedException ae) {
			Logger.debug("RP-MediaLibrary", "ML:reconcileChangesForDeviceWithIdentifier aborted");
			
			throw ae;
		} catch (IllegalStateException ise) {
			// The flags gathered before the failure are still returned.
			changeCount = -1;
			Logger.info("RP-MediaLibrary", "Ignoring operation since the DB is not opened.");
		} catch (Exception e) {
			Logger.debug("RP-MediaLibrary", "ML:reconcileChangesForDeviceWithIdentifier exception", e);
			
			throw new RuntimeException(e);
		} finally {
			if (db != null) 
				db.endTransaction();
		}
					
		// The cache is refreshed before listeners are notified.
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
	
	public void reconcileShareParticipants(String deviceId, List<ShareParticipant> externalParticipants, List<ShareParticipant> shareableParticipants, Date refreshTimestamp, int reconciliationFlags) {
 	   try {
			// An abort is swallowed, so callers get no signal.
			reconcileShareParticipants(deviceId, externalParticipants, shareableParticipants, refreshTimestamp, reconciliationFlags, null);
		} catch (AbortedException e) {
		}
    }
}
