package com.altarel.IMP.imagemanager;

import java.io.IOException;

/**
 * The image data was read but could not be decoded into a bitmap. Not worth retrying.
 */
public class ImageLoadingException extends IOException
{
    public ImageLoadingException(String message)
    {
        super(message);
    }
}
