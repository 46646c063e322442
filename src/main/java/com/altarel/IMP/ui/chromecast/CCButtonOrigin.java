/*
 * Enumerates origins; isGallery and isGalleryItem each return true for the three GALLERY_
 * constants and false for MEDIA_BROWSER.
 */
package com.altarel.IMP.ui.chromecast;

public enum CCButtonOrigin {
	GALLERY_VIDEO,
	GALLERY_PHOTO,
	MEDIA_BROWSER,
	GALLERY_REALTIMES,
	;
	public boolean isGallery() {
		return this == GALLERY_PHOTO || this == GALLERY_VIDEO || this == GALLERY_REALTIMES;
	}
	
	public boolean isGalleryItem() {
		return this == GALLERY_PHOTO || this == GALLERY_VIDEO || this == GALLERY_REALTIMES;
	}
}
