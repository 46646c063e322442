package com.altarel.IMP.imagemanager;

/**
 * The request listener under the name the collage renderer uses.
 */
public interface ImageRequestCompletionListener extends ImageRequestListener
{
}
