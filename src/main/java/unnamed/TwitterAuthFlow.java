package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.twitter.TwitterClient;
import com.altarel.IMP.device.twitter.TwitterDevice;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The Twitter sign-in a share or invite dialog asks for when its Twitter toggle is turned on: with
 * no stored access credentials the sign-in page gets them; the Twitter device counts as signed in
 * while the Twitter client holds them, and the callback hears whether it ended connected.
 */
class TwitterAuthFlow {
    /** Where the authorisation page sends the verifier; the OAuth dialog reads it from there. */
    static final String CALLBACK_URL = "realtimes://oauth/twitter";

    private final AuthCallback callback;

    /** The toggle is the control that asked. */
    TwitterAuthFlow(View toggle, AuthCallback callback) {
        this.callback = callback;
    }

    void start() {
        Twitter oauth = TwitterClient.getInstance().hasAccessToken() ? null : TwitterClient.getInstance().getOAuthTwitter();
        if (oauth != null) {
            signIn(oauth);
            return;
        }
        final TwitterDevice device = (TwitterDevice) DeviceManager.getInstance().getDeviceByType(4096);
        boolean connected = device != null && TwitterClient.getInstance().hasAccessToken();
        if (connected && !device.isConnected()) {
            device.setConnected(true);
        }
        if (!connected || device.getManager() != null) {
            report(connected);
            return;
        }
        // the device's account (an invitation names it) is the one the credentials sign in
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean result = device.fetchAccount();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        report(result);
                    }
                });
            }
        }).start();
    }

    /**
     * The sign-in page: a request token, the OAuth dialog on its authorisation address, and the
     * verifier it reads turned into the access token and secret, which are stored; then the device
     * connects as above.
     */
    private void signIn(final Twitter twitter) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final RequestToken request = twitter.getOAuthRequestToken(CALLBACK_URL);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            OAuthDialog dialog = new OAuthDialog(new OAuthCallback() {
                                @Override
                                public void onResult(final String verifier, int result) {
                                    if (result != 1) {
                                        report(false);
                                        return;
                                    }
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                AccessToken access = twitter.getOAuthAccessToken(request, verifier);
                                                AppSettings.setString(TwitterClient.ACCESS_TOKEN_SETTING, access.getToken());
                                                AppSettings.setString(TwitterClient.ACCESS_TOKEN_SECRET_SETTING, access.getTokenSecret());
                                            } catch (TwitterException e) {
                                                AppLog.error("RP-Twitter", "access token refused: " + e);
                                            }
                                            main.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (TwitterClient.getInstance().hasAccessToken()) {
                                                        start();
                                                    } else {
                                                        report(false);
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            });
                            dialog.show();
                            // (the token's own getAuthorizationURL reads the global configuration, not this client's)
                            dialog.loadUrl(twitter.getConfiguration().getOAuthAuthorizationURL() + "?oauth_token=" + request.getToken());
                        }
                    });
                } catch (TwitterException e) {
                    AppLog.error("RP-Twitter", "request token refused: " + e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            report(false);
                        }
                    });
                }
            }
        }).start();
    }

    private void report(boolean connected) {
        if (callback != null) {
            callback.onResult(connected);
        }
    }
}
