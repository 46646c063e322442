package com.altarel.IMP.covi.service;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picks the photos that still need face detection: photos of the library whose CoVi status is
 * unset or 0, leaving out items rejected three times or rejected within the last day. At most
 * maxItemCount addresses (item URLs).
 */
public class PendingItemFinder
{
	private static final int MAX_REJECTIONS = 3;
	private static final long RETRY_AFTER_MS = 24 * 60 * 60 * 1000L;

	public static List<String> findPendingItems(int maxItemCount, HashMap<String, CoViManager.RejectedProcessingInfo> rejected)
	{
		List<String> ids = new ArrayList<String>();
		MediaLibrary library = MediaLibrary.getInstance();
		if (library == null)
		{
			return ids;
		}
		MediaQueryResult<MediaRecord> result = library.executeQuery(new MediaQuery(0), library.createOperationToken());
		if (result == null)
		{
			return ids;
		}
		long now = System.currentTimeMillis();
		for (MediaRecord record : result)
		{
			if (ids.size() >= maxItemCount)
			{
				break;
			}
			if (!(record instanceof MediaItem))
			{
				continue;
			}
			MediaItem item = (MediaItem) record;
			Object status = item.getProperty(MediaItem.PROPERTY_COVI_STATUS);
			if (!item.isPhoto() || item.getUrl() == null || (status instanceof Number && ((Number) status).intValue() != 0))
			{
				continue;
			}
			String url = item.getUrl().toString();
			CoViManager.RejectedProcessingInfo info = rejected != null ? rejected.get(url) : null;
			if (info != null && (info.processingCount >= MAX_REJECTIONS || now - info.lastTimeProcessing < RETRY_AFTER_MS))
			{
				continue;
			}
			ids.add(url);
		}
		return ids;
	}
}
