/*
 * Turns each StoryCandidate into either a video story (RealTimesGroup) or a photo collage,
 * collecting the results in two lists that buildStories clears and refills. The kind is picked per
 * candidate by chooseStoryType. A collage needs at least three curated public items and gets a
 * layout whose item count is drawn at random from weights and never repeats the previous collage's
 * count. Either kind is dropped when StoryFilter excludes its RealTimes URI.
 */
package com.altarel.IMP.suggestedstories;

import android.content.Context;

import com.altarel.IMP.activity.photocollageeditor.LayoutFactory;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.photocollageeditor.CollageLayout;
import com.altarel.IMP.curation.selection.CurationSelector;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.ItemTitleFormatter;
import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The Class ProtoStoriesIncubator is responsible for
 * taking story candidates and choosing the best way to present it.
 * At the moment the two ways to present a story are
 * either as a video or as a collage. The choice depends on the
 * candidate's box size and date.
 */
final class ProtoStoriesIncubator 
{
	private enum StoryType
	{
		VIDEO_STORY,
		PHOTO_COLLAGE
	}

	private Context 						context;
	private List<StoryCandidate> 			storyCandidates;
	/**
	 * Returned live by the getters, so a later buildStories clears the lists callers already hold.
	 */
	private List<RealTimesGroup> 			videoStories;
	/**
	 * Shared by every video story built here and used for its location title.
	 */
	private Location                        location;
	private List<PhotoCollage>              collages;
	
	// Random collage generator stuff
	private float [] 	weights;
	private Random 		random;
	/**
	 * Starts at 0, which pickWeightedIndex never returns, so the first collage accepts any count;
	 * the value persists across candidates and across buildStories calls.
	 */
	private int 		lastIndex;
		
	/**
	 * Instantiates a new proto stories incubator.
	 *
	 * @param context the context
	 */
	public ProtoStoriesIncubator(Context context, Location location, List<StoryCandidate> storyCandidates)
	{
		this.context = context;
		this.location = location;
		this.storyCandidates = storyCandidates;
		this.videoStories = new ArrayList<RealTimesGroup>();
		this.collages = new ArrayList<PhotoCollage>();
		
		// collage template generation
        this.random = new Random();	    
	    this.lastIndex = 0;
	    	    
        weights = new float[9];
		weights[0] = (float) 0.0;
		weights[1] = (float) 0.0;
		weights[2] = (float) 0.15;
		weights[3] = (float) 0.55;
		weights[4] = (float) 1.0;
		weights[5] = (float) 1.0;
		weights[6] = (float) 1.0;
		weights[7] = (float) 1.0;
		weights[8] = (float) 1.0;
	}


	/**
	 * Picks a collage template index with weights.
	 * 
	 * @return the picked index
	 */
	private int pickWeightedIndex()
	{
	     // nextFloat lies in [0, 1) and the bounds above rise to 1.0, so with these weights some
	     // interval always matches.
	     float  r = random.nextFloat();

	     for ( int i=weights.length-1; i >= 0; --i)
	     {
	         float      a = (i > 0 ? weights[i-1] : 0);
	         float      b = weights[i];

	         if ( r >= a && r < b )
	         {
	             return i + 1;
	         }
	     }

	     // Shouldn't be able to get here
	     throw new AssertionError();
	}
	
	/**
	 * Picks a different collage template index.
	 * 
	 * @return the picked index
	 */
	private int pickDifferentIndex()
	{
		// NOTE: There is a non-zero probability that this method
		// won't return for a long time.
		while (true)
		{
			// Each retry succeeds with a chance of 1 minus the last count's chance: 0.85 after 3,
			// 0.6 after 4 and 0.55 after 5.
			int	index = pickWeightedIndex();
			if (index != lastIndex)
			{
				lastIndex = index;
				break;
			}
		}
		
		// Return that index.
		return lastIndex;
	}

	
	public List<PhotoCollage> getCollages(){return collages;};
	public List<RealTimesGroup> getVideoStories(){return videoStories;};

	/**
	 * Builds the stories.
	 */
	public void buildStories() 
	{

		// clear stories
        this.videoStories.clear();
        this.collages.clear();

        // Candidates are handled in list order, which also fixes the sequence of collage counts. A
        // null from either builder skips the candidate, so the outputs can be shorter than the
        // input.
        for(StoryCandidate candidate : storyCandidates)
		{
            StoryType type = chooseStoryType(candidate);
            
            switch(type)
			{
                case PHOTO_COLLAGE:
                {
                    PhotoCollage collage = this.createCollage(candidate);
                    if(collage != null)
                    {
                        this.collages.add(collage);
                    }
                    break;
                }
                case VIDEO_STORY:
                {
                    RealTimesGroup story = this.createVideoStory(candidate, this.location);
                    if(story != null)
                    {
                        this.videoStories.add(story);
                    }
                    break;
                }
                default:
                {
                    // Unreachable while StoryType has its two values.
                    throw new AssertionError();
                }
            }
		}
	}

	private RealTimesGroup createVideoStory(StoryCandidate candidate, Location commonLocation)
	{
		RealTimesGroup story = new RealTimesGroup();

        story.setDate(DeviceManager.getInstance().getDevice(1).getSortDate());
        story.setLibraryType(4);
        story.setSelectedUuids(candidate.getSelectedUuids());
        story.getSelectedItems().addAll(candidate.getSelectedItems());
        story.setDate(new Date());
        story.setTheme(candidate.getTheme());
        story.setStartDate(candidate.getStartDate());
        story.setEndDate(candidate.getEndDate());
        story.setTags(candidate.getTags());
        // A location title is tried only when the candidate has location info. If there is none,
        // or the formatter returns null, a date title is used instead, and the matching title flag
        // (128 or 64) is ORed into the existing flags.
        int locationCount = candidate.getLocationInfo().getCount();
        int flags = story.getFlags();
        boolean isSameIndex = (flags & 0x800) != 0;
        
        String title;
        int titleFlag;
        // get location
        if (locationCount > 0)
        {
            title = ItemTitleFormatter.formatLocationTitle(story, commonLocation, context);
            titleFlag = 128;
        }
        else
        {
            title = null;
            titleFlag = 0;
        }
        if (title == null)
        {
            // date title
            title = ItemTitleFormatter.formatDateTitle(story, isSameIndex, context);
            titleFlag = 64;
        }
        story.setTitle(title);
        story.setFlags(flags | titleFlag);
        // The URI is built after the title and flags are set, then serves as both the identifier
        // and the value StoryFilter checks.
        story.setRealTimesUri(story.buildRealTimesUri());
        story.setIdentifier(story.getRealTimesUri());
        
        if(StoryFilter.isExcluded(story.getRealTimesUri()))
        {
            // an excluded story
            return null;
        }
        
        return story;
	}

	/**
	 * Chooses a collage only when the box volume exceeds 3.0 and the end date in Unix seconds is
	 * divisible by 4; otherwise it chooses video. Example: volume 5.0 with an end at 1000 s gives
	 * a collage, and 1001 s gives video. A null end date counts as 0 s, so with volume above 3.0
	 * it gives a collage.
	 */
	private StoryType chooseStoryType(StoryCandidate candidate)
	{
	    double boxVolume = candidate.getBoxVolume();
	    boolean isTimeFestival;
	    
	    if(boxVolume > 3.0)
	    {
	        Date  date = candidate.getEndDate();
	        long unixDate = date != null ? date.getTime()/1000 : 0;
	        
	        int a = (int) (unixDate % 4);
	        isTimeFestival = (a == 0);
	    }
	    else
	    {
            isTimeFestival = false;
	    }
	    
		if( isTimeFestival)
		{
			return StoryType.PHOTO_COLLAGE;
		}
		else
		{
			return StoryType.VIDEO_STORY;
		}
	}

	/**
	 * Called on the list filterPublicItems already limited to public items, so here it equals that
	 * list's size.
	 */
	private int countPublicItems(List<MediaItem> items)
	{
	    int counter = 0;
	    
	    for(MediaItem i: items)
	    {
	        if(i.isPublic())
	        {
	            ++counter;
	        }
	    }
	    
	    return counter;
	}
	
	private PhotoCollage createCollage(StoryCandidate candidate)
	{
        List<MediaItem> allItems = candidate.getSelectedItems();
        
        List<MediaItem> items = this.filterPublicItems(allItems);
        
	    // Too few items returns before a layout count is drawn, so lastIndex is left unchanged.
	    if(this.countPublicItems(items) < 3)
	    {
	        return null;
	    }
	    
	    
		int index = this.pickDifferentIndex();
		
		// fetch references to pick items
		CollageLayout layout = this.pickCollageItems(items, index);

        // The collage gets the candidate's full item list, while the layout was built from the
        // curated public subset.
        PhotoCollage collage = new PhotoCollage(allItems, layout, 2, 0);
        collage.setSelectedUuids(candidate.getSelectedUuids());
		
		collage.setTheme(candidate.getTheme());
        collage.setStartDate(candidate.getStartDate());
        collage.setEndDate(candidate.getEndDate());
        collage.setTags(candidate.getTags());
        
        // An excluded collage is dropped after its count was drawn, so the next collage must still
        // use a different count.
        if(StoryFilter.isExcluded(collage.getRealTimesUri()))
        {
            // an excluded collage
            return null;
        }
        
        return collage;
	}
	
	/**
	 * Keeps the public items in order, then lets CurationSelector choose from them, so the result
	 * can be smaller than the public set.
	 */
	private List<MediaItem> filterPublicItems(List<MediaItem> items)
	{
	    CurationSelector  s = new CurationSelector();
	    
	    List<MediaItem>    publicItems = new ArrayList<MediaItem>(items.size());
	    
	    for(MediaItem i: items)
	    {
	        if(i.isPublic())
	        {
	            publicItems.add(i);
	        }
	    }
	    
	    return s.select(publicItems).getItems();
	}
	
	/**
	 * Takes the first numItems distinct items by equals, in list order. Example: [A, B, A, C, D]
	 * with numItems 3 gives [A, B, C]; fewer distinct items give the layout fewer items.
	 */
	private CollageLayout pickCollageItems(List<MediaItem> items, int numItems)
	{
		ArrayList<MediaItem> uniqueAssets = new ArrayList<MediaItem>(numItems);

		// remove duplicates
		for (MediaItem asset: items) 
		{
				if (!uniqueAssets.contains(asset))
				{
					uniqueAssets.add(asset);
				}

				if (uniqueAssets.size() >= numItems)
				{
					break;
				}
		}
			
		return LayoutFactory.getInstance().createLayout(uniqueAssets);
	}
}
