package com.altarel.IMP.medialibrary;

import android.content.Context;
import com.altarel.IMP.medialibrary.executor.TaskExecutor;
import com.altarel.IMP.medialibrary.sql.DatabaseAccess;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/************************************************************************************************************************
 * This class represents the entire media library.
 *
 ***********************************************************************************************************************/
public final class MediaLibrary
{
	private static int counter = 0;
	private DatabaseAccess database;
	private Date lastUpdateDate;
	boolean verboseLogging = Logger.getLogLevel("RP-MediaLibrary") == 2;
	private Context context;
	private TaskExecutor executor;
	
	public class OperationToken
	{
		/** How should notifications be handled for this operation */
	    @SuppressWarnings("unchecked")
        private MediaLibraryNotification<MediaRecord> batchNotification = null;
	    private boolean finished = false;
	    private boolean cancelled = false;
		
		/** 
		 * @param batch whether notifications for this operation will be batched
		 */
		public OperationToken(boolean batch)
		{
			this.finished = false;
			
			// Without a batch, addToBatch only logs and drops the entities.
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
			
			// Permissions are merged only when the two participants differ and at least one of the
			// bits 0x40, 0x200 or 0x400 is set in flags.
			if (targetParticipant.getPermissions() != sourcePermissions && ((flags & 0x40) == 64 || (flags & 0x200) == 512 || (flags & 0x400) == 1024))
			{
				int status = sourceParticipant.getStatus();
				boolean merge = false;
				
				// Statuses 1 and 3 leave the target permissions unchanged. Statuses 2 and 4 merge
				// them, and any other status also merges after logging a warning.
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
					// Permissions combine as a union, so 0x1 from the source and 0x2 on the target
					// give 0x3.
					targetParticipant.setPermissions(permissions | targetParticipant.getPermissions());
				}
			}
			
			// Flags only accumulate. Target 0x1 and source 0x4 give 0x5, and no bit is ever
			// cleared here.
			targetParticipant.setFlags(targetParticipant.getFlags() | sourceParticipant.getFlags());
			
			int sourceInfo = sourceParticipant.getInfoFlags();
			int targetInfo = targetParticipant.getInfoFlags();
			
			// Bit 4 marks the participant whose details are copied to the other one.
			if ((sourceInfo & 4) != 0)
			{
				// When both participants carry bit 4, the source details win.
				targetParticipant.setName(sourceParticipant.getName());
				targetParticipant.setEmail(sourceParticipant.getEmail());
				targetParticipant.setPhoneNumber(sourceParticipant.getPhoneNumber());
			}
			else if ((targetInfo & 4) != 0)
			{
				// Only when the source lacks bit 4 do the target details flow back into the
				// source. If neither carries it, both keep their own details.
				sourceParticipant.setName(targetParticipant.getName());
				sourceParticipant.setEmail(targetParticipant.getEmail());
				sourceParticipant.setPhoneNumber(targetParticipant.getPhoneNumber());
			}
			
			// This runs after the copy, so bit 4 ends up on the target if either side had it.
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
		MediaQuery query = MediaQuery.lookupQuery(url, (MediaSortOrder) null);
		try
		{
			// Lets the checked exception be caught from the queries below.
			if (false)
			{
				throw (AbortedException) null;
			}
			
			// The fallback query runs only when the first lookup finds nothing. An abort during
			// either query returns null, the same as finding nothing.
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
	 * A null argument yields a new set. Otherwise the given set is changed in place and returned.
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

    private <T extends Notification> void collectIds(List<T> notifications, ArrayList<String> rlIdList)
    {
        // Null inputs make this a no-op, and notifications without an id are skipped.
        if ((notifications != null) && (rlIdList != null))
        {
            for (T notification : notifications)
            {
                String rlid = notification.getId();
                
                if (rlid != null)
                {
                    rlIdList.add(rlid); 
                }
            }
        }
    }

    public void deleteInvalidEntities()
    {
        MediaQuery query = new MediaQuery(6);

        query.addSortAt(new MediaSortOrder(Person.CV_ID, true), 6);
        MediaQueryResult<Person> personResults = queryAll(query);

        List<Person> removedEntities = new ArrayList<Person>();
        for (Person p : personResults)
        {
            // Persons whose CvId fails the emptiness check are collected and deleted in one call.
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

	public void reconcileEntity(Person entity, OperationToken transaction)
	{
		MediaQuery query = new MediaQuery(6);
		String cvId = entity.getCvId();
		query.addPredicate(new MediaPropertyPredicate(cvId, Person.CV_ID, 0));

		// At most the first stored match is reconciled. An empty result reconciles the entity
		// against an empty list.
		MediaQueryResult<Person> result = executeQuery(query, transaction);
		List<Person> mluList = new ArrayList<Person>(1);

		if(! result.isEmpty())
		{
			mluList.add(result.first());
		}
		
		reconcile(Arrays.asList(entity), mluList, transaction);
	}

	private void reconcile(List<Person> licList, List<Person> mluList, OperationToken transaction)
	{
		// Make temporary lists to hold additions, removals, and changes.
		List<Person> add = new ArrayList<Person>();
		List<Person> modify = new ArrayList<Person>();
		List<Person> rm = new ArrayList<Person>();
	
		reconcileWithIdentifiers(mluList, licList, 1, null, add, rm, modify, 0, transaction);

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
	 * The flag is added only when every one of its bits is present in value. With flags 1, value 6
	 * and flag 2 the result is 3. With flag 6 and value 4, flags is returned unchanged.
	 */
	private static int orFlagIfSet(int flags, int value, int flag)
	{
		if((value & flag) == flag)
		{
			flags |= flag;
		}
		return flags;
	}

	private int directionFor(int flags)
	{
		// Returns 1 when flags is exactly 8 or has any of the bits 0x8000, 0x2 or 0x1 set. A value
		// such as 0x4 gives -1.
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
		// The cast is unchecked, so the throwable leaves undeclared. The return type lets callers
		// write "throw rethrow$(e)".
		throw (T) thrown;
	}
	
}
