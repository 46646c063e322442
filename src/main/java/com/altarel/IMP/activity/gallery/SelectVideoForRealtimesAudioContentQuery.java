/*
 * Narrows media query results to the items whose attribute bits lack 0x100, keeping their order.
 */
package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectVideoForRealtimesAudioContentQuery extends MediaContentQuery
{
	// ---------------------------------------------------------------------------
	@Override
	protected List<MediaEntity> filterResults(List<MediaEntity> resultsToFilter, MediaContentQueryDescriptor queryDescriptor)
	{
		List<MediaEntity> outputResults = new ArrayList<MediaEntity>();
		int flagToFilterOut = 0x100;

		Iterator<MediaEntity> iterator = resultsToFilter.iterator();
		while (iterator.hasNext())
		{
			MediaEntity mediaEntityToTest = iterator.next();
			// Entities that are not MediaItem instances are dropped rather than passed through.
			if (mediaEntityToTest instanceof MediaItem)
			{
				MediaItem mediaItemToTest = (MediaItem) mediaEntityToTest;
				// This is a mask test: attributes 0x101 give 0x100 and the item is left out, while
				// 0x001 gives 0 and the item is kept.
				if ((mediaItemToTest.getAttributes() & flagToFilterOut) == 0)
				{
					outputResults.add(mediaItemToTest);
				}
			}
		}
		return outputResults;
	}
}
