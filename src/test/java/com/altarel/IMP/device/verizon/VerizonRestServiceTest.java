/*
 * Runs VerizonRestService through an authorization-code sign-in against CloudStandIn. It builds
 * the authorize URL and approves it with a direct HTTP request, not a browser. It reads the code
 * from the redirect, exchanges it for a token and then reads the linked account.
 */
package com.altarel.IMP.device.verizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cloudstandin.CloudStandIn;

/** Job 4: the Verizon cloud link trades the sign-in code for a token and reads the linked account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VerizonRestServiceTest {

    @Before
    public void startServer() {
        CloudStandIn.start();
    }

    @After
    public void stopServer() {
        CloudStandIn.stop();
    }

    @Test
    public void codeIsExchangedAndAccountRead() throws Exception {
        // The redirect URI is where the authorize endpoint sends the browser back, with the code
        // as a query parameter.
        VerizonRestService service = new VerizonRestService("app-key", "app-secret", "http://127.0.0.1/linked");
        String authorize = service.getAuthorizationUrl().toString();
        assertTrue(authorize, authorize.startsWith(CloudStandIn.getBaseUrl() + "/cloud/1/oauth2/authorize"));
        assertFalse(service.hasAccessToken());

        HttpURLConnection allow = (HttpURLConnection) new URL(authorize + "&login_hint=ann@example.com&approve=1").openConnection();
        // Redirects are not followed, so the 302 and its Location header (the redirect URI plus
        // the code) can be read here.
        allow.setInstanceFollowRedirects(false);
        assertEquals(302, allow.getResponseCode());
        String code = Uri.parse(allow.getHeaderField("Location")).getQueryParameter("code");

        service.exchangeAuthorizationCode(code);
        assertTrue(service.hasAccessToken());
        service.fetchAccountInfo();
        // The account id is the email with a "verizon:" prefix. The alias is the bare email.
        assertEquals("verizon:ann@example.com", service.getAccountId());
        assertEquals("ann@example.com", service.getAccountAlias());
    }
}
