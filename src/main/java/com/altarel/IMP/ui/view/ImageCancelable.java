package com.altarel.IMP.ui.view;

/**
 * A view that loads images asynchronously and can drop its pending image requests, for example
 * when it scrolls out of sight or is recycled.
 */
public interface ImageCancelable {
    void cancelImageLoading();
}
