/*
 * Opens the create-account dialog, fills in and submits its form, and expects the terms dialog on
 * top. That dialog's view button opens the web dialog, whose web view must have loaded the app's
 * localized terms address. The address is then taken apart and checked piece by piece. Done must
 * return to the very same terms dialog. Each step idles the main looper so the dialog changes
 * posted to it take effect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;
import com.altarel.RealPlayerCloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: creating an account asks for the terms first; "view" opens them in the web dialog. */
@RunWith(RobolectricTestRunner.class)
public class TosDialogTest {

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The view with this id must be an EditText; any other type throws ClassCastException.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void createAccountShowsTheTermsAndViewOpensThemInTheWebDialog() {
        Home home = OpenHome.start();
        home.runWithInterstitial(null);
        idle();
        BaseDialog account = BaseDialog.getTopDialog();
        assertTrue(account instanceof CreateAccountDialog);

        View form = account.getContentView();
        type(form, R.id.edit_email, "ann@example.com");
        type(form, R.id.edit_password, "secret1");
        type(form, R.id.edit_first_name, "Ann");
        type(form, R.id.edit_last_name, "Lee");
        form.findViewById(R.id.button_create_account).performClick();
        idle();
        BaseDialog terms = BaseDialog.getTopDialog();
        assertTrue(terms instanceof TosDialog);

        terms.getContentView().findViewById(R.id.view_tos_button).performClick();
        idle();
        BaseDialog web = BaseDialog.getTopDialog();
        assertTrue(web instanceof WebDialogFragment);
        WebView page = (WebView) web.getContentView().findViewById(R.id.web_view);
        // Compared with what the app builds for the same argument, then parsed below, so a
        // malformed address fails even when both sides agree.
        assertEquals(AppUtils.getLocalizedUrl(3).toString(), shadowOf(page).getLastLoadedUrl());
        // a well-formed address: the environment's cloud host on this machine, at its server's port
        java.net.URI address = java.net.URI.create(shadowOf(page).getLastLoadedUrl());
        assertEquals("http", address.getScheme());
        assertEquals("cloud.localhost", address.getHost());
        assertTrue(address.getPort() > 0);
        assertEquals("/legal", address.getPath());
        assertEquals("dest=app&lang=en", address.getQuery());

        // Done closes the page and leaves the terms to agree to.
        web.getContentView().findViewById(R.id.done).performClick();
        idle();
        // The same instance must be on top, not a newly built terms dialog.
        assertSame(terms, BaseDialog.getTopDialog());
    }
}
