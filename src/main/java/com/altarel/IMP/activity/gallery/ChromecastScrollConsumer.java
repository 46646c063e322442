/*
 * Keeps a connected Chromecast in step with local paging. When a page scroll completes, it sends
 * the new primary page index to the cast page swiper. It does this only when the Chromecast
 * feature flag is on and a device is connected. The other presenter callbacks are left empty.
 */
package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.chromecast.ChromecastManager;
import com.altarel.IMP.chromecast.remote.ChromecastPageSwiper;
import com.altarel.util.FeatureFlags;
import com.altarel.util.Logger;

public class ChromecastScrollConsumer implements MediaPresenterAdapter.OnMediaPresenterChangeListener
{
    /*
     * OnMediaPresenterChangeListener
     */
    
    @Override
    public void onPrimaryPageSet(int newPrimaryPage, int oldPrimaryPage)
    {
    }
    
    @Override
    public void onPageScrolled(int scrollPosition, int pageOffset, MediaPresenterAdapter.ScrollingDirection direction)
    {
    }
    
    @Override
    public void onPageScrollingStarted(int currentPage)
    {
    }
    
    @Override
    public void onPageScrollingCompleted(int newPrimaryPage)
    {
        if (FeatureFlags.chromecastEnabled && ChromecastManager.getInstance().isConnected())
        {
            ChromecastPageSwiper chromecastPageSwiper = ChromecastManager.getInstance().getPageSwiper();
            // A swipe failure is logged and swallowed here, so cast errors do not propagate into
            // the local scroll-completion handling.
            try
            {
                chromecastPageSwiper.swipeTo(newPrimaryPage);
            }
            catch(Exception exc)
            {
                Logger.error("RP-ChromeCast", "Chromecast failed to swipe", exc);
            }
        }
    }
}
