package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A serializable proxy of a RealTimes story theme
 */
public class ThemeProxy implements Serializable
{
	/**
     * Serialization version identifier
     */
	private static final long serialVersionUID = 1L;

	
	/**
     * GPID of an item to be used as the preroll background
     */	
	private String mPrerollBackgroundItemGPID;
	
	/**
     * The start time of the portion of the preroll background item to be used as background 
     */	
	private long   mPrerollBackgroundItemStartTime;
	
	/**
     * The color of the preroll background
     */
	private int    mPrerollBackgroundColor;
		
	
	/**
     * The title of the presentation
     */	
	private String mPresentationTitle;
	
	/**
     * The description of the presentation
     */	
	private String mPresentationDescription;	
	
	/**
     * The type of the audio asset as an {@link AudioAssetTypeProxy} value
     */	
	private AudioAssetTypeProxy   mAudioAssetType;
	
	/**
     * The GPID of the audio asset
     */	
	private String mAudioGpid;
	
	/**
     * The GPID of the audio asset for the voice narration item
     */	
	private String mVoiceNarrationGpid;
	
	
	/**
     * The GPID of the audio asset for the audio from a video item
     */	
	private String mAudioFromVideoGpid;
	
	/**
     * The list of one-time purchased music item GPIDs
     */	
	private List<String> mOneTimePurchasedFeaturedAudioGPIDs;	
	
	
	/**
	 * The target duration for the story
	 */
	private long   mTargetDuration;
	
	/**
	 * The transition type used in the story
	 */
	private RealTimesTransitionProxy mTransitionType;
	
	/**
	 * The FX type used for the story
	 */
	private RealTimesFilterProxy mFilterType;
	
	/**
	 * The random seed used for remixing
	 */
	private long mRandomSeed;
		
	
	/**
	 * Whether the track is changed on remix
	 */
	private boolean mIsTrackChangedOnRemix;
		
	/**
	 * Whether the scene order is shuffled on remix
	 */
	private boolean mIsSceneOrderShuffledOnRemix;
		

	/**
	 * Whether the story has a watermark
	 */
	private boolean mHasWatermark;
	
	/**
	 * The real transition type used for the story
	 */
	private RealTimesTransitionProxy mRealTransitionType;
	
	/**
	 * The audio start time used for the story
	 */
	private int mAudioStartTime;
	
	
	/**
     * Creates a Proxy to the Story Theme.
     */
    public ThemeProxy(String presentationTitle,
            String presentationDescription,
            AudioAssetTypeProxy audioAssetType,
            String audioGpid, 
            String voiceNarrationGpid,
            String audioFromVideoGpid,
            List<String> oneTimePurchasedFeaturedAudioGPIDs,
            long targetDuration,
            RealTimesTransitionProxy transitionType,
            RealTimesFilterProxy filterType, 
            long randomSeed,
            boolean isTrackChangedOnRemix,
            boolean isSceneOrderShuffledOnRemix,
            boolean hasWatermark,
            RealTimesTransitionProxy realTransitionType,
            int audioStartTime,
			String prerollBackgroundItemGPID,
			long prerollBackgroundItemStartTime,
			int prerollBackgroundColor)
    {
   	 	// The constructor's parameter order differs from the field order and the serialization
   	 	// order. Only the read and write methods fix the stream layout.
   	 	mPrerollBackgroundItemGPID = prerollBackgroundItemGPID;
	 	mPrerollBackgroundItemStartTime = prerollBackgroundItemStartTime;
	 	mPrerollBackgroundColor = prerollBackgroundColor;
   	 	mPresentationTitle = presentationTitle;
        mPresentationDescription = presentationDescription;
        mAudioAssetType = audioAssetType;
        mAudioGpid = audioGpid;        
        mVoiceNarrationGpid = voiceNarrationGpid;        
        mAudioFromVideoGpid = audioFromVideoGpid;        
        mOneTimePurchasedFeaturedAudioGPIDs = oneTimePurchasedFeaturedAudioGPIDs;
        mTargetDuration = targetDuration;
        mTransitionType = transitionType;
        mFilterType = filterType;
        mRandomSeed = randomSeed;        
        mIsTrackChangedOnRemix = isTrackChangedOnRemix;        
        mIsSceneOrderShuffledOnRemix = isSceneOrderShuffledOnRemix;
        mHasWatermark = hasWatermark;
        mRealTransitionType = realTransitionType;
        mAudioStartTime = audioStartTime;
    }

    /**
     * Method used in deserialization
     */
    private void readObject(ObjectInputStream inpStr) throws IOException, ClassNotFoundException
    {		
    	// The version decides how many field groups follow. Versions 1 and 2 read shorter
    	// prefixes; 3 and any other value, including zero or a newer number, are read as the full
    	// version 3 layout.
    	int version = inpStr.readInt();
		
    	switch(version)
    	{
    	case 1:
    		// Version 1 sets mAudioStartTime to 0 and leaves the preroll fields at their defaults:
    		// null GPID, start time 0, colour 0.
    		readBaseFields(inpStr);
    		break;
    	case 2:
    		readVersion2Fields(inpStr);
    		break;
    	default:
    		readVersion3Fields(inpStr);
    	}
	}
    
    
    /**
     * Method used in serialization
     */
    private void writeObject(ObjectOutputStream outStr) throws IOException
    {
    	// Always writes version 3. New fields go in a new write step appended at the end; this
    	// number goes up and readObject gains a matching case.
    	outStr.writeInt(3);
    	writeVersion3Fields(outStr);
    }
    
	
	/**
	 * Retrieves the type of audio asset
	 * @return The audio asset type
	 */	
	public AudioAssetTypeProxy getAudioAssetType()
	{
        return   mAudioAssetType;
	}
	
	/**
	 * Retrieves the GPID of the audio asset for the audio from a video item
	 * @return The GPID of the audio asset for the audio from a video item
	 */	
	public String getAudioFromVideoGpid()
	{
        return    mAudioFromVideoGpid;
	}
	
	/**
	 * Retrieves the GPID of the music item to be used as background audio for the story
	 * @return The GPID of the music item to be used as background audio for the story
	 */	
	public String getAudioGpid()
	{
        return   mAudioGpid;
	}
	
	/**
	 * Retrieves the start time of the background audio for the story
	 * @return The start time of the background audio for the story
	 */	
	public int getAudioStartTime()
	{
		return mAudioStartTime;
	}
	
	/**
	 * Retrieves the FX type used for the story
	 * @return The FX type used for the story
	 */	
	public RealTimesFilterProxy getFilterType()
	{
        return  mFilterType;
	}
	
	/**
	 * Retrieves the list of one-time purchased music item GPIDs
	 * @return The list of one-time purchased music item GPIDs
	 */	
	public List<String> getOneTimePurchasedFeaturedAudioGPIDs()
	{
        return   mOneTimePurchasedFeaturedAudioGPIDs;
	}
	
	/**
	 * Retrieves the color of the preroll background
	 * @return The color of the preroll background
	 */	
	public int getPrerollBackgroundColor()
	{
        return   mPrerollBackgroundColor;
	}
	
	/**
	 * Retrieves the GPID of the item to be used as preroll clip background
	 * @return The GPID of the item to be used as preroll clip background
	 */	
	public String getPrerollBackgroundItemGPID()
	{
        return    mPrerollBackgroundItemGPID;
	}
	
	/**
	 * Retrieves the start position of the preroll background portion within the item
	 * @return The start position of the preroll background portion within the item
	 */	
	public long getPrerollBackgroundItemStartTime()
	{
        return   mPrerollBackgroundItemStartTime;
	}
	
	/**
	 * Retrieves the description of the presentation
	 * @return The description of the presentation
	 */	
	public String getPresentationDescription()
	{
        return   mPresentationDescription;
	}
	
	/**
	 * Retrieves the title of the presentation
	 * @return The title of the presentation
	 */	
	public String getPresentationTitle()
	{
        return    mPresentationTitle;
	}
	
	/**
	 * Retrieves the random seed value
	 * @return The random seed value
	 */	
	public long getRandomSeed()
	{
        return   mRandomSeed;
	}
	
	/**
	 * Retrieves the real transition type used for the presentation
	 * @return The transition type
	 */	
	public RealTimesTransitionProxy getRealTransitionType()
	{
        return  mRealTransitionType;
	}
	
	/**
	 * Retrieves the target duration for the story
	 * @return The target duration for the story
	 */	
	public long getTargetDuration()
	{
        return    mTargetDuration;
	}
	
	/**
	 * Retrieves the transition type used for the story
	 * @return The transition type used for the story
	 */	
	public RealTimesTransitionProxy getTransitionType()
	{
        return   mTransitionType;
	}
	
	/**
	 * Retrieves the GPID of the audio asset for the voice narration item
	 * @return The GPID of the audio asset for the voice narration item
	 */	
	public String getVoiceNarrationGpid()
	{
        return   mVoiceNarrationGpid;
	}
	
	
	/**
     * Indicates whether story will have a watermark
     * @return True if the story will have a watermark, false otherwise
     */
    public boolean hasWatermark()
    {
        return mHasWatermark;    
    }
	
	/**
	 * Retrieves whether scene order is shuffled on remix
	 * @return Whether scene order is shuffled on remix
	 */	
	public boolean isSceneOrderShuffledOnRemix()
	{
        return    mIsSceneOrderShuffledOnRemix;
	}
	
	/**
	 * Retrieves whether track is changed on remix
	 * @return Whether track is changed on remix
	 */	
	public boolean isTrackChangedOnRemix()
	{
        return   mIsTrackChangedOnRemix;
	}
	
	
	/**
	 * Deserializes version 1 of the fields (common to version 1, 2 and 3)
	 */
	private void readBaseFields(ObjectInputStream inpStr) throws IOException, ClassNotFoundException
	{
		mPresentationTitle = SerialIo.readString(inpStr);
		mPresentationDescription = SerialIo.readString(inpStr);
		mAudioAssetType = (AudioAssetTypeProxy)inpStr.readObject();
		mAudioGpid = SerialIo.readString(inpStr);
		mVoiceNarrationGpid = SerialIo.readString(inpStr);
		mAudioFromVideoGpid = SerialIo.readString(inpStr);
		// The cast is unchecked, so the element type of the list is not verified on read.
		mOneTimePurchasedFeaturedAudioGPIDs = (List<String>)inpStr.readObject();
		mTargetDuration = inpStr.readLong();
		mTransitionType = (RealTimesTransitionProxy)inpStr.readObject();
		mFilterType = (RealTimesFilterProxy)inpStr.readObject();
		mRandomSeed = inpStr.readLong();
		mIsTrackChangedOnRemix = inpStr.readBoolean();
		mIsSceneOrderShuffledOnRemix = inpStr.readBoolean();
		mHasWatermark = inpStr.readBoolean();
		// The float written by writeBaseFields is read and thrown away so that the
		// realTransitionType read stays aligned. Removing it on either side breaks every stream
		// already written.
		inpStr.readFloat();
		mRealTransitionType = (RealTimesTransitionProxy)inpStr.readObject();
		// Version 1 streams have no audio start time, so it is set to 0 here. For version 2 and
		// later, readVersion2Fields overwrites it from the stream right after.
		mAudioStartTime = 0;
	}
	
	/**
	 * Deserializes version 2 of the fields (common to version 2 and 3)
	 */
	private void readVersion2Fields(ObjectInputStream inpStr) throws IOException, ClassNotFoundException
	{
		readBaseFields(inpStr);
		// Version 2 adds only the audio start time after the base block.
		mAudioStartTime = inpStr.readInt();
	}
	
	/**
	 * Deserializes version 3 of the fields
	 */
	private void readVersion3Fields(ObjectInputStream inpStr) throws IOException, ClassNotFoundException
	{
		// Each version reads the previous version's fields first and then its own additions, so
		// the layouts nest as prefixes: base, then audio start time, then preroll GPID, start time
		// and colour.
		readVersion2Fields(inpStr);
		mPrerollBackgroundItemGPID = SerialIo.readString(inpStr);
		mPrerollBackgroundItemStartTime = inpStr.readLong();
		mPrerollBackgroundColor = inpStr.readInt();
	}
	
	/**
	 * Serializes version 2 of the fields
	 */
	private void writeVersion2Fields(ObjectOutputStream outStr) throws IOException
	{
		writeBaseFields(outStr);
		outStr.writeInt(mAudioStartTime);
	}
	
	/**
	 * Serializes version 3 of the fields
	 */
	private void writeVersion3Fields(ObjectOutputStream outStr) throws IOException
	{
		// The write chain mirrors the read chain step for step. The primitive types must match
		// too: long for the preroll start time, int for the colour.
		writeVersion2Fields(outStr);
		SerialIo.writeString(outStr, mPrerollBackgroundItemGPID);
		outStr.writeLong(mPrerollBackgroundItemStartTime);
		outStr.writeInt(mPrerollBackgroundColor);
	}
	
	/**
	 * Serializes the base version fields (common to version 1, 2 and 3)
	 */
	private void writeBaseFields(ObjectOutputStream outStr) throws IOException
	{
		// The order here is the stream layout shared by every version and must match
		// readBaseFields line for line.
		SerialIo.writeString(outStr, mPresentationTitle);
		SerialIo.writeString(outStr, mPresentationDescription);
			
		// The audio asset type, GPID list, transition and filter are written as objects, so
		// readBaseFields must cast them back to the same types in the same order.
		outStr.writeObject(mAudioAssetType);
		SerialIo.writeString(outStr, mAudioGpid);		
		SerialIo.writeString(outStr, mVoiceNarrationGpid);
		SerialIo.writeString(outStr, mAudioFromVideoGpid);
		outStr.writeObject(mOneTimePurchasedFeaturedAudioGPIDs);
		outStr.writeLong(mTargetDuration);
		
		outStr.writeObject(mTransitionType);
		outStr.writeObject(mFilterType);
		outStr.writeLong(mRandomSeed);
		outStr.writeBoolean(mIsTrackChangedOnRemix);
		outStr.writeBoolean(mIsSceneOrderShuffledOnRemix);
		outStr.writeBoolean(mHasWatermark);
		
		// write dummy float value
		outStr.writeFloat(0.0f);
		outStr.writeObject(mRealTransitionType);
	}
}
