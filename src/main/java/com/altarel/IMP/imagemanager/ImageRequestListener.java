package com.altarel.IMP.imagemanager;

/**
 * Told once when an image request ends: with the image, with the error, or (canceled) with
 * neither. Called on the loading thread.
 */
public interface ImageRequestListener
{
    void imageRequestDidComplete(ImageRequest request, Image image, Throwable error);
}
