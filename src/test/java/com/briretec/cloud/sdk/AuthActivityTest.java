package com.briretec.cloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.altarel.RealPlayerCloud.R;
import com.briretec.cloud.core.auth.listener.AuthTokenListener;
import com.briretec.cloud.sdk.exception.CloudAPIException;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cloudstandin.CloudStandIn;

/** Job 4: the partner (Verizon cloud) sign-in page hands back tokens from the partner's server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthActivityTest {

    private String accessToken;
    private CloudAPIException error;

    @Before
    public void startServer() {
        CloudStandIn.start();
    }

    @After
    public void stopServer() {
        CloudStandIn.stop();
    }

    /** The sign-in page, opened with no error listener; its tokens or error land in the fields. */
    private ActivityController<AuthActivity> openSignIn(String redirect) {
        AuthTokenListener listener = new AuthTokenListener() {
            @Override
            public void onTokensReceived(String access, String refresh) {
                accessToken = access;
            }

            @Override
            public void onError(CloudAPIException e) {
                error = e;
            }
        };
        Intent intent = AuthActivity.createIntent(RuntimeEnvironment.getApplication(), "app-key", "app-secret",
                redirect, listener, null);
        return Robolectric.buildActivity(AuthActivity.class, intent).setup();
    }

    @Test
    public void signInRedirectIsTradedForTokens() throws Exception {
        String redirect = "http://127.0.0.1/linked";
        ActivityController<AuthActivity> controller = openSignIn(redirect);
        WebView webView = controller.get().findViewById(R.id.webView);

        // The page opened is the partner sign-in of the stand-in server.
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(CloudStandIn.getBaseUrl() + "/verizon/cloud/1/oauth2/authorize?"));

        // The person allows access: the partner sends the browser to the redirect URI with a code.
        HttpURLConnection allow = (HttpURLConnection) new URL(page + "&approve=1").openConnection();
        allow.setInstanceFollowRedirects(false);
        assertEquals(302, allow.getResponseCode());
        String location = allow.getHeaderField("Location");
        assertTrue(location.startsWith(redirect));

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        for (int i = 0; i < 100 && accessToken == null && error == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(error);
        assertNotNull(accessToken);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void deniedSignInClosesThePage() {
        ActivityController<AuthActivity> controller = openSignIn("http://127.0.0.1/linked");
        WebView webView = controller.get().findViewById(R.id.webView);

        // The person denies access: the partner sends the browser to the redirect URI with the error.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://127.0.0.1/linked?error=access_denied"));
        assertTrue(controller.get().isFinishing());
        assertNull(accessToken);
    }
}
