/*
 * Finds the media files of one kind in public storage folders. Subclasses name the extensions,
 * folders and type. list() walks each folder a few levels deep, sorts what it found oldest first
 * by modification time, and wraps each non-empty file as an UploadItem of that type.
 */
package com.altarel.autouploader;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The files of one kind on this phone that auto-upload looks at: those the camera and other apps
 * keep under DCIM and Pictures/Movies, found by their extensions, oldest first.
 */
public abstract class MediaSource
{
	protected abstract String[] getExtensions();

	protected abstract String[] getFolders();

	public abstract int getType();

	public boolean accepts(String fileName)
	{
		if (fileName == null)
		{
			return false;
		}
		// Matching ignores case, so IMG.JPG passes for the extension jpg; the dot is required, so
		// a file named just "jpg" does not.
		String lower = fileName.toLowerCase(Locale.US);
		for (String ext : getExtensions())
		{
			if (lower.endsWith("." + ext))
			{
				return true;
			}
		}
		return false;
	}

	public List<UploadItem> list()
	{
		List<File> files = new ArrayList<File>();
		for (String folder : getFolders())
		{
			collect(Environment.getExternalStoragePublicDirectory(folder), files, 0);
		}
		Collections.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				// Long.compare avoids the overflow that subtracting the times could cause.
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		List<UploadItem> items = new ArrayList<UploadItem>();
		for (File f : files)
		{
			// Empty files are left out.
			if (f.length() > 0)
			{
				items.add(new UploadItem(f, getType()));
			}
		}
		return items;
	}

	private void collect(File dir, List<File> out, int depth)
	{
		File[] children = dir != null ? dir.listFiles() : null;
		// The top folder is depth 0, so it and up to four levels of subfolders are scanned. A
		// directory whose listing comes back null is skipped.
		if (children == null || depth > 4)
		{
			return;
		}
		for (File f : children)
		{
			if (f.isDirectory())
			{
				// Hidden folders, whose names start with a dot, are not entered.
				if (!f.getName().startsWith("."))
				{
					collect(f, out, depth + 1);
				}
			}
			else if (accepts(f.getName()) && !out.contains(f))
			{
				// The contains check keeps a file found twice, for example through overlapping
				// folders, from being added twice; it scans the list once for each file.
				out.add(f);
			}
		}
	}
}
