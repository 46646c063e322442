package com.altarel.IMP.curation.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.curation.strategy.CurationStrategy;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Curates photos: judges each one with the strategy and keeps the result on the item (score,
 * sharpness and signature), saving the items to the library when asked.
 */
public class CurationRunner
{
    /**
     * Told after each item.
     */
    public interface Listener
    {
        void curationRunnerDidCurate(CurationRunner runner, MediaItem item, int index, int count);
    }

    private final CurationStrategy strategy;
    private final Listener listener;
    private volatile boolean canceled;
    private boolean completed;
    private int curatedCount;
    private int failedCount;

    public CurationRunner(CurationStrategy strategy, Listener listener)
    {
        this.strategy = strategy;
        this.listener = listener;
    }

    public void cancel()
    {
        canceled = true;
    }

    /**
     * True when the last run went through all its items.
     */
    public boolean isCompleted()
    {
        return completed;
    }

    /**
     * True when the last run went through all its items and curated at least one.
     */
    public boolean wasSuccessful()
    {
        return completed && curatedCount > 0;
    }

    public int getCuratedCount()
    {
        return curatedCount;
    }

    /**
     * Curates the photos among the items that are not curated yet; with persist set, the curated
     * items are saved to the library.
     */
    public void curate(List<MediaItem> items, boolean persist)
    {
        completed = false;
        curatedCount = 0;
        failedCount = 0;
        List<MediaItem> curated = new ArrayList<MediaItem>();
        int index = 0;
        for (MediaItem item : items)
        {
            if (canceled)
            {
                return;
            }
            if (item.isPhoto() && !item.isCurated() && curateItem(item))
            {
                curated.add(item);
            }
            if (listener != null)
            {
                listener.curationRunnerDidCurate(this, item, index, items.size());
            }
            index++;
        }
        curatedCount = curated.size();
        if (persist && !curated.isEmpty() && MediaLibrary.getInstance() != null)
        {
            MediaLibrary.getInstance().saveEntitiesSafely(curated);
        }
        completed = true;
        Logger.debug("RP-Curation", "curated " + curatedCount + " of " + items.size() + ", failed " + failedCount);
    }

    private boolean curateItem(MediaItem item)
    {
        Bitmap bitmap = decode(item.getAssetUrl());
        if (bitmap == null)
        {
            failedCount++;
            return false;
        }
        try
        {
            CurationStrategy.Evaluation evaluation = strategy.evaluate(bitmap);
            item.setCuration(evaluation.score, evaluation.sharpness, evaluation.signature);
            return true;
        }
        finally
        {
            bitmap.recycle();
        }
    }

    /**
     * The item's image, decoded at about four times the analysis size.
     */
    static Bitmap decode(URL url)
    {
        File file = url != null ? url.toFile() : null;
        if (file == null || !file.isFile())
        {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
        {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int target = CurationStrategy.ANALYSIS_SIZE * 4;
        while (bounds.outWidth / (options.inSampleSize * 2) >= target && bounds.outHeight / (options.inSampleSize * 2) >= target)
        {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
