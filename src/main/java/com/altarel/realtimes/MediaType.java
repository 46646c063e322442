package com.altarel.realtimes;

/**
 * Defines the type of media.
 */
public enum MediaType {
    /**
     * Stored by name through MediaTypeProxy, where any unknown name reads back as PHOTO.
     */
    PHOTO, // Photo
    VIDEO, // Video
}
