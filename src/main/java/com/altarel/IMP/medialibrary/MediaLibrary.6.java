package com.altarel.IMP.medialibrary;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MediaLibrary
{
	private static int counter;
    
    private Date lastModified;
	private DatabaseAccess database;
	
	boolean debugLogging = Logger.getLogLevel("RP-MediaLibrary") == 2;

	private final <T extends MediaRecord> int reconcileNestedRelationships( String shareId, List<T> entities, List<T> nestedEntites, List<MediaRecord> spEntities, 
			long parentId, int mode, OperationToken opRecord) 
	{
		Logger.info("RP-MediaLibrary", "reconcileNestedMediaItemRelationShips starting");

		// A null list returns before anything else, so the nested entities are not reconciled
		// either.
		if( entities == null) return 0;
		
		// Mode bits: 4 turns off sharing reconciliation, 8 replaces and 0x10 removes nested items.
		// Mode 0 reconciles all three kinds, mode 8 only local sharing data, and mode 0x10 only
		// sharing data of other users.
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
		if( reconcileRelations)
		{
			// Do a lookup to get the full entities for the identifiers.
			HashSet<String> identifiersLoadSet = new HashSet<String>();
			// Only entities with a DB id contribute identifiers, since entities without one are
			// skipped when relations are reconciled.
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
	
			// The set removes duplicates, so each group is queried once even when several entities
			// name it.
			if( identifiersLoadSet.size() > 0)
			{
				// Create and setup a query and query for the ids.
				ArrayList<String> sharedIds = new ArrayList<String>(1);
				sharedIds.add(shareId);
				MediaQuery mq = MediaQuery.queryGroupsByIdentifiers(new ArrayList<String>(identifiersLoadSet), sharedIds, new SortOrder(MediaEntity.DEFAULT_SORT_KEY, true));
				mq.setLimit(5,0);
				mq.setLimit(4, 0);
				MediaQueryResult<MediaItemGroup> foundEntities = executeQuery(mq, opRecord);
				// With no groups found the map stays null. Entities are then related to no group,
				// though existing relations may still be cleared.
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
		
		// Each relation adds a pair of group id then entity id, so two slots per entity is only a
		// starting capacity.
		List<Long>itemIdsToAddTo = new ArrayList<Long>(entities.size()*2);
		List<Long>groupIdstoAddTo = new ArrayList<Long>(entities.size()*2);
		// Shared by every call below, so a participant id looked up for one entity is reused for
		// later entities and the nested children.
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
				// Groups are touched only at top level and only when neither add mode (0x20),
				// 0x100 nor ignore relations (1) is set.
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
		
		// At top level, relation pairs are collected and written in one batch here. With a parent
		// id they were already inserted one by one.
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
					if( groupDatabaseId > 0)
					{
						// Groups relate through group relations and items through item relations,
						// each with position 0.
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
						
						// Every related group is appended to the output list, so a group shared by
						// several entities appears more than once.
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
			// Returns 1 however many groups were related.
			entities.add(entity);
			return 1;
		}
		return 0;
	}
	
	private final <T extends MediaRecord> int reconcileShareRelationships(T entity, List<MediaRecord> spEntities,
																		  boolean otherUsers, int mode, 
																		  boolean nestedChildren,
																		  OperationToken opContext,
																		  HashMap<String, Long> shareIdToSpIdMapping)
	{
		// Returns 1 only when a delete, update or insert actually reported a change, and only then
		// is the entity appended to spEntities.
		long entityDBId = entity.getId();

		boolean nestedItemsReplace = (mode & 8) == 8;
		boolean nestedItemsRemove = (mode & 0x10) == 0x10;
		boolean removeItems = nestedItemsRemove || nestedItemsReplace;
		// With mode bit 1 set, existing events are not loaded and the built events are only
		// collected as new.
		boolean reconcileSharingData = (mode & 1) == 0;
		boolean isAnItem = entity instanceof MediaItem;
		
		boolean handledRelationShipChange = false;

		List<ShareParticipant> participants = otherUsers ? ((MediaEntity)entity).getOtherParticipants() : ((MediaEntity)entity).getShareParticipants();
		
		if( entityDBId >0)
		{
			if( participants.size() > 0)
			{
				// Verify that all ids for the related group entities are in the map.
				boolean hasAllIdsForGroups = true;

				// The scan stops at the first share id missing from the cache. Then every
				// participant without a DB id is looked up.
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
								// Participants without a share id are removed from the entity's
								// own participant list.
								lookupIterator.remove();
							}
						}
					}
					if( spIdsToLookup.size() > 0)
					{
						// Create a query that will load all of the partcipants that are related to the group entities.
						MediaQuery spQuery = MediaQuery.queryParticipants(spIdsToLookup, null);
						spQuery.setLimit(1, 0);
								
						MediaQueryResult<ShareParticipant> result = executeQuery(spQuery, opContext);
						for( ShareParticipant loadedSpEntity : result)
						{
							String shareId = loadedSpEntity.getSharedId();
							// Loaded participants without a share id are not cached and so stay
							// unresolved below.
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
					// Resolved ids are written into the participants. Unresolved ones are removed
					// from the entity's list and get no event.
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
						// Other users produce event records whose date falls back to the last
						// shared to date. The local user produces event logs whose date falls back
						// to the last shared from date.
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
							// A participant without an event id produces no event.
							continue;
						}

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

				spTypeLookupQuery.addSortKey(otherUsers ? new SortOrder(ShareEvent.eventId, false) : new SortOrder(ShareEvent.eventId, false));
				
				List dbList = null;
				// dbList stays null only in the collect-only path, which never reads it.
				if( removeItems || reconcileSharingData)
					dbList = MediaQueryResult.of(executeQuery(spTypeLookupQuery, opContext));
				
				ArrayList toInsertList = new ArrayList();
				List toDeleteIfIdMatches = new ArrayList();
				ArrayList toUpdateList = new ArrayList();
				
				// At top level, remove or replace passes the built events as the third list with
				// an empty second list. Nested children pass them as the second list.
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
					// Nested children without remove or replace change nothing here.
					if( removeItems)
						reconcileLists(dbList, entitiesToInsert, new ArrayList(), 0, null, 0, toInsertList, toDeleteIfIdMatches, toUpdateList, null, opContext);
					else
						Logger.warn("RP-MediaLibrary", "We are doing full reconcile when we are attempting to delete specific items");
				}
				
				// Bitwise | instead of || so the delete, the update and the insert all run even
				// when an earlier one already reported a change.
				boolean changed = (deleteEntitiesWithToken(toDeleteIfIdMatches, opContext) > 0)
						| (updateEntities(toUpdateList, opContext) > 0)
						| (insertEntities(toInsertList, 4, opContext) > 0);
				
				// Runs only after event records of other users were deleted in remove or replace
				// mode.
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
								// Replace clears share state bit 8 and remove clears bit 2. For
								// example, state 10 becomes 2 on replace and 8 on remove.
								theItem.setShareState(shareState & ~8);
								changedItems.add(theItem);
							} else if(  nestedItemsRemove)
							{
								theItem.setShareState(shareState & ~2);
								changedItems.add(theItem);
							}
						}
					}
					
					// The update comes first in this expression so it runs even when changed is
					// already true.
					changed = (updateEntities(changedItems, opContext) > 0) | changed;
				}
				
				if( changed )
					handledRelationShipChange = true;

			} else
			{
				// Without participants the stored share events of the entity are deleted.
				if( !removeItems)
				{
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
	 * Copies template keys from source to destination by type pair. With mode bit 8 it then merges
	 * all mergeable properties.
	 */
	private void copyItemFields( MediaRecord srcOne, MediaRecord destination, int mode, Set<PropertyKey> templateKeys, int resolveFlag)
	{
		boolean merge = (mode & 8) != 0;
		if( templateKeys != null)
		{
			if( destination instanceof MediaItemGroup && srcOne instanceof MediaItemGroup)
			{
				HashSet<PropertyKey> exclusionSet = new HashSet<PropertyKey>();
				exclusionSet.add(MediaEntity.ID_KEY);
				exclusionSet.add(MediaEntity.PERSISTENT_ID_KEY);
				
				MediaItemGroup destinationGroup = (MediaItemGroup)destination;
				MediaItemGroup sourceGroup = (MediaItemGroup)srcOne;
				
				int targetFlags = destinationGroup.getFlags();
				// When the destination has a 0xc0 bit and the source has none, the destination
				// takes the source title and loses those bits. Flags 0xC1 become 0x01. Nothing
				// changes when the source title is null.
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
				
				// Resolve flags 0x800 and 0x1000 only ever set the group flags 0x80000 and
				// 0x800000, never clear them.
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
					// The id and the persistent id are never copied, so the destination keeps its
					// identity.
					if( exclusionSet.contains(theKey) ) continue;
					
					Object value = sourceGroup.getProperty(theKey);
					// Null source values never overwrite the destination.
					if( value != null)
					{
						destinationGroup.setProperty(value, theKey);
					}
				}
				
			} else if( destination instanceof ShareParticipant && srcOne instanceof ShareParticipant)
			{
				ShareParticipant destinationShareScope = (ShareParticipant)destination;
				ShareParticipant sourceShareScope = (ShareParticipant)srcOne;
				Date destDate = destinationShareScope.getLastModificationDate();
				Date sourceDate = sourceShareScope.getLastModificationDate();
				// The user id is copied only when both dates exist and the destination's date is
				// the later one.
				if( destDate != null && sourceDate != null && destDate.after(sourceDate))
					destinationShareScope.setUserId(sourceShareScope.getUserIdValue());
			}
			// Applies when any of mode bits 1, 2 or 0x8000 is set.
			if( (mode & 0x8003) != 0)
			{
				if( destination instanceof MediaItem && srcOne instanceof MediaItem)
				{
					HashSet<PropertyKey> exclusionSet = new HashSet<PropertyKey>();
					exclusionSet.add(MediaEntity.ID_KEY);
					exclusionSet.add(MediaEntity.PERSISTENT_ID_KEY);
					// The URLs are excluded from the key copy and handled by the rule below.
					exclusionSet.add(MediaItem.URL_KEY);
					exclusionSet.add(MediaItem.ASSET_URL_KEY);
					
					MediaItem destinationItem = (MediaItem)destination;
					MediaItem sourceItem = (MediaItem)srcOne;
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
		
		// Merge runs even without template keys, and unlike the template copy it also writes null
		// values.
		if( merge )
		{
			// Get all property ids the first source to merge.
			Iterator<PropertyKey> propertyIterator = srcOne.getPropertyKeys(true).iterator();
			while(propertyIterator.hasNext())
			{
				PropertyKey thePropertyKey = propertyIterator.next();
				if( !thePropertyKey.isMergeable()) continue;
				Object value = srcOne.getProperty(thePropertyKey);
				destination.setProperty(value, thePropertyKey);
			}
		}
	}
	
	/**
	 * The later of gmtDate and both last shared to dates, with missing dates counting as 0, goes
	 * to spTwo. Returns true when that latest time differs from spOne's date.
	 */
	private boolean syncParticipantDates( MediaRecord spOne, MediaRecord spTwo, Date gmtDate)
	{
		boolean changedStateRecord = false;
		if( spOne instanceof ShareParticipant && spTwo instanceof ShareParticipant)
		{
			ShareParticipant spParticipantOne = (ShareParticipant)spTwo;
			ShareParticipant spParticipantTwo = (ShareParticipant)spOne;
			
			long lowTime = gmtDate != null ? gmtDate.getTime() : 0;
			long spTwoRXTime = (spParticipantTwo != null && spParticipantTwo.getLastSharedToDate() != null  ) ? spParticipantTwo.getLastSharedToDate().getTime() : 0;
			long spOneRXTime = spParticipantOne.getLastSharedToDate() != null ? spParticipantOne.getLastSharedToDate().getTime() : 0;
			
			lowTime = spTwoRXTime > lowTime ? spTwoRXTime : lowTime;
			lowTime = spOneRXTime > lowTime ? spOneRXTime : lowTime;
			
			changedStateRecord = spTwoRXTime != lowTime;
			if( changedStateRecord && lowTime != 0)
				spParticipantOne.setLastSharedToDate(new Date(lowTime));
		}
		return changedStateRecord;
	}
	
	private int insertItem(MediaRecord item,  int resolveFlags, OperationToken opRecord)
	{
		int count = 0;
		if( item == null) return 0;
		long testId = 0;
		// Flag 1 requires an item without a DB id and always writes. Flag 2 alone writes only
		// items that have no id yet.
		boolean insertNew = ( resolveFlags & 1 ) == 1;

		if( insertNew)
		{
			testId = item.getId();
			if( testId != 0)
				throw new RuntimeException( new IOException("Insert failed item contains alredy DB id: " + testId));
		}
		
		// Stamped before the write so the stored row carries the creation date.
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

		// -1 means nothing was written, which only insert mode treats as an error.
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
			
			// Unless flag 4 is set, the items are written before the group so they have DB ids for
			// the relation rows.
			boolean nestedChildren = (resolveFlags & 4) != 4;
	
			if(nestedChildren)
			{
				List<MediaItem> items = group.getItems();
				insertEntities(items, 2, opContext);
			}
			
			// Unlike insertItem, the group is always written, whether or not it has an id.
			long newDbId = openDatabase(opContext).insertOrUpdate(group, insertNew);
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
					// The position counts every item, so skipped items without an id leave gaps in
					// the stored order.
					int i=0;
					for(MediaItem item : items)
					{
						long itemDbId = item.getId();
						if( itemDbId > 0 )
							openDatabase(opContext).insertItemRelation(groupDatabaseId, itemDbId, i);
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
}
