package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.InAppBillingStandIn;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.ui.application.AppStart;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.view.ShareRecipientEditTextView;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cloudstandin.CloudStandIn;

/** Job 2: cloud storage's get-more-space dialog invites a friend, and the referral reaches the cloud. */
@RunWith(RobolectricTestRunner.class)
public class GetMoreSpaceDialogTest {

    private Home home;
    /** The products the app asked the store to sell. */
    private final List<String> asked = new java.util.ArrayList<String>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        // the store's billing service the app binds to: it answers unpaid
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(InAppBillingStandIn.COMPONENT,
                new InAppBillingStandIn() {
                    @Override
                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                        // Records the SKU before delegating, so the test sees each request while
                        // the app still gets the parent's unpaid reply.
                        asked.add(sku);
                        return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
                    }
                });
        // Changes resource qualifiers for the activity opened next, so this must come before
        // openHomeSignedInOlder.
        RuntimeEnvironment.setQualifiers("w480dp-h800dp"); // a phone's screen
        // The sign-in made here is undone by signOutOlder in tearDown.
        home = CloudSignIn.openHomeSignedInOlder();
    }

    @After
    public void tearDown() {
        InAppBillingStandIn.clearPurchases();
        com.facebook.Session.setTestSignIn(null, null);
        com.facebook.Session.setActiveSession(null);
        CloudSignIn.signOutOlder();
        CloudStandIn.stop();
    }

    @Test
    public void invitingAFriendSendsTheReferralToTheCloud() throws Exception {
        home.showSignInDialog(); // the side panel's cloud storage row
        idle();
        // getTopDialog gives the most recently shown BaseDialog, which after idle is the dialog
        // the click opened.
        BaseDialog space = BaseDialog.getTopDialog();
        assertTrue(space instanceof GetMoreSpaceDialog);
        space.getView().findViewById(R.id.button_invite_friends).performClick();
        idle();

        BaseDialog invite = BaseDialog.getTopDialog();
        assertTrue(invite instanceof InviteContactsDialog);
        ShareRecipientEditTextView entry = (ShareRecipientEditTextView) invite.getView().findViewById(R.id.id_receiver_entry);
        // The trailing semicolon ends the address so the entry turns it into a single recipient,
        // as the size check confirms.
        entry.append("bob@example.com;");
        idle();
        assertEquals(1, entry.getRecipients().size());
        invite.getView().findViewById(R.id.id_button_invite).performClick();
        // The invite goes out off the main thread; this polls up to 200 rounds of 50 ms, about ten
        // seconds, and stops as soon as a referral for the account appears.
        for (int i = 0; i < 200 && CloudStandIn.referrals("ann@example.com").isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        List<JSONObject> referrals = CloudStandIn.referrals("ann@example.com");
        assertEquals(1, referrals.size());
        // The referral's JSON serves as the failure message, so a failed check shows what was
        // sent.
        assertTrue(referrals.get(0).toString(), referrals.get(0).toString().contains("bob@example.com"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void goPremiumAsksTheStoreWhichAnswersUnpaid() throws Exception {
        ((SlidingMenu) home.findViewById(R.id.home_sliding_menu)).showMenu();
        // Runs the main looper over two seconds of clock time so that the menu has opened and its
        // fragment's view exists.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        View goPremium = Home.getMenuFragment(home).getView().findViewById(R.id.go_premium);
        assertEquals(View.VISIBLE, goPremium.getVisibility());

        goPremium.performClick();
        idle();
        // the store was asked for the premium subscription and opened no buy screen: the user stays free
        assertEquals(1, asked.size());
        // Only the SKU's prefix is checked, so any product under that prefix passes.
        assertTrue(asked.get(0), asked.get(0).startsWith("rpc.prem."));
        // A null next started activity means no buy screen was launched for a result.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        assertEquals("free", CloudStandIn.account("ann@example.com").optString("plan_type"));
        assertEquals(View.VISIBLE, goPremium.getVisibility());
        // The screenshot needs the native graphics mode set on this test.
        AppStart.screenshot(home, "go_premium_unpaid.png");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUpgradeShowsAsksTheStoreAndHidesOnceTheStoreReportsItOwned() throws Exception {
        home.showSignInDialog(); // the side panel's cloud storage row
        idle();
        View dialog = BaseDialog.getTopDialog().getView();
        View frame = dialog.findViewById(R.id.gfs_purchase_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        dialog.findViewById(R.id.button_upgrade).performClick();
        idle();
        AppStart.screenshot(home, "get_more_space_upgrade.png");
        // the store was asked, opened no buy screen, and the account stays free with the offer showing
        assertEquals(1, asked.size());
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        assertEquals("free", CloudStandIn.account("ann@example.com").optString("plan_type"));
        // The purchase frame stays visible while the store reports nothing owned.
        assertEquals(View.VISIBLE, frame.getVisibility());

        // Marks the first requested SKU as an owned subscription for this package, so the store's
        // next answer reports it as owned.
        InAppBillingStandIn.setPurchase(home.getPackageName(), asked.get(0), "subs", null);
        dialog.findViewById(R.id.button_upgrade).performClick(); // the store now answers: owned
        idle();
        // The second click found the purchase and hid the purchase frame.
        assertEquals(View.GONE, frame.getVisibility());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void invitationsToTypedAddressesAndAPickedContactComeBackWithTheirLinks() throws Exception {
        // Registers SearchHostTest's contacts provider under the contacts authority, so the
        // recipient entry can suggest a stored contact by name.
        SearchHostTest.Contacts contacts = org.robolectric.Robolectric.setupContentProvider(SearchHostTest.Contacts.class,
                android.provider.ContactsContract.AUTHORITY);
        // The email data row sets a contact id, a display name, the address in data1, and a
        // display-name source.
        android.content.ContentValues dan = new android.content.ContentValues();
        dan.put("contact_id", 9);
        dan.put("display_name", "Dan Dale");
        dan.put("data1", "dan@example.com");
        dan.put("display_name_source", 40);
        contacts.insert(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI, dan);

        // and a Twitter sign-in's token in place
        cloudstandin.SocialStandIn.addTwitterUser("tw-token", 77, "Ann Archer", "ann");
        com.altarel.IMP.configuration.AppSettings.setString(com.altarel.IMP.device.twitter.TwitterClient.CONSUMER_KEY_SETTING, "key");
        com.altarel.IMP.configuration.AppSettings.setString(com.altarel.IMP.device.twitter.TwitterClient.ACCESS_TOKEN_SETTING, "tw-token");

        home.showSignInDialog(); // the side panel's cloud storage row
        idle();
        BaseDialog.getTopDialog().getView().findViewById(R.id.button_invite_friends).performClick();
        idle();
        InviteContactsDialog invite = (InviteContactsDialog) BaseDialog.getTopDialog();
        invite.twitterToggle.performClick(); // the Twitter sign-in finds the token and its account
        // Each round sleeps 20 ms and advances the looper clock by 100 ms so that delayed posts
        // fire; up to 100 rounds.
        for (int i = 0; i < 100 && !invite.twitterToggle.isChecked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(invite.twitterToggle.isChecked());
        // and a Facebook session the person opened (the host's sign-in)
        cloudstandin.SocialStandIn.addFacebookUser("fb-token", "42", "Ann", "Archer", "ann@example.com");
        // Grants the same basic, read and publish permission sets as the Facebook device test.
        List<String> allowed = new java.util.ArrayList<String>(FacebookPermissions.BASIC_PERMISSIONS);
        allowed.addAll(FacebookPermissions.READ_PERMISSIONS);
        allowed.addAll(FacebookPermissions.PUBLISH_PERMISSIONS);
        com.facebook.Session.setTestSignIn("fb-token", allowed);
        invite.facebookToggle.performClick();
        for (int i = 0; i < 100 && !invite.facebookToggle.isChecked(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(invite.facebookToggle.isChecked());
        ShareRecipientEditTextView entry = (ShareRecipientEditTextView) invite.getView().findViewById(R.id.id_receiver_entry);
        entry.requestFocus();
        // Appended one character at a time, as typing would deliver it; the two full addresses and
        // the partial name end up as three recipients once the suggestion is taken.
        for (char c : "bob@example.com, carol@example.com, Dan".toCharArray()) {
            entry.append(String.valueOf(c)); // typed key by key
        }
        // Waits until the contacts lookup has filled the suggestion adapter before taking its
        // first entry.
        for (int i = 0; i < 100 && entry.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        // Position 0 takes the first suggestion, which is the contact inserted above.
        entry.getOnItemClickListener().onItemClick(null, null, 0, 0); // the person taps the suggestion
        idle();
        AppStart.screenshot(home, "invite_chips.png");
        // Three recipients: the two typed addresses and the picked contact.
        assertEquals(3, entry.getRecipients().size());
        View button = invite.getView().findViewById(R.id.id_button_invite);
        assertTrue(button.isEnabled());
        button.performClick();
        // The invite ends with a toast; this polls up to about ten seconds for any toast before
        // comparing its text.
        for (int i = 0; i < 200 && org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(home.getString(R.string.invitations_sent), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        List<JSONObject> referrals = CloudStandIn.referrals("ann@example.com");
        assertEquals(5, referrals.size()); // the three people, the Twitter and the Facebook accounts
        String twitterLink = null;
        String facebookLink = null;
        for (JSONObject referral : referrals) {
            assertTrue(referral.toString(), referral.getString("referral_url").startsWith(CloudStandIn.getBaseUrl()));
            if ("twitter".equals(referral.getString("type"))) {
                assertEquals("77", referral.getString("id"));
                twitterLink = referral.getString("referral_url");
            } else if ("facebook".equals(referral.getString("type"))) {
                facebookLink = referral.getString("referral_url");
            }
        }
        List<JSONObject> tweets = cloudstandin.SocialStandIn.tweets();
        assertEquals(1, tweets.size());
        // The tweet ends with the Twitter referral's link and the Facebook post carries the
        // Facebook one, so each network got its own link.
        assertTrue(tweets.get(0).getString("text"), tweets.get(0).getString("text").endsWith(twitterLink));
        List<JSONObject> posts = cloudstandin.SocialStandIn.facebookPosts();
        assertEquals(1, posts.size());
        assertEquals(facebookLink, posts.get(0).getString("link"));
    }
}
