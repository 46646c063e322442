package com.altarel.IMP.chromecast.remote;

import com.altarel.IMP.chromecast.ChromecastManager;

/**
 * Moves the receiver's gallery to the page the phone shows.
 */
public class ChromecastPageSwiper {
    private final ChromecastManager manager;

    public ChromecastPageSwiper(ChromecastManager manager) {
        this.manager = manager;
    }

    public void swipeTo(int page) throws Exception {
        manager.showPlaylistPage(page);
    }
}
