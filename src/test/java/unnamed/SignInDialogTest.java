package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.altarel.IMP.device.cloud.CloudSignIn;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** The app's sign-in dialog signs in both cloud layers, and its sign-out signs both out. */
@RunWith(RobolectricTestRunner.class)
public class SignInDialogTest {

    /**
     * A one-element array, so the anonymous observer can set it. Because the observer ORs into it,
     * it stays true once set.
     */
    private final boolean[] namedSignedIn = new boolean[1];
    private final NotificationObserver signIn = new NotificationObserver() {
        @Override
        public void handleNotification(String notification, Object data, Object sender) {
            // Only senders of the device layer's CloudDevice class set the flag; a notification
            // from any other sender leaves it as it was.
            namedSignedIn[0] |= sender instanceof com.altarel.IMP.device.cloud.CloudDevice;
        }
    };

    @Before
    public void setUp() {
        CloudStandIn.start();
        // The account that the dialog below signs in with.
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
    }

    @After
    public void tearDown() {
        CloudSignIn.signOutOlder();
        CloudStandIn.stop();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void signInDialogBringsTheAccountDeviceOnlineAndSignOutEndsIt() throws Exception {
        Home home = OpenHome.start();
        NotificationCenter.getInstance().addObserver(signIn, "cloud.user.did.sign.in");
        home.showSignIn(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        BaseDialog dialog = BaseDialog.getTopDialog();
        ((TextView) dialog.getView().findViewById(R.id.edit_email)).setText("ann@example.com");
        ((TextView) dialog.getView().findViewById(R.id.edit_password)).setText("secret");
        dialog.getView().findViewById(R.id.button_sign_in).performClick();
        // Polls for up to 100 rounds of 50 ms, about five seconds, idling the main looper each
        // round so posted callbacks run. It stops early once the flag is set.
        for (int i = 0; i < 100 && !namedSignedIn[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(UIUtils.isUserSignedIn());
        assertTrue(namedSignedIn[0]);

        home.showInitialDialog(); // the signed-in menu's account row: sign out
        shadowOf(Looper.getMainLooper()).idle();
        BaseDialog.getTopDialog().getView().findViewById(R.id.button_sign_out).performClick();
        // Checked without idling, so sign-out must already have taken effect when the click
        // returns.
        assertFalse(UIUtils.isUserSignedIn());

        // the next sign-in dialog suggests the email signed in with
        home.showSignIn(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.AutoCompleteTextView email =
                (android.widget.AutoCompleteTextView) BaseDialog.getTopDialog().getView().findViewById(R.id.edit_email);
        // Typing one letter starts the field's filtering; the idle lets its results post, and
        // exactly one suggestion is then expected.
        email.setText("a");
        shadowOf(Looper.getMainLooper()).idle();
        com.altarel.IMP.ui.application.AppStart.screenshot(home, "sign_in_suggestion.png");
        assertEquals(1, email.getAdapter().getCount());
        assertEquals("ann@example.com", email.getAdapter().getItem(0));
    }
}
