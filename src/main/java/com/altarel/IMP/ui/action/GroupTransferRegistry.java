package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.transfermanager.transfer.Transfer;

import unnamed.TransferManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Remembers which items were sent to a device together, under a key (the tag given, such as a
 * group's title, or else the device's name), so the transfers of that group can be found, and
 * stopped, as one.
 */
public class GroupTransferRegistry
{
	private static GroupTransferRegistry instance;

	private final HashMap<String, List<MediaEntity>> groups = new HashMap<String, List<MediaEntity>>();

	public static synchronized GroupTransferRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new GroupTransferRegistry();
		}
		return instance;
	}

	public void register(Collection<MediaEntity> entities, String deviceName)
	{
		register(entities, deviceName, null);
	}

	public synchronized void register(Collection<MediaEntity> entities, String deviceName, String tag)
	{
		String key = tag != null ? tag : deviceName;
		List<MediaEntity> members = groups.get(key);
		if (members == null)
		{
			members = new ArrayList<MediaEntity>();
			groups.put(key, members);
		}
		for (MediaEntity entity : entities)
		{
			if (!members.contains(entity))
			{
				members.add(entity);
			}
		}
	}

	/** The current transfers of the group's items (none once the group is removed). */
	public List<Transfer> getTransfers(String key)
	{
		List<MediaEntity> members;
		synchronized (this)
		{
			List<MediaEntity> registered = groups.get(key);
			members = registered != null ? new ArrayList<MediaEntity>(registered) : new ArrayList<MediaEntity>();
		}
		List<Transfer> transfers = new ArrayList<Transfer>();
		for (MediaEntity entity : members)
		{
			transfers.addAll(TransferManager.getInstance().getTransfers(entity));
		}
		return transfers;
	}

	public synchronized boolean contains(String key)
	{
		return groups.containsKey(key);
	}

	public synchronized void remove(String key)
	{
		groups.remove(key);
	}
}
