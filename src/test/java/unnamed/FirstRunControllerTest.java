package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** Jobs 4 and 5: a first start runs the first-run flow; its sign-in step signs in against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunControllerTest {

    private Home home;

    @Before
    public void setUp() {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
    }

    private void start() {
        // setup() drives the activity through create, start and resume, and idle then runs
        // whatever those steps posted.
        home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    /** Runs the main looper until the view shows up (sign-in answers come from a worker thread). */
    private View await(int id) {
        // Up to 100 tries, each draining the looper and sleeping 50 ms, which gives about five
        // seconds before the failure names the view's resource entry.
        for (int i = 0; i < 100; i++) {
            idle();
            View view = home.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
            pause();
        }
        throw new AssertionError("view never shown: " + home.getResources().getResourceEntryName(id));
    }

    /**
     * Drains the looper once before sleeping so that tasks posted from the worker thread get their
     * turn; an interrupt becomes a test failure.
     */
    private static void pause() {
        idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn(String password) {
        // Each await also waits out the screen change caused by the previous click, so these steps
        // must run in this order.
        await(R.id.welcome_skip).performClick();
        ((TextView) await(R.id.edit_email)).setText("ann@example.com");
        ((TextView) await(R.id.edit_password)).setText(password);
        await(R.id.button_sign_in).performClick();
    }

    @Test
    public void signingInOnTheFirstRunLeadsThroughConnectedToTheTour() {
        start();
        assertFalse(FirstRunController.isFirstRunDone());
        signIn("secret");

        await(R.id.button_proceed).performClick();
        await(R.id.pager);
        assertTrue(BaseDialog.getTopDialog().getView().findViewById(R.id.pager).isShown());
        assertTrue(CloudUserManager.isLoggedIn(home));
    }

    @Test
    public void aSignedInUserStartsTheFirstRunAtConnected() {
        // Signs in directly through CloudUserManager before Home starts and expects a result of
        // 200.
        CloudDevice2 session = new CloudDevice2(CloudEnvironment.getInstance().getServerUrl(), "/v1", 8);
        assertEquals(200, new CloudUserManager().signInWithUser(session,
                new CloudUser("ann@example.com", "secret", "", "", "ann@example.com", true), null));
        start();
        await(R.id.button_proceed);
        // The welcome step's skip view is never created here, so findViewById returns null rather
        // than a hidden view.
        assertNull(home.findViewById(R.id.welcome_skip));
    }
}
