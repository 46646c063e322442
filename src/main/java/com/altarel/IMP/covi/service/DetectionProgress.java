package com.altarel.IMP.covi.service;

/**
 * How far a detection run is: items done of the total, faces found, and whether the run is over
 * (posted with "notification.covi.progress").
 */
public class DetectionProgress
{
	private final int total;
	private int done;
	private int faces;
	private boolean finished;

	public DetectionProgress(int total)
	{
		this.total = total;
	}

	synchronized void itemDone(int facesFound)
	{
		done++;
		faces += facesFound;
	}

	public synchronized void markComplete()
	{
		finished = true;
	}

	public synchronized boolean isFinished()
	{
		return finished;
	}

	/** Percent of the items done. */
	public synchronized int getProgress()
	{
		return total == 0 ? 100 : done * 100 / total;
	}

	public synchronized int getDoneCount()
	{
		return done;
	}

	public int getTotalCount()
	{
		return total;
	}

	public synchronized int getFaceCount()
	{
		return faces;
	}
}
