package com.altarel.IMP.ui.action.share.publicshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 4: the shared file goes to the Instagram app with ACTION_SEND, typed by its content. */
@RunWith(RobolectricTestRunner.class)
public class InstagramSharerTest {

    @Test
    public void videoFileGoesToInstagramWithSend() {
        MediaItem clip = new MediaItem();
        clip.setMediaType(0x10000);
        File file = new File(App.getInstance().getFilesDir(), "story.mp4");
        // A one-slot array lets the lambda record the info it receives, since a lambda may only
        // capture effectively final locals.
        final String[] reported = new String[1];
        InstagramSharer sharer = new InstagramSharer(clip, "share.target.instagram",
                InstagramSharer.InstagramSharedContentType.RTGROUP,
                (manager, action, info, shared, failed, failedShared, errors) -> reported[0] = info);
        sharer.setFile(file);
        sharer.share();

        // Robolectric records started activities instead of launching them, so the next one queued
        // on the application is the share intent.
        Intent sent = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.instagram.android", sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // assertSame requires the very string passed to the constructor to come back, not an equal
        // copy.
        assertSame("share.target.instagram", reported[0]);
    }
}
