package com.altarel.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints photos through the support library's PrintHelper: createPrintJob collects the local
 * files of the items, print sends each as its own job, scaled to fit the page.
 */
public class PrintHelper
{
	/** The photos of one print request. */
	public static class PrintJob
	{
		final List<File> files = new ArrayList<File>();
		final List<String> names = new ArrayList<String>();

		public int size()
		{
			return files.size();
		}
	}

	public static Context getAppContext()
	{
		return App.getInstance().getApplicationContext();
	}

	/** Items without a readable local file are left out. */
	public static PrintJob createPrintJob(List<MediaItem> items)
	{
		PrintJob job = new PrintJob();
		for (MediaItem item : items)
		{
			URL url = item.getAssetUrl() != null ? item.getAssetUrl() : item.getUrl();
			File file = url != null && url.getPath() != null ? new File(url.getPath()) : null;
			if (file != null && file.canRead())
			{
				job.files.add(file);
				job.names.add(item.getFileName() != null ? item.getFileName() : file.getName());
			}
		}
		return job;
	}

	/** Returns how many photos were handed to the print framework. */
	public static int print(Activity activity, PrintJob job)
	{
		int sent = 0;
		for (int i = 0; i < job.files.size(); i++)
		{
			android.support.v4.print.PrintHelper helper = new android.support.v4.print.PrintHelper(activity);
			helper.setScaleMode(android.support.v4.print.PrintHelper.SCALE_MODE_FIT);
			try
			{
				helper.printBitmap(job.names.get(i), Uri.fromFile(job.files.get(i)));
				sent++;
			}
			catch (FileNotFoundException e)
			{
				Logger.error("RP-Print", "cannot print " + job.files.get(i) + ": " + e.getMessage());
			}
		}
		return sent;
	}
}
