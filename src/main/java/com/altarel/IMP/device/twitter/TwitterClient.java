package com.altarel.IMP.device.twitter;

import android.graphics.Bitmap;

import com.altarel.IMP.configuration.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The app's twitter4j client. The REST and upload base URLs are settings (pointed at this machine
 * where the real hosts can't be reached); the OAuth credentials are the ones the Twitter sign-in
 * stored in settings. Without them there is no client and the device is not connected.
 */
public final class TwitterClient {
    public static final String REST_BASE_URL_SETTING = "twitter.rest.base.url";
    public static final String UPLOAD_BASE_URL_SETTING = "twitter.upload.base.url";
    public static final String CONSUMER_KEY_SETTING = "twitter.oauth.consumer.key";
    public static final String CONSUMER_SECRET_SETTING = "twitter.oauth.consumer.secret";
    public static final String ACCESS_TOKEN_SETTING = "twitter.oauth.access.token";
    public static final String ACCESS_TOKEN_SECRET_SETTING = "twitter.oauth.access.token.secret";

    private static TwitterClient instance;

    public static synchronized TwitterClient getInstance() {
        if (instance == null) {
            instance = new TwitterClient();
        }
        return instance;
    }

    private TwitterClient() {
    }

    /** True once a sign-in stored an access token. */
    public boolean hasAccessToken() {
        return AppSettings.getString(ACCESS_TOKEN_SETTING, null) != null
                && AppSettings.getString(CONSUMER_KEY_SETTING, null) != null;
    }

    /** A client for the stored credentials and base URLs, or null when not signed in. */
    public Twitter getTwitter() {
        if (!hasAccessToken()) {
            return null;
        }
        ConfigurationBuilder cb = new ConfigurationBuilder()
                .setOAuthConsumerKey(AppSettings.getString(CONSUMER_KEY_SETTING, null))
                .setOAuthConsumerSecret(AppSettings.getString(CONSUMER_SECRET_SETTING, ""))
                .setOAuthAccessToken(AppSettings.getString(ACCESS_TOKEN_SETTING, null))
                .setOAuthAccessTokenSecret(AppSettings.getString(ACCESS_TOKEN_SECRET_SETTING, ""));
        String rest = AppSettings.getString(REST_BASE_URL_SETTING, null);
        if (rest != null) {
            cb.setRestBaseURL(rest);
        }
        String upload = AppSettings.getString(UPLOAD_BASE_URL_SETTING, null);
        if (upload != null) {
            cb.setUploadBaseURL(upload);
        }
        return new TwitterFactory(cb.build()).getInstance();
    }

    /**
     * A client for the sign-in's OAuth steps (request token, authorize, access token): the consumer
     * credentials alone, under the REST host's /oauth/ (its setting is pointed at this machine). Null
     * without a consumer key.
     */
    public Twitter getOAuthTwitter() {
        if (AppSettings.getString(CONSUMER_KEY_SETTING, null) == null) {
            return null;
        }
        String oauth = AppSettings.getString(REST_BASE_URL_SETTING, "https://api.twitter.com/1.1/").replaceFirst("1\\.1/$", "oauth/");
        return new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(AppSettings.getString(CONSUMER_KEY_SETTING, null))
                .setOAuthConsumerSecret(AppSettings.getString(CONSUMER_SECRET_SETTING, ""))
                .setOAuthRequestTokenURL(oauth + "request_token")
                .setOAuthAuthorizationURL(oauth + "authorize")
                .setOAuthAccessTokenURL(oauth + "access_token").build()).getInstance();
    }

    /** The bitmap as JPEG bytes, for a media upload. */
    public InputStream toInputStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
