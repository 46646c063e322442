/*
 * Runs actions through MediaActionViewController.performAction with numeric action codes, as a
 * page would, and checks the results in the MediaLibrary, in CloudStandIn's records, in
 * TransferQueue and in the SMS that Robolectric records. Local tests publish a phone device
 * holding one library photo. Cloud tests start CloudStandIn, create accounts, add a photo, sign in
 * and wait in live until the library refresh brings the item. Each action's dialog comes from
 * ViewController.getActiveDialog and is confirmed through its first exact Button, with the main
 * looper run by hand between steps. The cloud tests sign out and stop CloudStandIn in finally
 * blocks, so a failing test leaves neither running.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.PhoneStorage;
import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import cloudstandin.CloudStandIn;
import lib.base.common.transfers.TransferQueue;

/**
 * Actions on a selection, run the way a page runs them: through MediaActionViewController and
 * its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaActionViewControllerTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of exactly this class (a CheckBox is no Button here), depth first. */
    private static <T extends View> T find(View view, Class<T> type) {
        // A parent is tested before its children, and null comes back when the tree holds no view
        // of the class.
        if (view.getClass() == type) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Set by startWithPhoto and handed to the controller as the device list in the two local
     * tests.
     */
    private LocalDevice phone;

    /** Home up, a phone storage device, and one photo of it in the library. */
    private MediaItem startWithPhoto(String id) {
        OpenHome.start();
        // Published before the item is built, because the item takes this device's id.
        phone = PhoneStorage.publishPhone();

        MediaItem item = new MediaItem();
        item.setPersistentId(id);
        item.setTitle(id);
        item.setDeviceId(phone.getDeviceId());
        item.setMediaType(0x10000);
        MediaLibrary.getInstance().addEntities(Collections.singletonList(item));
        return item;
    }

    /** The item as the library's store holds it, read by a fresh library. */
    private static MediaItem stored(String id) {
        // After this call getInstance returns the newly initialized library, so a MediaLibrary
        // reference held from before is no longer the current one.
        MediaLibrary.releaseInstance();
        MediaLibrary.initialize(App.getInstance());
        // getFirst yields null when no stored item has the id, which the delete test waits for.
        return (MediaItem) MediaLibrary.getInstance()
                .queryAll(MediaQuery.forIds(Collections.singletonList(id))).getFirst();
    }

    /** The stored item once the library's write thread has saved what {@code saved} waits for (10 s at most). */
    private static MediaItem stored(String id, java.util.function.Predicate<MediaItem> saved) throws InterruptedException {
        MediaItem item = stored(id);
        // The item is read again every 50 ms; after 10 s the last read is returned even if saved
        // never held, so the caller's assertion reports the failure.
        for (long end = System.currentTimeMillis() + 10000; !saved.test(item) && System.currentTimeMillis() < end; item = stored(id)) {
            Thread.sleep(50);
        }
        return item;
    }

    @Test
    public void renamingASelectedItemStoresItsNewTitleInTheLibrary() throws Exception {
        MediaItem item = startWithPhoto("beach");
        MediaActionViewController controller = new MediaActionViewController(new Selection(item),
                Arrays.<Device>asList(phone));
        // Action 4 is expected to open a ShareOptionsDialog; its first EditText takes the new
        // title and its first exact Button confirms.
        controller.performAction(4);
        idle();

        ViewController dialog = ViewController.getActiveDialog();
        assertTrue(dialog instanceof ShareOptionsDialog);
        find(dialog.getContentView(), EditText.class).setText("sunset");
        find(dialog.getContentView(), Button.class).performClick();
        idle();

        // The predicate waits for the write thread, so the check does not depend on how long the
        // save takes.
        assertEquals("sunset", stored("beach", i -> i != null && "sunset".equals(i.getTitle())).getTitle());
    }

    @Test
    public void deletingASelectedItemTakesItOutOfTheLibrary() throws Exception {
        MediaItem item = startWithPhoto("dog");
        MediaActionViewController controller = new MediaActionViewController(new Selection(item),
                Arrays.<Device>asList(phone));
        // Action 15 on a local item is expected to open a DeleteChoiceDialog, whose first exact
        // Button confirms the deletion.
        controller.performAction(15);
        idle();

        ViewController dialog = ViewController.getActiveDialog();
        assertTrue(dialog instanceof DeleteChoiceDialog);
        find(dialog.getContentView(), Button.class).performClick();
        idle();

        // The predicate i == null waits until the fresh library no longer finds the id.
        assertNull(stored("dog", i -> i == null));
    }

    /** The live library's record of the id once {@code ready} holds for it (15 s at most). */
    private static MediaItem live(String id, java.util.function.Predicate<MediaItem> ready) throws InterruptedException {
        MediaItem item = null;
        // Unlike stored, this polls the running library and runs the main looper each round, so
        // results posted by the cloud refresh are applied before the query; after 15 s the last
        // result comes back even if ready never held.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            MediaQuery query = MediaQuery.forIds(Collections.singletonList(id));
            query.setLimit(2, Integer.MAX_VALUE); // with the people who share it with me
            item = (MediaItem) MediaLibrary.getInstance().queryAll(query).getFirst();
            if (ready.test(item)) {
                break;
            }
        }
        return item;
    }

    /** Adds a photo Cat to ann's cloud media and gives its id. */
    private static String annsCatPhoto() throws Exception {
        return CloudStandIn.addMedia("ann@example.com", new JSONObject().put("type", "photo")
                .put("media_type", "photo").put("title", "Cat").put("file_name", "Cat.jpg").put("file_size", 2048));
    }

    @Test
    public void deletingAnOwnCloudPhotoDeletesItOnTheCloudAndInTheLibrary() throws Exception {
        CloudStandIn.start();
        try {
            CloudStandIn.createAccount("ann@example.com", "secret", "free");
            String id = annsCatPhoto();
            CloudSignIn.openHomeSignedIn("ann@example.com");
            // The cloud refresh after sign-in brings the photo into the library; until then the
            // query gives null.
            MediaItem item = live(id, i -> i != null);

            // the page hands over the devices its items are on: the cloud device (id RPCLOUD, named otherwise)
            new MediaActionViewController(new Selection(item), Arrays.asList(DeviceManager.getInstance().getDevice(8)))
                    .performAction(15);
            idle();
            find(ViewController.getActiveDialog().getContentView(), Button.class).performClick();

            assertNull(live(id, i -> i == null));
            assertEquals("deleted", CloudStandIn.media(id).optString("status"));
        } finally {
            CloudSignIn.signOut();
            CloudStandIn.stop();
        }
    }

    /** A request to the stand-in as another client of the service sends it; its answer. */
    public static JSONObject call(String method, String path, String auth, JSONObject body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(CloudStandIn.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", auth);
        // The body is always written, so an empty JSONObject is sent as {}.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The whole response is read as UTF-8 and parsed as one JSON object; for an error status
        // HttpURLConnection's getInputStream throws IOException, which fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void removingAPhotoSharedWithMeDropsTheShareAndTheItem() throws Exception {
        CloudStandIn.start();
        try {
            CloudStandIn.createAccount("ann@example.com", "secret", "free");
            CloudStandIn.createAccount("bob@example.com", "secret", "free");
            String id = annsCatPhoto();
            // Ann shares her photo with Bob from her own client
            String token = call("POST", "/users/login", "Basic " + java.util.Base64.getEncoder()
                    .encodeToString("ann@example.com:secret".getBytes("UTF-8")), new JSONObject()).getString("user_token");
            // The login answer's user_token, obtained with Basic credentials of email and
            // password, authorizes the share as "RPCToken" followed by the token; the body names
            // Bob's address as the one recipient.
            call("POST", "/media_info/" + id + "/share", "RPCToken " + token,
                    new JSONObject().put("recipients", new JSONArray().put("bob@example.com")));
            // Bob signs in only after the share exists, so the library refresh that live waits for
            // can already include Ann's photo.
            CloudSignIn.openHomeSignedIn("bob@example.com");
            MediaItem item = live(id, i -> i != null);
            assertEquals(0, new Selection(item).countCancellable()); // no download of someone else's photo

            MediaActionViewController controller = new MediaActionViewController(new Selection(item),
                    Arrays.asList(DeviceManager.getInstance().getDevice(8)));
            // Collects the action codes passed to the presentation-complete callback; the two
            // other callbacks are left empty.
            final java.util.List<Integer> finished = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
            controller.setListener(new MediaActionViewController.ActionListener() {
                public void mediaActionViewControllerWillPerformAction(MediaActionViewController c, int action) {
                }
                public void mediaActionViewControllerActionDidComplete(MediaActionViewController c, int action, Object data) {
                }
                public void mediaActionViewControllerPresentationDidComplete(MediaActionViewController c, int action, boolean cancelled) {
                    finished.add(action);
                }
            });
            // Action 16 on an item shared with Bob is expected to open a dialog whose first exact
            // Button confirms the removal.
            controller.performAction(16);
            idle();
            find(ViewController.getActiveDialog().getContentView(), Button.class).performClick();

            assertNull(live(id, i -> i == null));
            assertTrue(CloudStandIn.shareRecipients(id).isEmpty());
            assertNotEquals("deleted", CloudStandIn.media(id).optString("status")); // Ann keeps her photo
            // Polls up to 100 times at 50 ms, about 5 s, for the presentation-complete callback,
            // running the main looper each round.
            for (int i = 0; i < 100 && finished.isEmpty(); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(Arrays.asList(15), finished); // the remove-from-share result ends the action
        } finally {
            CloudSignIn.signOut();
            CloudStandIn.stop();
        }
    }

    @Test
    public void removingTheDownloadsOfAGroupStopsThem() throws Exception {
        CloudStandIn.start();
        try {
            CloudStandIn.createAccount("ann@example.com", "secret", "free");
            String id = annsCatPhoto();
            CloudSignIn.openHomeSignedIn("ann@example.com");
            // The phone is the download's target device.
            LocalDevice phone = PhoneStorage.publishPhone();
            MediaItem item = live(id, i -> i != null);
            // The Album is given nothing but its title, the same string the queued transfer is
            // tagged with below, so action 23 on it has that title to match.
            Album trip = new Album();
            trip.setTitle("Trip");
            TransferQueue.getInstance().pauseAll(); // the download waits in the queue
            // queued under the group's title, as the group's download does
            ActionManager.getInstance().transferSelectionToTag(new Selection(item), phone, "Trip", null);
            Transfer download =
                    TransferQueue.getInstance().getTransfers(item).get(0);

            // No looper run follows, so performAction must cancel the transfer and take it off the
            // queue within this call for the assertions below to pass.
            new MediaActionViewController(new Selection(trip), Arrays.<Device>asList(phone)).performAction(23);

            assertEquals(5, download.getState()); // cancelled
            assertTrue(TransferQueue.getInstance().getTransfers(item).isEmpty());
        } finally {
            // Cancels whatever is left in the queue, pass or fail.
            TransferQueue.getInstance().cancelAll();
            CloudSignIn.signOut();
            CloudStandIn.stop();
        }
    }

    /** Signed in with a cloud photo "Cat": its share button tapped (purchase and share). */
    private static Home shareACloudPhoto() throws Exception {
        // A free plan, as in the other cloud tests; the photo is added before sign-in so the
        // library refresh after sign-in can bring it.
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        String id = annsCatPhoto();
        Home home = CloudSignIn.openHomeSignedIn("ann@example.com");
        MediaItem item = live(id, i -> i != null);
        // Action 1 on the cloud item starts the share flow; the main looper is not run here, so
        // each caller decides how the steps advance.
        new MediaActionViewController(new Selection(item), Arrays.asList(DeviceManager.getInstance().getDevice(8)))
                .performAction(1);
        return home;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theShareButtonOnACloudPhotoDownloadsItThenOpensTheShareStep() throws Exception {
        CloudStandIn.start();
        try {
            Home home = shareACloudPhoto();
            ViewController step = null;
            // one main-looper task at a time: the download is quick, and the step is looked at as it shows
            for (int i = 0; i < 2000 && !((step = ViewController.getActiveDialog()) instanceof MediaItemDownloadViewController); i++) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(5);
                } else {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
            }
            assertTrue(String.valueOf(step), step instanceof MediaItemDownloadViewController);
            // Stops once the content view has a width, the step has been replaced or the queue is
            // empty, at most 100 tasks.
            for (int i = 0; i < 100 && (step.getContentView() == null || step.getContentView().getWidth() == 0)
                    && ViewController.getActiveDialog() == step && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask(); // until the step is laid out
            }
            com.altarel.IMP.ui.application.AppStart.screenshot(home, "share_download_step.png");
            // Idles in 50 ms rounds, up to 15 s, until the download step gives way to the
            // EntityDetails share step.
            for (int i = 0; i < 300 && (step = ViewController.getActiveDialog()) instanceof MediaItemDownloadViewController; i++) {
                Thread.sleep(50);
                idle();
            }
            assertTrue(String.valueOf(step), step instanceof com.altarel.IMP.ui.viewcontroller.details.EntityDetails);
            com.altarel.IMP.ui.application.AppStart.screenshot(home, "share_step.png");
            assertTrue(step.getContentView().findViewById(com.altarel.RealPlayerCloud.R.id.receiver_entry).isShown());
        } finally {
            CloudSignIn.signOut();
            CloudStandIn.stop();
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void typingAnEmailContactsNameInTheShareStepOffersThatContact() throws Exception {
        // Installs the test contacts provider under the ContactsContract authority, so the share
        // step's contact lookups read these rows.
        unnamed.SearchHostTest.Contacts contacts = org.robolectric.Robolectric.setupContentProvider(
                unnamed.SearchHostTest.Contacts.class, android.provider.ContactsContract.AUTHORITY);
        // Each row gives a name, its address or number, and the path under
        // ContactsContract.Data.CONTENT_URI it is inserted at; contact ids run from 1 to 4.
        String[][] book = { { "Carol Clark", "carol@example.com", "emails" }, { "Bob Baker", "bob@example.com", "emails" },
                { "Carl Cooper", "+15550100", "phones" }, { "Dan Dale", "+15550101", "phones" } };
        for (int i = 0; i < book.length; i++) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("contact_id", i + 1);
            row.put("display_name", book[i][0]);
            row.put("data1", book[i][1]);
            row.put("display_name_source", 40);
            contacts.insert(android.net.Uri.withAppendedPath(android.provider.ContactsContract.Data.CONTENT_URI, book[i][2]), row);
        }
        CloudStandIn.start();
        try {
            Home home = shareACloudPhoto();
            View field = null;
            // Up to 100 rounds of 20 ms for the EntityDetails step and its receiver_entry field.
            for (int i = 0; i < 100 && field == null; i++) {
                Thread.sleep(20);
                idle();
                ViewController step = ViewController.getActiveDialog();
                field = step instanceof com.altarel.IMP.ui.viewcontroller.details.EntityDetails && step.getContentView() != null
                        ? step.getContentView().findViewById(com.altarel.RealPlayerCloud.R.id.receiver_entry) : null;
            }
            assertTrue(String.valueOf(ViewController.getActiveDialog()), field != null);
            // The field gets focus before "Car" is typed; Carol and Carl match that prefix, Bob
            // and Dan do not.
            field.requestFocus();
            ((EditText) field).append("Car");
            android.widget.ListAdapter suggestions = ((android.widget.AutoCompleteTextView) field).getAdapter();
            java.util.List<String> offered = new java.util.ArrayList<String>();
            // The list is rebuilt from the adapter each round until it holds at least two
            // suggestions, about 2 s at most.
            for (int i = 0; i < 100 && offered.size() < 2; i++) {
                Thread.sleep(20);
                idle();
                offered.clear();
                for (int j = 0; j < suggestions.getCount(); j++) {
                    offered.add(((android.ex.chips.RecipientEntry) suggestions.getItem(j)).getDestination());
                }
            }
            assertTrue(offered.toString(), offered.contains("carol@example.com")); // and the phone contact Carl
            assertTrue(offered.toString(), offered.contains("+15550100"));
            // the offered contact is picked, as a tap on the suggestion does
            ((android.widget.AutoCompleteTextView) field).getOnItemClickListener().onItemClick(null, null, offered.indexOf("carol@example.com"), 0);
            // The listener was called directly with Carol's position and a null parent and view;
            // the looper then runs so the pick is applied before the screenshot.
            idle();
            com.altarel.IMP.ui.application.AppStart.screenshot(home, "share_step_suggestion.png");
        } finally {
            CloudSignIn.signOut();
            CloudStandIn.stop();
        }
    }

    /** The phone's SMS service, which Robolectric's SDK 35 lacks: a text of up to 160 characters is one part. */
    @org.robolectric.annotation.Implements(android.telephony.SmsManager.class)
    public static class ShadowSmsService extends org.robolectric.shadows.ShadowSmsManager {
        /**
         * Splits the text into consecutive 160-character pieces: 200 characters give two parts of
         * 160 and 40, and an empty text gives an empty list.
         */
        @org.robolectric.annotation.Implementation
        protected java.util.ArrayList<String> divideMessage(String text) {
            java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
            for (int i = 0; i < text.length(); i += 160) {
                parts.add(text.substring(i, Math.min(text.length(), i + 160)));
            }
            return parts;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowSmsService.class, qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void sendInTheShareStepWithAnEmailAndAPhoneRecipientSharesOnTheCloudAndStartsTheSms() throws Exception {
        // SEND_SMS is granted on the shadow application, so the share step may send the text.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SEND_SMS); // as the person grants it
        // the SMS manager is made once per process: an earlier test may have made it with the plain shadow
        java.lang.reflect.Field shadow = android.telephony.SmsManager.class.getDeclaredField("__robo_data__");
        shadow.setAccessible(true);
        if (!(shadow.get(android.telephony.SmsManager.getDefault()) instanceof ShadowSmsService)) {
            shadow.set(android.telephony.SmsManager.getDefault(), new ShadowSmsService());
        }
        CloudStandIn.start();
        try {
            Home home = shareACloudPhoto();
            ViewController step = null;
            // Up to 300 rounds of 50 ms, about 15 s, for the share step to replace the download
            // step.
            for (int i = 0; i < 300 && !((step = ViewController.getActiveDialog()) instanceof com.altarel.IMP.ui.viewcontroller.details.EntityDetails); i++) {
                Thread.sleep(50);
                idle();
            }
            android.ex.chips.ContactsRecipientEditTextView entry = (android.ex.chips.ContactsRecipientEditTextView)
                    step.getContentView().findViewById(com.altarel.RealPlayerCloud.R.id.receiver_entry);
            // Each address is typed and then done_button pressed, so each becomes its own
            // recipient entry; the count of 2 checks that.
            for (String typed : new String[] { "bob@example.com", "5550123" }) {
                entry.append(typed);
                step.getContentView().findViewById(com.altarel.RealPlayerCloud.R.id.done_button).performClick();
            }
            assertEquals(2, entry.getRecipientEntries().size());
            com.altarel.IMP.ui.application.AppStart.screenshot(home, "share_step_two_chips.png");
            step.getContentView().findViewById(com.altarel.RealPlayerCloud.R.id.share_button).performClick();
            // the phone's copy of the photo goes up to the cloud, then is shared with both, and the link goes by SMS
            org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = null;
            // Up to 600 rounds of 50 ms, about 30 s, for a text to be recorded as sent.
            for (int i = 0; i < 600 && (sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams()) == null; i++) {
                Thread.sleep(50);
                idle();
            }
            // Every recipient of every one of Ann's media is keyed by its email field, which holds
            // the number for a phone recipient; a recipient found on two media keeps the last one.
            java.util.Map<String, String> sharedWith = new java.util.HashMap<String, String>(); // recipient: item shared
            for (JSONObject m : CloudStandIn.mediaOf("ann@example.com")) {
                for (JSONObject r : CloudStandIn.shareRecipients(m.optString("id"))) {
                    sharedWith.put(r.optString("email"), m.optString("id"));
                }
            }
            assertEquals(new java.util.HashSet<String>(Arrays.asList("bob@example.com", "5550123")), sharedWith.keySet());
            assertEquals("5550123", sms.getDestinationAddress());
            // Equal ids under the two keys mean both shares point at the same media record.
            assertEquals("one upload, shared with both", sharedWith.get("bob@example.com"), sharedWith.get("5550123"));
            // The SMS text is fixed word for word and ends with the share link of that media.
            assertEquals("The photo \"Cat\" was shared with you: " + CloudStandIn.shareLink(sharedWith.get("5550123")), sms.getText());
        } finally {
            CloudSignIn.signOut();
            CloudStandIn.stop();
        }
    }
}
