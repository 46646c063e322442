package com.altarel.IMP.imagemanager;

import com.altarel.util.URL;

/**
 * Where and how an image is fetched, as its device describes it: the URL to read, the id of the
 * bitmap found there (so cached copies of an older version can be told apart) and whether the URL
 * is read directly (true) or through the device.
 */
public class ImageRequest2
{
    private final URL url;
    private final int bitmapId;
    private final boolean direct;

    public ImageRequest2(URL url, int bitmapId, boolean direct)
    {
        this.url = url;
        this.bitmapId = bitmapId;
        this.direct = direct;
    }

    public URL getUrl()
    {
        return url;
    }

    public int getBitmapId()
    {
        return bitmapId;
    }

    public boolean isDirect()
    {
        return direct;
    }

    @Override
    public String toString()
    {
        return "ImageSource(" + url + ", id " + bitmapId + ")";
    }
}
