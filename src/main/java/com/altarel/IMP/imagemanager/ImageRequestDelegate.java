package com.altarel.IMP.imagemanager;

/** The listener of an image request, under the name the sharing code uses. */
public interface ImageRequestDelegate extends ImageRequestListener {
}
