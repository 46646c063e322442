package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialIo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A serializable proxy of a RealTimes story
 */
public class StoryProxy implements Serializable
{
	/**
     * Serialization version identifier
     */
	private static final long serialVersionUID = 1L;
	

	/**
     * Story identifier
     */
	private String	mIdentifier;
	/**
     * The title of the Story
     */
	private String	mTitle;
	
	/**
     * Whether the title of the Story is auto date-based 
     */
	private boolean mTitleIsAutoDateBased;
	
	/**
     * The type of Story
     */	
	private int     mStoryType;
	
	/**
     * The list of {@link SceneProxy} instances composing the story
     */
	private List<SceneProxy> mScenes;
	/**
     * The collection of {@link MediaItemProxy} instances referenced by the story scenes
     */
	private List<MediaItemProxy> mMediaItems;
	/**
     * The theme to be used for the story
     */
	private ThemeProxy  mTheme;
	
	/**
	 * Private constructor
	 */
	private StoryProxy()
	{
		super();
	}
	
	
	/**
     * Convenience constructor to create a RealTimes Story Proxy
     */
    public StoryProxy(String identifier, ThemeProxy theme, String title, boolean titleIsAutoDateBased, int storyType, List<SceneProxy> scenes, List<MediaItemProxy> mediaItems)
    {
    	mIdentifier = identifier;
    	mTitle = title;
    	mTitleIsAutoDateBased = titleIsAutoDateBased;
    	mStoryType = storyType;
    	mScenes = scenes;
    	mMediaItems = mediaItems;
    	mTheme = theme;
    }
    

    /**
     * Method used in deserialization
     */
    private void readObject(ObjectInputStream inpStr) throws IOException, ClassNotFoundException
    {		
    	// The leading int selects the layout. 1 means base fields only; every other value,
    	// including unknown ones, is read as version 2.
    	int version = inpStr.readInt();
		if(version == 1)
		{
			// Version 1 streams carry no title flag, so mTitleIsAutoDateBased keeps its default of
			// false.
			readBaseFields(inpStr);
		}
		else
		{
			readVersion2Fields(inpStr);
		}
	}
    
    
    /**
     * Method used in serialization
     */
    private void writeObject(ObjectOutputStream outStr) throws IOException
    {
    	// Always writes version 2. This number and the field order in writeVersion2Fields must
    	// stay in step with readObject.
    	outStr.writeInt(2);
    	writeVersion2Fields(outStr);
    }
    
	
	
	/**
	 * Retrieves the identifier of the story
	 */
	public String getIdentifier()
	{
		return(mIdentifier);
	}
	
	
	/**
	 * Retrieves the items for the story
	 */
	public List<MediaItemProxy> getMediaItems()
	{
		return(mMediaItems);
	}
	
	
	/**
	 * Retrieves the scenes for the story
	 */
	public List<SceneProxy> getScenes()
	{
		return(mScenes);
	}
	
	
	/**
	 * Retrieves the type for the story
	 */
	public int getStoryType()
	{
		return(mStoryType);
	}	
	
	
	
	/**
	 * Retrieves theme for the story
	 */
	public ThemeProxy getTheme()
	{
		return(mTheme);
	}
	
	
	/**
	 * Retrieves the title of the story
	 */
	public String getTitle()
	{
		return(mTitle);
	}
	
	/**
	 * Deserializes the old version (version 1) - fields common to version 1 and 2 
	 */
	private void readBaseFields(ObjectInputStream inpStr) throws IOException, ClassNotFoundException
	{
		// The order must mirror writeBaseFields exactly: identifier, title, type, scenes, media
		// items, theme. Any reordering shifts every later read.
		mIdentifier = SerialIo.readString(inpStr);
		mTitle = SerialIo.readString(inpStr);
		mStoryType = inpStr.readInt();
		mScenes = (List<SceneProxy>)inpStr.readObject();
		mMediaItems = (List<MediaItemProxy>)inpStr.readObject();
		mTheme = (ThemeProxy)inpStr.readObject();
	}
	
	/**
	 * Deserializes the version 2 fields to the current instance
	 */
	private void readVersion2Fields(ObjectInputStream inpStr) throws IOException, ClassNotFoundException
	{
		readBaseFields(inpStr);
		// The flag comes after the base fields, matching writeVersion2Fields. Fields added later
		// go after it, under a new version number.
		mTitleIsAutoDateBased = inpStr.readBoolean();
	}
	
	/**
	 * Serializes the version 2 fields
	 */
	private void writeVersion2Fields(ObjectOutputStream outStr) throws IOException
	{
		writeBaseFields(outStr);
		outStr.writeBoolean(mTitleIsAutoDateBased);
	}
	
	
	/**
	 * Serializes the old version (version 1) - fields common to version 1 and 2 
	 */
	private void writeBaseFields(ObjectOutputStream outStr) throws IOException
	{
		SerialIo.writeString(outStr, mIdentifier);
		SerialIo.writeString(outStr, mTitle);
		outStr.writeInt(mStoryType);
		outStr.writeObject(mScenes);
		outStr.writeObject(mMediaItems);
		outStr.writeObject(mTheme);
	}
	
}
