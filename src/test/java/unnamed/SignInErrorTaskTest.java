package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudStandIn;

/** A refused sign-in on the first run alerts with the cloud error's own text: the error is a DeviceException, which the sign-in error task reads. */
@RunWith(RobolectricTestRunner.class)
public class SignInErrorTaskTest {

    private Home home;

    @Before
    public void setUp() {
        CloudStandIn.start();
        CloudStandIn.createAccount("ann@example.com", "secret", "free");
        // Robolectric's setup runs the activity through create, start, resume and becoming
        // visible.
        home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    /**
     * Up to 100 rounds, about five seconds, of idling the main looper and looking the view up.
     * isShown also needs the view's ancestors to be visible. On timeout it fails with the
     * resource's entry name.
     */
    private View await(int id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = home.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("view never shown: " + home.getResources().getResourceEntryName(id));
    }

    /**
     * Depth-first search that matches a TextView's whole text exactly, not a substring.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wrongPasswordAlertSaysThePasswordIsWrong() throws Exception {
        await(R.id.welcome_skip).performClick();
        ((TextView) await(R.id.edit_email)).setText("ann@example.com");
        ((TextView) await(R.id.edit_password)).setText("wrong");
        await(R.id.button_sign_in).performClick();

        // Read from resources, so the expected text follows the configured locale.
        String wrongPassword = home.getString(R.string.cloud_err_wrong_password);
        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown = BaseDialog.getTopDialog() instanceof AlertDialogFragment && shows(BaseDialog.getTopDialog().getView(), wrongPassword);
        }
        assertTrue(shown);
        // The refused sign-in must leave no user logged in.
        assertFalse(CloudUserManager.isLoggedIn(home));
    }
}
