package com.altarel.IMP.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpringBoardTest {

    private static Intent sdkIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void badUriGivesResult2() {
        SpringBoard board = Robolectric.buildActivity(SpringBoard.class, sdkIntent("realtimes://play/elsewhere")).setup().get();
        assertTrue(board.isFinishing());
        assertEquals(2, shadowOf(board).getResultCode());
    }

    @Test
    public void unsupportedVersionGivesResult3() {
        // An invocation without SDK_VERSION comes from an SDK that predates the handshake.
        SpringBoard board = Robolectric.buildActivity(SpringBoard.class, sdkIntent("realtimes://play/from_sdk")).setup().get();
        assertTrue(board.isFinishing());
        assertEquals(3, shadowOf(board).getResultCode());
    }

    @Test
    public void forwardsTheCodeHomeSends() {
        Intent intent = sdkIntent("realtimes://play/from_sdk");
        intent.putExtra("SDK_VERSION", "2.0");
        SpringBoard board = Robolectric.buildActivity(SpringBoard.class, intent).setup().get();
        assertTrue(!board.isFinishing());

        Intent homeIntent = shadowOf(board).getNextStartedActivity();
        assertNotNull(homeIntent);
        assertEquals(Home.class.getName(), homeIntent.getComponent().getClassName());

        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.finish();

        assertTrue(board.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
    }
}
