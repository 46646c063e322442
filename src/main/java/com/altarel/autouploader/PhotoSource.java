/*
 * Supplies MediaSource with the photo settings: common image extensions, the DCIM and Pictures
 * folders, and type 2.
 */
package com.altarel.autouploader;

import android.os.Environment;

/**
 * The photos on this phone (type 2).
 */
public class PhotoSource extends MediaSource
{
	@Override
	protected String[] getExtensions()
	{
		return new String[] { "jpg", "jpeg", "png", "heic", "gif", "webp" };
	}

	@Override
	protected String[] getFolders()
	{
		return new String[] { Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES };
	}

	@Override
	public int getType()
	{
		// 2 is the photo type, the same value UploadItem uses.
		return 2;
	}
}
