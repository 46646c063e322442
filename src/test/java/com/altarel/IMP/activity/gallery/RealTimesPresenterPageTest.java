package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.ThemeTest;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RealTimesPresenterPageTest {

    @After
    public void closeGallery() throws InterruptedException {
        // the page builds the story's composition on a thread of its own: it ends before the next test starts
        awaitComposition();
        GalleryViewController.endPresentation();
    }

    private static void awaitComposition() throws InterruptedException {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(Theme.class.getName() + "$")) {
                    thread.getKey().join(10000);
                    break;
                }
            }
        }
    }

    /** A story presented from the library opens in the gallery as its story page, with the player and the editing buttons. */
    @Test
    public void aStoryOpensAsItsStoryPage() throws Exception {
        OpenHome.start();
        RealTimesGroup story = ThemeTest.madeGroup();
        List<MediaEntity> entities = Collections.<MediaEntity>singletonList(story);

        ActionManager.getInstance().startPresentation(MediaPresentationInfo.getPresentationInfoForEntities(story, entities), false, null);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertTrue(GalleryViewController.isPresentationActive());
        View gallery = ViewController.getActiveDialog().getContentView();
        assertNotNull(gallery.findViewById(R.id.player_surface));
        assertNotNull(gallery.findViewById(R.id.rt_remix_button));
        assertNotNull(gallery.findViewById(R.id.rt_title_button));
    }

    /**
     * A story that was played before keeps its scenes; opened again, the gallery works on a copy of
     * it, whose scenes still find their photos: no missing-scenes alert.
     */
    @Test
    public void aPlayedStoryOpensWithAllItsScenes() throws Exception {
        OpenHome.start();
        RealTimesGroup story = ThemeTest.madeGroup();
        ThemeTest.generate(story);

        ActionManager.getInstance().startPresentation(MediaPresentationInfo.getPresentationInfoForEntities(story,
                Collections.<MediaEntity>singletonList(story)), false, null);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        awaitComposition();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertFalse(ViewController.getActiveDialog() instanceof AlertPresenter);
        assertNotNull(ViewController.getActiveDialog().getContentView().findViewById(R.id.player_surface));
    }

    /**
     * A story saved to the library as the story actions save it and read back by a group query
     * opens with the scenes it was saved with: its photos come back, and the scene the user left
     * out stays out.
     */
    @Test
    public void aSavedStoryReadBackOpensWithItsScenes() throws Exception {
        OpenHome.start();
        RealTimesGroup story = ThemeTest.madeGroup();
        MediaLibrary.getInstance().addEntities(new ArrayList<MediaItem>(story.getItems()));
        ThemeTest.generate(story);
        String leftOut = story.getOrCreateTheme().getSceneSelectionList().get(1).getSegment().getMediaItemGpid();
        story.getOrCreateTheme().getSceneSelectionList().get(1).setSelected(false);
        story.persistTheme();
        MediaLibrary.getInstance().reconcileChangesForStories(Collections.singletonList(story), null, 8, 64, 4, null);

        RealTimesGroup stored = (RealTimesGroup) MediaLibrary.getInstance().queryAll(new MediaQuery(1)).first();
        ActionManager.getInstance().presentEntity(stored, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        awaitComposition();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertFalse(ViewController.getActiveDialog() instanceof AlertPresenter);
        List<String> urls = new ArrayList<String>();
        for (TrackSection section : ThemeTest.generate(stored).getAllSections()) {
            urls.add(section.getUrl().toString());
        }
        // the title card, the two kept scenes and the closing card
        assertEquals(urls.toString(), 4, urls.size());
        assertFalse(urls.toString().contains(leftOut + ".jpg"));
    }

    /** A story set to a song of the phone keeps it when opened: the page finds the song in the library, so the song stays among the chosen ones. */
    @Test
    public void aStorySetToASongOfThePhoneKeepsIt() throws Exception {
        OpenHome.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song1.m4a");
        file.createNewFile();
        MediaItem song = new MediaItem();
        song.setPersistentId("song1");
        song.setGlobalPersistentId("song1");
        song.setTitle("Our song");
        song.setMediaType(1);
        song.setAssetUrl(URL.fromFile(file));
        song.setDeviceId(DeviceManager.getInstance().getDevice(1).getDeviceId());
        MediaLibrary.getInstance().addEntities(Collections.singletonList(song));
        AppSettings.putStringList("selected_local_tracks_gpids", Arrays.asList("song1"));
        RealTimesGroup story = ThemeTest.madeGroup();
        ThemeTest.generate(story);
        story.getOrCreateTheme().setAudio("song1", Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);

        ActionManager.getInstance().startPresentation(MediaPresentationInfo.getPresentationInfoForEntities(story,
                Collections.<MediaEntity>singletonList(story)), false, null);
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        awaitComposition();

        assertEquals(Arrays.asList("song1"), AppSettings.getStringList("selected_local_tracks_gpids"));
    }

    /**
     * From a phone video's "create story", the story page plays the new story; its title slide
     * takes a typed title, and leaving the page adds the story to the library, under that title and
     * an id of its own that finds it.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    public void aStoryMadeFromAVideoIsSavedWithItsTypedTitle() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.mp4");
        java.nio.file.Files.write(file.toPath(), new byte[256]);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(file.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaItem video = GalleryViewControllerTest.item(file, "holiday", 0x100);
        video.setVideoWidth(640);
        video.setVideoHeight(360);
        video.setPlaybackDuration(60);
        View page = GalleryViewControllerTest.openGallery(video);

        View create = page.findViewById(R.id.create_story_button);
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        for (int i = 0; i < 200; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        awaitComposition();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View story = ViewController.getActiveDialog().getContentView();
        assertFalse(ViewController.getActiveDialog() instanceof AlertPresenter);

        story.findViewById(R.id.rt_title_button).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TitleSlideEditController editor = (TitleSlideEditController) ViewController.getActiveDialog();
        ((android.widget.EditText) editor.getView().findViewById(R.id.title_view)).setText("Beach week");
        com.altarel.IMP.ui.application.AppStart.screenshot(editor.getActivity(), "title_slide_editor.png");
        editor.getView().findViewById(R.id.right_button).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        story.findViewById(R.id.back_button).performClick();
        for (int i = 0; i < 40 && MediaLibrary.getInstance().countEntities(new MediaQuery(1)) == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        List<RealTimesGroup> stories = com.altarel.IMP.medialibrary.MediaQueryResult.toList(MediaLibrary.getInstance().queryAll(new MediaQuery(1)));
        assertEquals(1, stories.size());
        assertEquals("Beach week", stories.get(0).getTitle());
        // the story is known by an id of its own, on the phone: a lookup by that id (a story notification's) finds it
        assertNotNull(stories.get(0).getPersistentId());
        assertEquals(DeviceManager.getInstance().getDevice(1).getDeviceId(), stories.get(0).getDeviceId());
        GalleryViewController.endPresentation();
        com.altarel.IMP.ui.application.Home home = (com.altarel.IMP.ui.application.Home) com.altarel.IMP.ui.application.AppStart.startActivity(
                new android.content.Intent(RuntimeEnvironment.getApplication(), com.altarel.IMP.ui.application.Home.class)
                        .putExtra("videoPersistentId", stories.get(0).getPersistentId()));
        for (int i = 0; i < 100 && !GalleryViewController.isPresentationActive(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        MediaPresentationInfo info = ((GalleryViewController) ViewController.getActiveDialog()).pageControllerGetPresentationInfo();
        assertEquals("Beach week", ((RealTimesGroup) info.getInitalItem()).getTitle());
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "made_story_by_id.png");
    }
}
