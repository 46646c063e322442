package com.altarel.IMP.covi.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.covi.network.CoViService;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.util.URL;

import covi.sdk.client.people.model.FaceDetectionResult;

import java.io.File;

/**
 * Gives the detector each item's picture (the photo file, read at most about 1024 pixels wide)
 * and hands it to the people service, which files the faces it finds.
 */
public class ItemSource
{
	private static final int MAX_SIDE = 1024;

	private final CoViService service;

	public ItemSource(CoViService service)
	{
		this.service = service;
	}

	/** The item of an address from PendingItemFinder, null when the library no longer has it. */
	public MediaItem findItem(String itemUrl)
	{
		MediaEntity entity = MediaLibrary.getInstance().findEntity(itemUrl);
		return entity instanceof MediaItem ? (MediaItem) entity : null;
	}

	public Bitmap loadImage(MediaItem item)
	{
		URL url = item.getAssetUrl() != null ? item.getAssetUrl() : item.getUrl();
		if (url == null || url.getPath() == null || !new File(url.getPath()).exists())
		{
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url.getPath(), bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE)
		{
			options.inSampleSize *= 2;
		}
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(url.getPath(), options);
	}

	/** The faces of one item, filed with the people service; null when its picture cannot be read. */
	public FaceDetectionResult detect(MediaItem item)
	{
		Bitmap bitmap = loadImage(item);
		if (bitmap == null)
		{
			return null;
		}
		FaceDetectionResult result = service.detectFaces(bitmap);
		service.addFaces(item.getUrl().toString(), result);
		return result;
	}
}
