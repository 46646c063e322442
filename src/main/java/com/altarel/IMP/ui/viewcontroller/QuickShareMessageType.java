package com.altarel.IMP.ui.viewcontroller;

/**
 * Various upload view messages when different scenarios
 *
 */
enum QuickShareMessageType {
    /**
     * The current object is a photo
     */
    PHOTO_MESSAGING,

    /**
     * The current object is a dynamic group
     */
    DYNAMIC_GROUP_MESSAGING,

    /**
     * The current object is a camera video and quick share is enabled
     */
    QUICKSHARE_ON,

    /**
     * The current object is a camera video and quick share is disabled
     */
    QUICKSHARE_OFF,

    /**
     * The default behavior for all other cases
     */
    DEFAULT_MESSAGING
}
