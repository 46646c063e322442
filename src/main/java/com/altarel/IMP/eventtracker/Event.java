package com.altarel.IMP.eventtracker;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable; the property map is created on first use, so a fresh event serializes with a null
 * map.
 */
public class Event implements Serializable {
	private static final long serialVersionUID = 465489764;

	private int mOrigination;
	private int mTrigger;
	private long mTimestamp;
	private int mStatus;
	private String mEventId;
	private long mStartTime;
	private long mTransferTime;
	private long mStartPauseTime;
	private long mPausedTime;
	private HashMap<String, Object> mEventProperties;

	/**
	 * The timestamp is taken at construction and the status starts at 0.
	 */
	public Event(int origination, int trigger, String eventId) {
		mOrigination = origination;
		mTrigger = trigger;
		mTimestamp = System.currentTimeMillis();
		mStatus = 0;
		mEventId = eventId;
	}

	public String getEventId() {
		return mEventId;
	}

	public int getOrigination() {
		return mOrigination;
	}

	public long getPausedTime() {
		return mPausedTime;
	}

	public int getStatus() {
		return mStatus;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public long getTransferTime() {
		return mTransferTime;
	}

	public int getTrigger() {
		return mTrigger;
	}

	// Adds the time elapsed since the pause started to the paused time.
	public void accumulatePausedTime() {
		// Each call adds one interval measured from the last markPauseStart, so calling it twice
		// for one pause counts that pause twice.
		long temp = System. currentTimeMillis();
		temp = temp - mStartPauseTime;
		mPausedTime = mPausedTime + temp;
	}

	// Used to mark the moment when transfer is paused.
	public void markPauseStart() {
		mStartPauseTime = System.currentTimeMillis();
	}

	// Call right before transfer starts.
	public void startTransferTimer() {
		mStartTime = System.currentTimeMillis();
	}

	// Call right after transfer completes.
	public void accumulateTransferTime() {
		// Totals build up across start/accumulate pairs, e.g. transfers of 300 ms and 500 ms give
		// 800.
		long temp = System. currentTimeMillis();
		temp = temp - mStartTime;
		mTransferTime = mTransferTime + temp;
	}

	public void putProperty (String key, Object value) {
		if (mEventProperties == null) {
			mEventProperties = new HashMap<String, Object>();
		}
		mEventProperties.put(key, value);
	}

	/**
	 * Never returns null; the live map is returned, so changes to it change this event's
	 * properties.
	 */
	public HashMap<String, Object> getEventProperties () {
		if (mEventProperties == null) {
			mEventProperties = new HashMap<String, Object>();
		}
		return mEventProperties;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	/*
	 * The names EventTracker uses: the name is the event id, the creation time the timestamp,
	 * the active timer the transfer timer and the idle timer the pause timer. A stop without a
	 * running timer adds nothing.
	 */
	private transient boolean mActiveRunning;
	private transient boolean mIdleRunning;

	public String getName() {
		return getEventId();
	}

	public long getCreationTime() {
		return getTimestamp();
	}

	public HashMap<String, Object> getProperties() {
		return getEventProperties();
	}

	public void startActiveTimer() {
		startTransferTimer();
		mActiveRunning = true;
	}

	public void stopActiveTimer() {
		if (mActiveRunning) {
			accumulateTransferTime();
			mActiveRunning = false;
		}
	}

	public long getActiveTime() {
		return getTransferTime();
	}

	public void startIdleTimer() {
		markPauseStart();
		mIdleRunning = true;
	}

	public void stopIdleTimer() {
		if (mIdleRunning) {
			accumulatePausedTime();
			mIdleRunning = false;
		}
	}

	public long getIdleTime() {
		return getPausedTime();
	}
}
