/*
 * Opens media the way another app hands it over, with a VIEW intent, and checks that the gallery
 * presents the matching item. Local cases write a file to external storage and mark the first run
 * done. They then either launch Home with the intent, or resolve the intent through the package
 * manager to the launcher activity, which starts Home. Cloud cases start
 * cloudstandin.CloudStandIn, create accounts and media on it, share through
 * MediaActionViewControllerTest.call, sign in the receiving account, and open the share link. They
 * check the player URL, the share bar's text, and that comments and likes reach the server. Every
 * wait is a bounded poll of the main looper, and the cloud cases stop the server and sign out in
 * finally blocks.
 */
package com.altarel.IMP.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.MediaPresentationInfo;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.scanner.MediaScannerTest;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.URL;
import com.altarel.RealPlayerCloud.R;
import com.altarel.IMP.ui.application.AppStart;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.MinimumPermissionsValidationActivity;
import com.altarel.IMP.ui.viewcontroller.ViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerUriResolverViewControllerTest {

    @Test
    public void anOpenedVideoUriResolvesToItsItemInTheGallery() throws Exception {
        // The file is 256 zero bytes; only its path is compared, never its contents.
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        File file = new File(movies, "holiday.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[256]);
        out.close();
        // Storage is mounted and first run marked done before Home starts, so Home goes straight
        // to handling the intent.
        mountStorageAfterTheFirstRun();

        // the system's media store lists the video: the app's scan finds it
        MediaScannerTest.SystemMediaStore.folder = Environment.getExternalStorageDirectory();
        Robolectric.setupContentProvider(MediaScannerTest.SystemMediaStore.class, MediaStore.AUTHORITY);

        // another app opens the video with this one
        Robolectric.buildActivity(Home.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        // Up to 60 rounds of 50 ms sleep plus 50 ms of looper time, waiting for the gallery
        // presentation to start.
        for (int i = 0; i < 60 && !GalleryViewController.isPresentationActive(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(GalleryViewController.isPresentationActive());
        MediaPresentationInfo info = ((GalleryViewController) ViewController.getActiveDialog()).pageControllerGetPresentationInfo();
        // The presented item's asset path must equal the written file's canonical path, which ties
        // the intent's URI to the library item.
        assertEquals(file.getCanonicalPath(), ((MediaItem) info.getInitalItem()).getAssetUrl().getPath());
        GalleryViewController.endPresentation();
    }

    /**
     * Another app's VIEW of a video or a photo reaches the app's launcher activity, which hands it
     * to Home: the photo opens on the gallery's photo page.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp")
    public void aPhotoFromAnotherAppOpensOnThePhotoPage() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        File file = new File(pictures, "beach.jpg");
        FileOutputStream out = new FileOutputStream(file);
        // A 400x300 JPEG of one colour, written under Pictures so the photo path is taken.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(0, 150, 200));
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        mountStorageAfterTheFirstRun();

        // A video content URI typed video/mp4 must resolve to
        // MinimumPermissionsValidationActivity, so the manifest routes VIEW intents to that
        // activity.
        Intent video = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/video/media/7"), "video/mp4");
        assertEquals(MinimumPermissionsValidationActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(video, 0).activityInfo.name);
        MediaPresentationInfo info = openFromAnotherApp(Uri.fromFile(file), "image/jpeg");
        MediaItem opened = (MediaItem) info.getInitalItem();
        assertTrue(opened.isPhoto());
        // The page's image view must be a PhotoView, which shows the photo page was chosen rather
        // than a video player.
        assertTrue(ViewController.getActiveDialog().getContentView().findViewById(R.id.image) instanceof com.altarel.IMP.ui.view.PhotoView);
        // Both sides are canonicalised, because the opened item's path may be reached through a
        // different but equivalent path.
        assertEquals(file.getCanonicalPath(), new File(opened.getAssetUrl().getPath()).getCanonicalPath());
        AppStart.screenshot(ViewController.getActiveDialog().getActivity(), "photo_from_another_app.png");
        GalleryViewController.endPresentation();
    }

    /** A mail app hands over the share link of Bob's video: it plays for a viewer not signed in. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp")
    public void aShareLinkFromAMailAppPlaysItsVideoForAViewerNotSignedIn() throws Exception {
        mountStorageAfterTheFirstRun();
        cloudstandin.CloudStandIn.start();
        try {
            String id = addBobsHarbourVideo();
            // The share link is sent with a null MIME type, so only the URI decides which activity
            // handles it.
            MediaItem shared = (MediaItem) openFromAnotherApp(Uri.parse(cloudstandin.CloudStandIn.shareLink(id)), null).getInitalItem();
            assertEquals("Harbour", shared.getTitle());
            // play: the page's player gets the item's address, asked for with the link's key
            android.view.View gallery = ViewController.getActiveDialog().getContentView();
            // Starting the presentation makes the page hand a URL to its system video view.
            gallery.findViewById(R.id.start_presentation_button).performClick();
            android.widget.VideoView player = (android.widget.VideoView) gallery.findViewById(R.id.system_video_view);
            // Polls up to 200 rounds of 20 ms sleep plus 50 ms of looper time, until the player
            // has been given a URI.
            for (int i = 0; i < 200 && shadowOf(player).getVideoURIString() == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            String url = shadowOf(player).getVideoURIString();
            // The address must contain the download path for this id's .mp4 followed by a query
            // string; String.valueOf lets the message show "null" if no URI came.
            assertTrue(String.valueOf(url), url != null && url.contains("/files/download/" + id + ".mp4?"));
            AppStart.screenshot(ViewController.getActiveDialog().getActivity(), "share_link_not_signed_in.png");
        } finally {
            GalleryViewController.endPresentation();
            cloudstandin.CloudStandIn.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp")
    /** Bob shares his video with Ann and comments; Ann, signed in on the Shared page, opens its link: the item comes with its share event, the footer shows comments and likes. */
    public void aShareLinkOpenedSignedInShowsTheSharesCommentsAndLikes() throws Exception {
        mountStorageAfterTheFirstRun();
        cloudstandin.CloudStandIn.start();
        try {
            String id = addBobsHarbourVideo();
            // The receiving account, created on the "free" plan with the same password as the
            // sharer.
            cloudstandin.CloudStandIn.createAccount("ann@example.com", "secret", "free");
            String bob = bobSharesWithAnn(id);
            // The comment is posted with the sharer's token, so it exists before the receiving
            // account opens the link.
            com.altarel.IMP.ui.viewcontroller.MediaActionViewControllerTest.call("POST", "/media_info/" + id + "/comments", "RPCToken " + bob, new org.json.JSONObject().put("text", "Good boy"));
            // Signs in the receiving account and shows the Shared page before the link is opened.
            com.altarel.IMP.device.cloud.CloudSignIn.openHomeSignedIn("ann@example.com").showPage(Home.PAGE_SHARED);
            // the link, as Home takes a VIEW: the gallery shows the item with the share's comments and likes
            openLinkInTheGallery(id);
            MediaItem shared = (MediaItem) ((GalleryViewController) ViewController.getActiveDialog()).pageControllerGetPresentationInfo().getInitalItem();
            // An item opened through the share link carries its share event, which the social
            // footer needs.
            assertNotNull(shared.getShareEvent());
            assertTrue(ViewController.getActiveDialog().getContentView().findViewById(R.id.social_comments_button).isShown());
            // the bar names Bob as the one who shared it with Ann
            String bar = ((android.widget.TextView) ViewController.getActiveDialog().getContentView().findViewById(R.id.top_social_view_name)).getText().toString();
            // The bar's text must begin with the sharer's e-mail followed by "shared this video".
            assertTrue(bar, bar.startsWith("bob@example.com shared this video"));
            AppStart.screenshot(ViewController.getActiveDialog().getActivity(), "share_link_signed_in.png");
        } finally {
            GalleryViewController.endPresentation();
            com.altarel.IMP.device.cloud.CloudSignIn.signOut();
            cloudstandin.CloudStandIn.stop();
        }
    }

    /** Bob shares his video with Ann while her Home runs: the delta sync stores it with its sharer, whom the gallery bar names. */
    @Test
    public void aShareReceivedWhileSignedInNamesItsSharer() throws Exception {
        mountStorageAfterTheFirstRun();
        cloudstandin.CloudStandIn.start();
        try {
            String id = addBobsHarbourVideo();
            cloudstandin.CloudStandIn.createAccount("ann@example.com", "secret", "free");
            com.altarel.IMP.device.cloud.CloudSignIn.openHomeSignedIn("ann@example.com").showPage(Home.PAGE_SHARED);
            // Waits up to 200 rounds for the First_Cloud_Reconcile_Completed setting. The share is
            // made only after the first reconcile, so it can reach the app only through a later
            // sync.
            for (int i = 0; i < 200 && !com.altarel.IMP.configuration.AppSettings.getBoolean("First_Cloud_Reconcile_Completed", false); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            // The share is made only now, after signing in, for the reason given at the wait
            // above.
            bobSharesWithAnn(id);
            openLinkInTheGallery(id);
            android.view.View gallery = ViewController.getActiveDialog().getContentView();
            String bar = ((android.widget.TextView) gallery.findViewById(R.id.top_social_view_name)).getText().toString();
            assertTrue(bar, bar.startsWith("bob@example.com shared this video"));
            assertTrue(gallery.findViewById(R.id.social_comments_button).isShown());
        } finally {
            GalleryViewController.endPresentation();
            com.altarel.IMP.device.cloud.CloudSignIn.signOut();
            cloudstandin.CloudStandIn.stop();
        }
    }

    /**
     * Ann, with no name, comments on Bob's shared video: the prompt asks her name, its fields saying what to type;
     * the comment and a like reach the stand-in, and she signs in again with the same e-mail and password.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp")
    public void theNamePromptGivesTheNameAndKeepsTheSignIn() throws Exception {
        mountStorageAfterTheFirstRun();
        cloudstandin.CloudStandIn.start();
        try {
            String id = addBobsHarbourVideo();
            cloudstandin.CloudStandIn.createAccount("ann@example.com", "secret", "free");
            bobSharesWithAnn(id);
            Home home = com.altarel.IMP.device.cloud.CloudSignIn.openHomeSignedIn("ann@example.com");
            home.showPage(Home.PAGE_SHARED);
            openLinkInTheGallery(id);
            ViewController.getActiveDialog().getContentView().findViewById(R.id.social_comments_button).performClick();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            ViewController prompt = ViewController.getActiveDialog();
            // Commenting as an account without a name brings up a CredentialsDialog instead of the
            // comments view.
            assertTrue(prompt instanceof com.altarel.IMP.ui.viewcontroller.CredentialsDialog);
            AppStart.screenshot(prompt.getActivity(), "name_prompt.png");
            android.view.ViewGroup form = (android.view.ViewGroup) prompt.getContentView();
            // The form is read by child position: child 1 is the label, which must be the
            // display-name label; child 2 is the name field; the last child is the button that
            // confirms.
            assertEquals(home.getString(R.string.credentials_display_name_label), ((android.widget.TextView) form.getChildAt(1)).getText().toString());
            ((android.widget.EditText) form.getChildAt(2)).setText("Ann Lee");
            form.getChildAt(form.getChildCount() - 1).performClick();
            // Waits up to 100 rounds for the comments view to become active after the name is
            // confirmed.
            for (int i = 0; i < 100 && !(ViewController.getActiveDialog() instanceof com.altarel.IMP.ui.viewcontroller.social.CommentsViewController); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            ViewController comments = ViewController.getActiveDialog();
            ((android.widget.EditText) comments.getContentView().findViewById(R.id.comment_entry)).setText("Lovely");
            comments.getContentView().findViewById(R.id.post_button).performClick();
            // Polls the server up to 200 rounds until the media's comment_count is no longer 0.
            for (int i = 0; i < 200 && cloudstandin.CloudStandIn.media(id).optInt("comment_count") == 0; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            assertEquals(1, cloudstandin.CloudStandIn.media(id).optInt("comment_count"));
            // Dismissing the comments view returns to the gallery page, where the like button is
            // clicked next.
            comments.dismiss();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // the like asks again (the account is never marked verified); its fields as they are, OK
            ViewController.getActiveDialog().getContentView().findViewById(R.id.social_like_button).performClick();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            form = (android.view.ViewGroup) ViewController.getActiveDialog().getContentView();
            form.getChildAt(form.getChildCount() - 1).performClick();
            // Polls the server up to 200 rounds until the media's like_count is no longer 0.
            for (int i = 0; i < 200 && cloudstandin.CloudStandIn.media(id).optInt("like_count") == 0; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            assertEquals(1, cloudstandin.CloudStandIn.media(id).optInt("like_count"));
            // The name typed in the prompt must be stored as the account's first_name on the
            // server.
            assertEquals("Ann Lee", cloudstandin.CloudStandIn.account("ann@example.com").getString("first_name"));
            GalleryViewController.endPresentation();
            com.altarel.IMP.device.cloud.CloudSignIn.signOut();
            // After signing out, signIn with the original e-mail and password must return null, so
            // saving the name left the password unchanged.
            org.junit.Assert.assertNull(com.altarel.IMP.device.cloud.CloudSignIn.signIn("ann@example.com", "secret"));
        } finally {
            // Runs again after the body's own endPresentation and signOut, so an assertion failure
            // midway still leaves no presentation or session behind.
            GalleryViewController.endPresentation();
            com.altarel.IMP.device.cloud.CloudSignIn.signOut();
            cloudstandin.CloudStandIn.stop();
        }
    }

    /** The phone's storage mounted, the app's first run behind it. */
    private static void mountStorageAfterTheFirstRun() {
        // commit() writes the preference synchronously, so it is stored before any activity
        // started afterwards reads it.
        PhoneStorage.mountPrimary();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
    }

    /** Bob, on his own client, shares his video with Ann; his token. */
    private static String bobSharesWithAnn(String id) throws Exception {
        // Logs the sharer in with Basic auth over the Base64 of "e-mail:password" and reads
        // user_token from the reply; that token signs the share request that follows.
        String bob = com.altarel.IMP.ui.viewcontroller.MediaActionViewControllerTest.call("POST", "/users/login", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("bob@example.com:secret".getBytes("UTF-8")), new org.json.JSONObject()).getString("user_token");
        // Shares the media with one recipient by posting a recipients array holding the receiving
        // account's e-mail.
        com.altarel.IMP.ui.viewcontroller.MediaActionViewControllerTest.call("POST", "/media_info/" + id + "/share", "RPCToken " + bob,
                new org.json.JSONObject().put("recipients", new org.json.JSONArray().put("ann@example.com")));
        return bob;
    }

    /** Once the item is in the library, its share link as Home takes a VIEW: the gallery presents it. */
    private static void openLinkInTheGallery(String id) throws Exception {
        for (int i = 0; i < 300 && MediaLibrary.getInstance().findEntity("cloud://RPCLOUD/video/" + id) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Starts the gallery presentation on the share link directly, as Home would when it takes
        // a VIEW of that link.
        GalleryViewController.startPresentation(Uri.parse(cloudstandin.CloudStandIn.shareLink(id)), false, null);
        for (int i = 0; i < 100 && !GalleryViewController.isPresentationActive(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // An extra half second of looper time lets the page fill in its bars and buttons before
        // the caller reads them.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Bob's account on the cloud stand-in, with his video "Harbour"; its id. */
    private static String addBobsHarbourVideo() throws Exception {
        cloudstandin.CloudStandIn.createAccount("bob@example.com", "secret", "free");
        // file_size 3 agrees with the three content bytes passed alongside.
        return cloudstandin.CloudStandIn.addMedia("bob@example.com", new org.json.JSONObject().put("title", "Harbour")
                .put("file_name", "harbour.mp4").put("media_type", "video").put("mime_type", "video/mp4").put("file_size", 3), new byte[] { 1, 2, 3 });
    }

    /** A VIEW of the uri that another app sends: the system resolves it to the launcher activity, which starts Home; the gallery's presentation. */
    public static MediaPresentationInfo openFromAnotherApp(Uri uri, String type) throws Exception {
        // Storage permissions are granted first, so the launcher activity's permission check finds
        // them in place.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        // Resolving through the package manager checks the manifest's intent filters; the intent
        // is then made explicit for the resolved class and started with AppStart.startActivity.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("an activity of the app takes the VIEW", handler);
        view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        java.util.Set<String> scanned = new java.util.HashSet<String>();
        Activity launcher = AppStart.startActivity(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher activity must start Home next. That intent is then started itself, because
        // Robolectric records started activities without launching them.
        Intent home = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        AppStart.startActivity(home);
        // Up to 60 rounds, each of 50 ms sleep plus 50 ms of looper time, waiting for the gallery
        // presentation.
        for (int i = 0; i < 60 && !GalleryViewController.isPresentationActive(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // the system's media scanner reports the file it was asked to scan
            if (ShadowMediaScannerConnection.getSavedPaths().contains(uri.getPath()) && !scanned.contains(uri.getPath())) {
                scanned.add(uri.getPath());
                MediaScanner.getInstance().onScanCompleted(uri.getPath(), Uri.parse("content://media/external/file/1"));
            }
        }
        // Half a second more of looper time, so the presentation's page is set up before its info
        // is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(GalleryViewController.isPresentationActive());
        return ((GalleryViewController) ViewController.getActiveDialog()).pageControllerGetPresentationInfo();
    }
}
