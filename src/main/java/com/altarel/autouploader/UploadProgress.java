package com.altarel.autouploader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One uploader's run: the items it has still to send and those sent. getRemainingCount() adds up
 * the remaining items of every uploader's progress since the last reset().
 */
public class UploadProgress
{
	private static final List<UploadProgress> all = new ArrayList<UploadProgress>();

	private final Set<String> remaining = new LinkedHashSet<String>();
	private final Set<String> uploaded = new LinkedHashSet<String>();
	private final Set<String> skipped = new LinkedHashSet<String>();

	public UploadProgress()
	{
		synchronized (all)
		{
			all.add(this);
		}
	}

	public static void reset()
	{
		synchronized (all)
		{
			all.clear();
		}
	}

	public static int getRemainingCount()
	{
		int count = 0;
		synchronized (all)
		{
			for (UploadProgress p : all)
			{
				count += p.getRemaining();
			}
		}
		return count;
	}

	public synchronized void addPending(String gpid)
	{
		if (!uploaded.contains(gpid))
		{
			remaining.add(gpid);
		}
	}

	public synchronized void markUploaded(String gpid)
	{
		remaining.remove(gpid);
		skipped.remove(gpid);
		uploaded.add(gpid);
	}

	/** An item left for a later run (no space for it now). */
	public synchronized void markSkipped(String gpid)
	{
		skipped.add(gpid);
	}

	public synchronized boolean isUploaded(String gpid)
	{
		return uploaded.contains(gpid);
	}

	public synchronized boolean isSkipped(String gpid)
	{
		return skipped.contains(gpid);
	}

	public synchronized int getRemaining()
	{
		return remaining.size();
	}

	public synchronized int getUploadedCount()
	{
		return uploaded.size();
	}

	public synchronized List<String> getRemainingIds()
	{
		return new ArrayList<String>(remaining);
	}
}
