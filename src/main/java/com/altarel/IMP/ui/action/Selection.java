/*
 * Holds the media entities a user has selected, in a hash set, so the same entity added twice
 * counts once. Most count methods walk the set and tally the entities that pass one check. The
 * check uses either the entity's own flags or the ActionManager and DeviceManager singletons, so
 * each result is the number of selected entities an action would apply to. countTrackItems and
 * countPlayableItems instead expand albums into their tracks. countDeletable asks the media
 * library for group sizes through countItemsInGroup. The remaining methods wrap the underlying
 * set.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.MediaContainer;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.ui.viewcontroller.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class Selection implements Cloneable
{
	private Set<MediaEntity> items = new HashSet<MediaEntity>();

	/**
	 * Hash set order is unspecified, so the entity returned is not necessarily the first one
	 * added; null means the selection is empty.
	 */
	public MediaEntity first()
	{
		Iterator<MediaEntity> it = this.items.iterator();
		if (it.hasNext()) {
			return it.next();
		} else {
			return null;
		}
	}

	/**
	 * Returns the live set, not a copy, so callers that change it change this selection.
	 */
	public Set<MediaEntity> getItems()
	{
		return this.items;
	}

	public void add(MediaEntity entity)
	{
		this.items.add(entity);
	}
	
	@Override
    public Object clone() throws CloneNotSupportedException
    {
		// super.clone copies only the field reference; the new HashSet below gives the copy its
		// own set, while the entities themselves stay shared.
		Selection copy = (Selection)super.clone();
		copy.items = new HashSet<MediaEntity>(items); 
		return copy;
    }

    /*
     * Utility methods
     */
    public int countOnDevices(List<Device> devices)
    {
        int n = 0;
        ActionManager actionManager = ActionManager.getInstance();
        
        for (MediaEntity entity : items) {
            boolean ok = actionManager.canSaveToDevices(entity, devices);
            if (ok) {
                n++;
            }
        }
        
        return n;
    }

	public int countPlayable()
	{
		int n = 0;
		ActionManager actionManager = ActionManager.getInstance();
		for (MediaEntity entity : items) {
			boolean available = actionManager.isAvailableOffline(entity);
			if (available) {
				n++;
			}
		}
		return n;
	}

	public int countWithDevices()
	{
		int n = 0;

		ActionManager actionManager = ActionManager.getInstance();

		DeviceManager deviceMgr = DeviceManager.getInstance();
		// The fetched device is cast to LocalDevice, so this relies on that id mapping to a local
		// device.
		LocalDevice device = (LocalDevice) deviceMgr.getDevice(1);

		for (MediaEntity entity : items) {
			boolean ok = actionManager.canTransferToDevice(entity, device);
			if (ok) {
				n++;
			}
		}

		return n;
	}
	
	public int countTrackItems()
	{
		int count = 0;
		
		for (MediaEntity item : items)
		{
			// An album is replaced by its tracks: an album with 3 selectable tracks out of 5 adds
			// 3, and the album entity itself is not counted.
			if (item instanceof Album)
			{
				Album album = (Album)item;
				for (MediaItem track : album.getMediaItems())
				{
					if (track.isSelectable())
					{
						count++;
					}
				}
			}
			else if (item.isSelectable())
			{
				count++;
			}
		}
		
		return count;
	}
	
    public int countPlayableItems()
    {
		int count = 0;
		
		for (MediaEntity item : items)
		{
			// Uses the same album expansion as countTrackItems but tallies purchased tracks
			// instead of selectable ones.
			if (item instanceof Album)
			{
				Album album = (Album)item;
				for (MediaItem track : album.getMediaItems())
				{
					if (track.isPurchased())
					{
						count++;
					}
				}
			}
			else if (item.isPurchased())
			{
				count++;
			}
		}
		
		return count;
    }

	public int countShareable()
	{
		int n = 0;

        // Unless UIUtils.isPaid() is true, no entity is checked and the count stays 0.
        if (UIUtils.isPaid()) {
		ActionManager actionManager = ActionManager.getInstance();

		DeviceManager deviceMgr = DeviceManager.getInstance();
		Device device = deviceMgr.getDevice(8);

		for (MediaEntity entity : items) {
			boolean okDownload = actionManager.canTransferToDevice(entity, device);
			boolean okUpload = actionManager.isUploadQualityLower(entity, device);

			// An entity counts once even when both checks pass.
			if (okDownload || okUpload) {
				n++;
			}
		}
        }

		return n;
	}

	public int countRemovable()
	{
		int n = 0;

		for (MediaEntity entity : this.items) {
			
			if (entity.isPlayable() && entity.isMarked()) {
				n++;
			}
		}

		return n;
	}

	public int countDeletable()
	{
		int n = 0;
		for (MediaEntity entity : this.items) {
			// && binds tighter than ||, so this reads: purchased, or favorite-or-shareable with at
			// least one item in its group. Short-circuiting means countItemsInGroup, and its cast
			// to MediaItemGroup, only run for favorite or shareable entities that are not
			// purchased.
			if (entity.isPurchased() ||
			        (entity.isFavorite() || entity.isShareable()) && countItemsInGroup((MediaItemGroup) entity) > 0) {
				n++;
			}
		}
		return n;
	}

	public int countCancellable()
	{
		int n = 0;

		ActionManager actionMgr = ActionManager.getInstance();
		for (MediaEntity entity : items) {
			boolean ok = actionMgr.canTransferEntity(entity);
			if (ok) {
				n++;
			}
		}

		return n;
	}

	public int countVisible()
	{
		int n = 0;

		for (MediaEntity entity : this.items) {
			if (entity.isPinned()) {
				n++;
			}
		}

		return n;
	}

	public int countEditable()
	{
		int n = 0;
		ActionManager actionMgr = ActionManager.getInstance();

		for (MediaEntity entity : this.items) {
			if (actionMgr.isOnDevice(entity)) {
				n++;
			}
		}

		return n;
	}

	public int countNonEmptyGroups()
	{
		int n = 0;

		ActionManager actionMgr = ActionManager.getInstance();
		for (MediaEntity entity : this.items) {
			// A non-group entity passes on the shareable check alone; a group also needs at least
			// one item.
			if (actionMgr.isShareable(entity) &&
			        (!(entity instanceof MediaItemGroup) || ((MediaItemGroup) entity).getItemCount() > 0)) {
				n++;
			}
		}

		return n;
	}

	/*
	 * java.util.Set wrappers
	 */
    public List<MediaContainer> getContainers()
    {
    	List<MediaContainer> containers = new ArrayList<MediaContainer>();
    	
    	for (MediaEntity entity : this.items)
    	{
    		// Each subscribed entity is cast to MediaContainer, so this relies on subscribed
    		// entities being containers.
    		if (entity.isSubscribed())
    		{
    			containers.add((MediaContainer)entity);
    		}
    	}
    	
    	return containers;
    }
    
	public boolean isEmpty()
    {
	    return this.items.isEmpty();
    }

	public int size()
    {
	    return this.items.size();
    }

	public void clear()
    {
		this.items.clear();
    }

	public boolean contains(MediaEntity entity)
    {
		// A null entity is answered false directly, without consulting the set.
		if (entity == null) {
			return false;
		}
		
	    return this.items.contains(entity);
    }

	public void remove(MediaEntity entity)
    {
		if (entity != null) {
			this.items.remove(entity);
		}
    }

	public int countActionable() {
		int n = 0;
		ActionManager actionMgr = ActionManager.getInstance();
		for (MediaEntity entity : this.items) {
			// By precedence this reads: purchased, or selectable and not remote, or
			// favorite-or-subscribed with a non-empty group. The cast only runs in that last
			// branch.
			if (entity.isPurchased() || entity.isSelectable() && !entity.isRemote()
				|| (entity.isFavorite() || entity.isSubscribed()) && ((MediaItemGroup)entity).getItemCount() > 0 ) {
				n++;
			}
		}
		return n;
	}

	public int countDownloadable() {
		int n = 0;

		for (MediaEntity entity : this.items) {
			if (entity.isPlayable()) {
				n++;
			}
		}

		return n;
	}

	/*
	 * java.lang.Object wrappers
	 */
	@Override
    public String toString()
    {
	    return this.items.toString();
    }

	/*
	 * Helpers
	 */
	private int countItemsInGroup(MediaItemGroup grp) {
		int numItems = 0;

		long id = grp.getId();
		// A non-zero id is counted by a library query that filters on this group's id and on a
		// media type.
		if (id != 0) {
			MediaQuery query = new MediaQuery(0);
			query.addPredicate(new MediaPropertyPredicate(grp.getId(), MediaItem.GROUP_ID, 0));
			query.addPredicate(new MediaPropertyPredicate(65536, MediaItem.MEDIA_TYPE, 0));
			numItems = MediaLibrary.getInstance().countEntities(query);
		} else {
			// without an id, count the group's items directly
			for (MediaItem item : grp.getMediaItems()) {
				// Only purchased items count, the same test countDeletable applies to single
				// entities.
				if (item.isPurchased()) {
					++numItems;
				}
			}
		}

		return numItems;
	}
	
    public Selection()
    {
    }

	public Selection(Selection that)
	{
		// Copies the other selection's entities into a new set, so the two selections change
		// independently.
		this(that.getItems());
	}
	
	public Selection(MediaEntity entity)
    {
    	this();
    	
    	if (entity != null) {
    		this.add(entity);
    	}
    }

    public Selection(Collection<MediaEntity> items) {
    	this();

    	if (items != null) {
    		for (MediaEntity entity : items) {
    			this.add(entity);
    		}
    	}
    }

	/**
	 * Needed as a separate overload because a List<MediaItem> is not a Collection<MediaEntity>
	 * under Java generics, even though each MediaItem is added as a MediaEntity.
	 */
	public Selection(List<MediaItem> items) {
		this();

		if (items != null) {
			for (MediaEntity entity : items) {
				this.add(entity);
			}
		}
	}
	
}
