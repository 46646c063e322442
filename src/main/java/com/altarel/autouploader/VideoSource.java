/*
 * Supplies the video file extensions and the DCIM and Movies folders that MediaSource works from,
 * and reports type 1, the video kind.
 */
package com.altarel.autouploader;

import android.os.Environment;

/**
 * The videos on this phone (type 1).
 */
public class VideoSource extends MediaSource
{
	@Override
	protected String[] getExtensions()
	{
		return new String[] { "mp4", "3gp", "mov", "m4v", "mkv", "webm" };
	}

	@Override
	protected String[] getFolders()
	{
		return new String[] { Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES };
	}

	@Override
	public int getType()
	{
		return 1;
	}
}
