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

    /**
     * Builds the bare intent an invoking app would send; callers add extras such as SDK_VERSION
     * and STORY.
     */
    private static Intent sdkIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void badUriGivesResult2() {
        // setup() runs create through resume, so a finish called during startup is already visible
        // here.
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
        // With a supported version, SpringBoard waits for Home instead of finishing.
        assertTrue(!board.isFinishing());

        Intent homeIntent = shadowOf(board).getNextStartedActivity();
        assertNotNull(homeIntent);
        assertEquals(Home.class.getName(), homeIntent.getComponent().getClassName());

        // Home is built from the very intent SpringBoard started, and finishing it is the only
        // step between the two result checks.
        Home home = Robolectric.buildActivity(Home.class, homeIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.finish();

        assertTrue(board.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
    }

    /** SDK 2.0 hands in a story: Home plays it, and when Home finishes the invoking app gets the story's id. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void theInvokingAppGetsTheIdOfTheStoryItHandedIn() throws Exception {
        // The first run is marked done, so Home opens on its pages rather than the first-run
        // steps.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        com.altarel.IMP.realtimes.ThemeTest.startServices();
        Intent intent = sdkIntent("realtimes://play/from_sdk");
        intent.putExtra("SDK_VERSION", "2.0");
        // The story proxy gets the id "story-1", which is checked both on the presented item and
        // in the videoPersistentId result extra.
        intent.putExtra("STORY", com.altarel.IMP.realtimes.ThemeTest.madeGroup().toStoryProxy("story-1"));
        SpringBoard board = Robolectric.buildActivity(SpringBoard.class, intent).setup().get();

        // AppStart.startActivity builds and sets up whichever activity the intent names, the way
        // the system would start it.
        Home home = (Home) AppStart.startActivity(shadowOf(board).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(com.altarel.IMP.activity.gallery.GalleryViewController.isPresentationActive());
        // The item is read while the gallery is still the active dialog, before endPresentation
        // below.
        com.altarel.IMP.medialibrary.MediaEntity story = ((com.altarel.IMP.activity.gallery.GalleryViewController)
                com.altarel.IMP.ui.viewcontroller.ViewController.getActiveDialog()).pageControllerGetPresentationInfo().getInitalItem();
        AppStart.screenshot(home, "story_from_sdk.png");
        com.altarel.IMP.activity.gallery.GalleryViewController.endPresentation();
        home.finish();

        assertTrue(board.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
        assertEquals("story-1", story.getPersistentId());
        // The invoking app receives the story's id under the videoPersistentId extra of the result
        // intent.
        assertEquals("story-1", shadowOf(board).getResultIntent().getStringExtra("videoPersistentId"));
    }
}
