package com.altarel.autouploader;

import unnamed.GpidHelper;

import java.io.File;

/**
 * One file waiting to be backed up: its id is the file's global persistent id (name and size), the
 * same id the library gives the item, so the tracker and the library agree.
 */
public class UploadItem
{
	private final File file;
	private final int type;
	private final String id;

	public UploadItem(File file, int type)
	{
		this.file = file;
		this.type = type;
		this.id = GpidHelper.createGpidFromParts(file.getName(), file.length());
	}

	public String getId()
	{
		return id;
	}

	public long getSize()
	{
		return file.length();
	}

	public File getFile()
	{
		return file;
	}

	public String getPath()
	{
		return file.getAbsolutePath();
	}

	/** 1 video, 2 photo. */
	public int getType()
	{
		return type;
	}

	public long getDate()
	{
		return file.lastModified();
	}
}
