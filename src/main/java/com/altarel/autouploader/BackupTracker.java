package com.altarel.autouploader;

import com.altarel.IMP.configuration.AppSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Counts the items that still need a backup (tracked, by global persistent id) against all the
 * items seen, and keeps the pending ones in the settings so the count survives a restart.
 * Exists between init() and release().
 */
public class BackupTracker
{
	private static final String PENDING_SETTING = "auto_backup.pending";

	private static BackupTracker instance;

	private final Set<String> pending = new LinkedHashSet<String>();
	private final Set<String> seen = new LinkedHashSet<String>();

	public static synchronized void init()
	{
		if (instance == null)
		{
			instance = new BackupTracker();
		}
	}

	public static synchronized void release()
	{
		if (instance != null)
		{
			instance.syncState();
		}
		instance = null;
	}

	public static synchronized BackupTracker getInstance()
	{
		return instance;
	}

	public synchronized void restoreState()
	{
		pending.addAll(AppSettings.getStringList(PENDING_SETTING));
		seen.addAll(pending);
	}

	public synchronized void syncState()
	{
		AppSettings.putStringList(PENDING_SETTING, new ArrayList<String>(pending));
	}

	public synchronized void track(String gpid)
	{
		if (gpid != null)
		{
			pending.add(gpid);
			seen.add(gpid);
		}
	}

	public synchronized void untrack(String gpid)
	{
		if (gpid != null && pending.remove(gpid))
		{
			syncState();
		}
	}

	public synchronized boolean isTracked(String gpid)
	{
		return pending.contains(gpid);
	}

	public synchronized int getPendingCount()
	{
		return pending.size();
	}

	public synchronized int getTotalCount()
	{
		return seen.size();
	}
}
