package com.altarel.IMP.imagemanager;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.Person;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the image that stands for the people in the library: the face image of the first
 * person found that has one. Listeners added while it is idle start a lookup; each lookup
 * reports to every listener added so far, then forgets them.
 */
public class ImageLoader
{
    public interface ImageLoadListener
    {
        void onImageLoaded(URL url);
    }

    private final Resources resources;
    private final List<ImageLoadListener> listeners = new ArrayList<ImageLoadListener>();
    private boolean loading;

    public ImageLoader(Resources resources)
    {
        this.resources = resources;
    }

    public synchronized boolean isLoading()
    {
        return loading;
    }

    public synchronized void addListener(ImageLoadListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
        if (!loading)
        {
            loading = true;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    finish(findPeopleImage());
                }
            });
        }
    }

    private URL findPeopleImage()
    {
        // Query type 6 selects the people of the library.
        for (Object entity : MediaLibrary.getInstance().queryAll(new MediaQuery(6)))
        {
            if (entity instanceof Person && ((Person) entity).getImageUrl() != null)
            {
                return ((Person) entity).getImageUrl();
            }
        }
        return null;
    }

    private void finish(URL url)
    {
        List<ImageLoadListener> toNotify;
        synchronized (this)
        {
            toNotify = new ArrayList<ImageLoadListener>(listeners);
            listeners.clear();
            loading = false;
        }
        if (url != null)
        {
            for (ImageLoadListener listener : toNotify)
            {
                listener.onImageLoaded(url);
            }
        }
    }
}
