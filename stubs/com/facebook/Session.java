/*
 * Stand-in for the Facebook Android SDK 3.x (not served). Sign-in is a plain stand-in: a session
 * opens only when a test has called Session.setTestSignIn; Graph requests go over HTTP to the
 * Graph endpoint of the cloud stand-in (base URL in the system property "facebook.graph.url").
 */
package com.facebook;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the sign-in state without any login screen or token cache. openForRead opens a session
 * only with the token a test set through setTestSignIn, and a permission request succeeds only for
 * permissions in that test list. Each state change is reported at once, on the calling thread, to
 * the registered callbacks.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        List<String> permissions = new ArrayList<String>();
        StatusCallback callback;

        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static Session activeSession;
    /** The sign-in a test granted: token and the permissions the person would allow. */
    private static String testToken;
    private static List<String> testPermissions = new ArrayList<String>();

    /** Only a test's call signs in: the next session opened gets this token and may hold these permissions. */
    public static synchronized void setTestSignIn(String accessToken, List<String> permissions) {
        testToken = accessToken;
        testPermissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Always returns null here, so nothing is restored from the bundle or from a token cache.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static void saveSession(Session session, Bundle bundle) {
    }

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    public Session(Context context) {
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        if (request.callback != null) {
            addCallback(request.callback);
        }
        String token;
        synchronized (Session.class) {
            token = testToken;
        }
        if (token == null) {
            change(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Sign-in was not completed"));
            return;
        }
        accessToken = token;
        // Expiry is fixed at sixty days from now, which is 60 × 24 × 3600 × 1000 = 5,184,000,000
        // ms, rather than coming from a server.
        expirationDate = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
        grant(request.permissions);
        change(SessionState.OPENED, null);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestPermissions(request);
    }

    private void requestPermissions(NewPermissionsRequest request) {
        List<String> granted;
        synchronized (Session.class) {
            granted = testPermissions;
        }
        if (!granted.containsAll(request.permissions)) {
            change(state, new FacebookAuthorizationException("Permissions were not granted"));
            return;
        }
        grant(request.permissions);
        change(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    private void grant(List<String> requested) {
        List<String> granted;
        synchronized (Session.class) {
            granted = testPermissions;
        }
        for (String p : requested) {
            if (granted.contains(p) && !permissions.contains(p)) {
                permissions.add(p);
            }
        }
    }

    /**
     * Always false here, since no login activity is ever started whose result could be handled.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void close() {
        change(SessionState.CLOSED, null);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        expirationDate = null;
        permissions.clear();
        close();
    }

    void fail(Exception exception) {
        accessToken = null;
        change(SessionState.CLOSED_LOGIN_FAILED, exception);
    }

    private void change(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }
}
