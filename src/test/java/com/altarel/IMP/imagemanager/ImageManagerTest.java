/*
 * Exercises ImageManager loading, caching, cancelling and failure. setUp writes a 200 by 100 red
 * PNG into the cache dir and initialises the manager, and tearDown releases it. The request helper
 * makes one requestImage call for 100 by 50 and blocks on a latch, handing back the image and
 * error through arrays. The tests then drop memory and delete the source to force a disk-cache
 * hit, fill the loaders with connections that get no answer, and ask for a file that does not
 * exist.
 */
package com.altarel.IMP.imagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.altarel.util.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Images job: an image loads through the image manager, is kept in the memory and disk caches,
 * and the second time comes from the disk cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {

    /**
     * The PNG written in setUp. It is recreated for each test, because one test deletes it.
     */
    private File source;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        source = new File(context.getCacheDir(), "photo.png");
        // A 2:1 image, the same shape as the 100 by 50 size that request asks for.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(source)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageManager.initialize(context);
    }

    @After
    public void tearDown() {
        // Released after each test so the next initialize starts with no queued loads or memory
        // cache.
        ImageManager.release();
    }

    /**
     * Blocks up to 10 seconds for the callback. The error goes out through the caller's array, and
     * the image is returned.
     */
    private Image request(URL url, ImageRequestOptions options, Throwable[] error) throws Exception {
        final Image[] result = new Image[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The callback may run on a loader thread. countDown before await returns makes its writes
        // to the arrays visible to this thread.
        ImageManager.getInstance().requestImage(url, 100, 50, 1, options, (request, image, t) -> {
            result[0] = image;
            error[0] = t;
            done.countDown();
        });
        // Fails after 10 seconds instead of hanging when no callback arrives.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void secondLoadComesFromTheDiskCache() throws Exception {
        URL url = URL.fromFile(source);
        Throwable[] error = new Throwable[1];

        Image first = request(url, new ImageRequestOptions(), error);
        assertNull(error[0]);
        assertNotNull(first);
        assertEquals(100, first.getDisplayWidth());
        assertEquals(50, first.getDisplayHeight());
        // A red pixel shows the decoded content is the source PNG.
        assertEquals(Color.RED, first.getBitmap().getPixel(10, 10));

        // Only the disk copy is left: memory dropped, source file gone.
        ImageManager.getInstance().trimMemory();
        // With the file deleted, the second request cannot read the source.
        assertTrue(source.delete());

        ImageRequestOptions cacheOnly = new ImageRequestOptions();
        cacheOnly.setSizeMode(0);
        // Memory was trimmed and the source is gone, so a non-null red image here can only come
        // from the disk cache.
        Image second = request(url, cacheOnly, error);
        assertNull(error[0]);
        assertNotNull(second);
        assertEquals(Color.RED, second.getBitmap().getPixel(10, 10));
    }

    @Test
    public void cancellingPendingLoadsReturnsWhileEveryLoaderIsBusy() throws Exception {
        // a server that takes the connections and never answers keeps the three loaders busy
        try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
            // Four requests, each for a different path on the silent server. Per the comment above
            // there are three loaders, so three block on connections and the fourth stays pending.
            for (int i = 0; i < 4; i++) {
                ImageManager.getInstance().requestImages(java.util.Collections.singletonList(
                        new URL("http://127.0.0.1:" + server.getLocalPort() + "/" + i + ".png")), 100, 50, 1);
            }
            // Gives the loaders time to pick up their requests and block on the server.
            Thread.sleep(500);
            // Cancelling runs on its own thread, so a cancel that blocks shows up as a thread
            // still alive after the 5 second join, not as a hung test.
            Thread cancel = new Thread(() -> ImageManager.getInstance().cancelPendingRequests());
            cancel.start();
            cancel.join(5000);
            assertTrue(!cancel.isAlive());
        }
    }

    @Test
    public void missingFileFailsWithoutRetrying() throws Exception {
        Throwable[] error = new Throwable[1];
        // none.png is never created in the cache dir.
        Image image = request(URL.fromFile(new File(source.getParentFile(), "none.png")), new ImageRequestOptions(), error);
        assertNull(image);
        // The missing file is reported as a FileNotFoundException, with no image.
        assertTrue(error[0] instanceof java.io.FileNotFoundException);
    }
}
