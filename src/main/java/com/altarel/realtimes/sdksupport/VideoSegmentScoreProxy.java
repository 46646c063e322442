package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable score of a video sub-segment
 */
public class VideoSegmentScoreProxy implements Serializable
{
	/**
     * Serialization version identifier
     */
	private static final long serialVersionUID = 1L;
	  
	/**
     * Deserializes the current instance fields
     */
	private void readScoreFields(ObjectInputStream inpStr) throws IOException
	{
		// Reads a long start, a long duration, then a float score, in the order writeScoreFields
		// writes them.
		mStart = inpStr.readLong();
		mDuration = inpStr.readLong();
		mScore = inpStr.readFloat();
	}
	
	/**
	 * Method used in deserialization
	 */
	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream inpStr) throws IOException
	{		
		// the version is read but not needed
		inpStr.readInt();
		readScoreFields(inpStr);
	}
	
	/**
	 * Method used in serialization
	 */
	@SuppressWarnings("unused")
	private void writeObject(ObjectOutputStream outStr) throws IOException
	{
		// The version is written, but readObject discards it. Any change to the field layout needs
		// a version check added on the read side.
		outStr.writeInt(1);
		writeScoreFields(outStr);
	}
	
	/**
	 * Serializes the instance fields
	 */
	private void writeScoreFields(ObjectOutputStream outStr) throws IOException
	{
		outStr.writeLong(mStart);
		outStr.writeLong(mDuration);
		outStr.writeFloat(mScore);
	}
	
	
	/**
     * Start time of the associated video sub-segment
     */
	private long   mStart;
	
	/**
     * Duration of the associated video sub-segment
     */
	private long   mDuration;
	
	/**
     * Score of the video segment (applies across the duration of the video sub-segment)
     */
	private float  mScore;
}
