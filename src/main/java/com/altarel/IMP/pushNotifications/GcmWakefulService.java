/*
 * Turns GCM pushes into notifications that open the app when tapped, all on the IntentService
 * worker thread. onHandleIntent hands Mixpanel payloads (those carrying mp_message) to Mixpanel's
 * GCMReceiver. It passes ordinary gcm messages from a sender listed in GcmConfig.SENDER_IDS to
 * handleExtras. handleExtras stores the text in message, then uses the type code in extra e, gated
 * by isTypeAllowed, to choose one open* method; each builds an Intent, mostly to Home through
 * createHomeIntent, and showNotification posts it under a fixed notification id. A share with no
 * media id is first checked by ShareAuthTask, run inline, which calls back into openSharePage or
 * showNotification.
 */
package com.altarel.IMP.pushNotifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.GCMReceiver;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.premium.PremiumOffers;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Intent service that processes a notification and shows it to the user.
 */
public final class GcmWakefulService extends IntentService {
    /**
     * Notification text used by every open* method; handleExtras sets it before dispatching, and
     * ShareAuthTask reads it while the same message is handled.
     */
    String message;

    public GcmWakefulService() {
        // The name only labels the IntentService worker thread.
        super("GcmWakefulService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.i("RP-PushNotifications", "GcmWakefulService.onHandleIntent " + intent);

        // A null intent skips processing but still falls through to completeWakefulIntent below.
        if (null != intent) {
            try {
                Bundle extras = intent.getExtras();

                // GoogleCloudMessaging reports gcm for ordinary data messages; deletion notices
                // and send errors carry other types and are only logged further down.
                String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

                // notification?
                if (null != extras && !extras.isEmpty()) {
                    // Checked before the message type and the sender, so Mixpanel payloads bypass
                    // the sender allow-list.
                    if (extras.containsKey("mp_message")) {
                        new GCMReceiver().onReceive(this, intent);
                    } else if ("gcm".equals(messageType)) {
                        String sender = extras.getString("from");
                        Logger.debug("RP-PushNotifications", "sender = " + sender);
                        Logger.debug("RP-PushNotifications", "intent = " + intent);
                        if (sender != null && isKnownSender(sender)) {
                            handleExtras(extras);
                        } else {
                            Logger.warn("RP-PushNotifications", "Notification from unknown sender: " + sender);
                        }

                    } else {
                        Logger.warn("RP-PushNotifications", "received GCM msg: " + messageType);
                    }
                } else {
                    Logger.warn("RP-PushNotifications", "received GCM msg w/o extras");
                }
            } catch (Exception e) {
                // Any exception is only logged, so control still reaches completeWakefulIntent and
                // the wake lock taken by GcmBroadcastReceiver is not left held.
                Logger.error("RP-PushNotifications", "received GCM msg failed", e);
            }
        } else {
            Logger.warn("RP-PushNotifications", "received GCM msg w/ null intent");
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    private boolean isKnownSender(String sender) {
        if (sender == null) {
            return false;
        }
        // Entries are compared exactly as split, without trimming: with SENDER_IDS "111,222" the
        // list is [111, 222] and sender 222 passes, while "111, 222" would yield " 222" and reject
        // it.
        List<String> knownSenders = new ArrayList<>(Arrays.asList(GcmConfig.SENDER_IDS.split(",")));
        return knownSenders.contains(sender);
    }

    private void handleExtras(Bundle extras) {
        Logger.debug("RP-PushNotifications", "Extras = " + extras);
        String type = extras.getString("e");
        // Text comes from a, or from msg when a is absent; if both are absent, message stays null
        // and the notification shows no text.
        message = extras.getString("a");

        if (null == message) {
            message = extras.getString("msg");
        }

        if (IMPUtil.isNotEmpty(type)) {
            // Each branch tests isTypeAllowed first; a blocked or unrecognised type matches no
            // branch, so nothing is shown.
            if (isTypeAllowed("shar") && type.equals("shar")) {
                // shar passes an empty media id, so openSharedMedia takes its share-auth path
                // whenever IMPUtil.isNotEmpty rejects it; nshr and view pass mid and take that
                // path only when IMPUtil.isNotEmpty rejects mid.
                openSharedMedia(type, extras.getString("t"), "");

            } else if (isTypeAllowed("nshr") && type.equals("nshr")) {
                openSharedMedia(type, extras.getString("t"),
                        extras.getString("mid"));

            } else if (isTypeAllowed("open") && type.equals("open")) {
                String page = extras.getString("pg");
                // Only page sstr leads to suggested stories; any other or missing pg value opens
                // Home.
                if ("sstr".equals(page)) {
                    openSuggestedStories();

                } else {
                    openHome();
                }

            } else if (isTypeAllowed("oshr") && type.equals("oshr")) {
                openShareAll();

            } else if (isTypeAllowed("oupl") && type.equals("oupl")) {
                openCameraUpload();

            } else if (isTypeAllowed("view") && type.equals("view")) {
                openSharedMedia(type, extras.getString("sid"),
                        extras.getString("mid"));

            } else if (isTypeAllowed("like") && type.equals("like")) {
                openLikedShare(extras.getString("sid"),
                        extras.getString("mid"));

            } else if (isTypeAllowed("cmnt") && type.equals("cmnt")) {
                openCommentedShare(extras.getString("sid"),
                        extras.getString("mid"),
                        extras.getString("cid"));

            } else if (isTypeAllowed("offr") && type.equals("offr")) {
                openOffer(extras.getString("id"));

            } else if (isTypeAllowed("upgr") && type.equals("upgr")) {
                extras.getString("id");
                openStoreListing();
            }
        } else {
            // When the type fails IMPUtil.isNotEmpty, the generic Home notification is raised.
            openHome();
        }
    }

    private void openHome() {
        // Nothing is posted while Home is in the foreground; openOffer's fallback inherits this.
        if (!Home.isInForeground()) {

            Intent intent = createHomeIntent();
            String packageName = getPackageName();
            // setClassName replaces the component set by createHomeIntent with the class named
            // <package>.Home, keeping the flags.
            intent.setClassName(packageName, packageName + ".Home");
            // Id 200000 is shared with openShareAll, openSharedMedia, openSharePage and the
            // ShareAuthTask success path, so any of these replaces an earlier one still shown.
            showNotification(message, intent, 200000);
        }
    }

    private void openOffer(String offerId) {
        // Unlike openHome, the offer is posted even when Home is in the foreground, as long as
        // PremiumOffers.canShow holds.
        if (PremiumOffers.canShow()) {
            Intent intent = createHomeIntent();
            intent.setData(Uri.parse("rpcloud://offer/" + offerId));
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("isPushNotification", true);

            // Id 200003 is also used by openStoreListing, so an offer and an upgrade prompt
            // replace each other.
            showNotification(message, intent, 200003);

        } else {
            openHome();
        }
    }

    private void openShareAll() {
        if (!Home.isInForeground()) {
            Intent intent = createHomeIntent();
            intent.setData(Uri.parse("rpcloud://share/all"));
            intent.setAction(Intent.ACTION_VIEW);

            showNotification(message, intent, 200000);
        }
    }

    private void openCameraUpload() {
        if (!Home.isInForeground()) {
            Intent intent = createHomeIntent();
            intent.setData(Uri.parse("rpcloud://upload/camera"));
            intent.setAction(Intent.ACTION_VIEW);

            showNotification(message, intent, 200005);
        }
    }

    private void openSuggestedStories() {
        if (!Home.isInForeground()) {
            Intent intent = createHomeIntent();
            intent.setData(Uri.parse("realtimes://open/stories/suggested"));
            intent.setAction(Intent.ACTION_VIEW);

            showNotification(message, intent, 200004);
        }
    }

    private void openStoreListing() {
        // Not routed through Home: a bare ACTION_VIEW intent with NEW_TASK for the market details
        // page of this app's own package, posted regardless of Home's state.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        intent.setAction(Intent.ACTION_VIEW);

        showNotification(message, intent, 200003);
    }

    private void openSharedMedia(String pushSharing, final String shareId, final String mediaId) {
        if (!IMPUtil.isNotEmpty(mediaId)) {
            // A share without an item: its auth decides between the share's link and the share page.
            // It runs here on the worker thread, before the wake lock is released and before the
            // next message replaces the text.
            ShareAuthTask auth = new ShareAuthTask();
            // The task reads its shareId and uses this service for readStream, createHomeIntent,
            // openSharePage, showNotification and the message field.
            auth.service = this;
            auth.shareId = shareId;
            // doInBackground and onPostExecute are called directly instead of through execute, so
            // the HTTP request finishes before this method returns.
            auth.onPostExecute(auth.doInBackground());
            return;
        }
        Intent intent = createHomeIntent();
        String packageName = getPackageName();
        intent.setClassName(packageName, packageName + ".Home");
        intent.putExtra("pushSharing", pushSharing);
        intent.putExtra("shareId", shareId);
        intent.putExtra("mediaId", mediaId);
        // Asks Home to show its splash only when it is not already in the foreground; the
        // notification itself is posted either way.
        intent.putExtra("showSplash", !Home.isInForeground());

        showNotification(message, intent, 200000);
    }

    private boolean isTypeAllowed(String type) {
        // When IMPUtil.isOAuthParentPartner is true every type is allowed; otherwise seven sharing
        // types (shar, nshr, oshr, oupl, view, like, cmnt) are refused and the rest, including
        // open, offr and upgr, are allowed.
        if (IMPUtil.isOAuthParentPartner()) {
            return true;
        }
        if ("shar".equals(type)) {
            return false;
        }
        if ("nshr".equals(type)) {
            return false;
        }
        if ("oshr".equals(type)) {
            return false;
        }
        if ("oupl".equals(type)) {
            return false;
        }
        if ("view".equals(type)) {
            return false;
        }
        if ("like".equals(type)) {
            return false;
        }
        if ("cmnt".equals(type)) {
            return false;
        }
        return true;
    }

    final Intent createHomeIntent() {
        Intent intent = new Intent(this, Home.class);
        // The flags are distinct bits, so adding them equals OR-ing them: CLEAR_TOP with
        // SINGLE_TOP reuses a running Home and delivers the intent to it instead of stacking a new
        // one, and NO_HISTORY keeps the opened activity out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP
                + Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    /**
     * Opens Home on page 2 with the given share type. ShareAuthTask calls it when share auth
     * does not return 200.
     */
    void openSharePage(String shareId, int shareType) {
        Intent intent = createHomeIntent();
        String packageName = getPackageName();
        intent.setClassName(packageName, packageName + ".Home");
        intent.putExtra("pageId", 2);
        intent.putExtra("shareType", shareType);

        // Posted under 200000, the id also used on the ShareAuthTask success path, so either
        // outcome of a share check replaces the other.
        showNotification(message, intent, 200000);
    }

    private void openLikedShare(String shareId, String mediaId) {
        Intent intent = createHomeIntent();
        String packageName = getPackageName();
        intent.setClassName(packageName, packageName + ".Home");
        intent.putExtra("pushSharing", "like");
        intent.putExtra("shareId", shareId);
        intent.putExtra("mediaId", mediaId);
        intent.putExtra("showSplash", !Home.isInForeground());

        // Likes and comments use their own ids, 200002 and 200001, and are posted whether or not
        // Home is in the foreground.
        showNotification(message, intent, 200002);
    }

    private void openCommentedShare(final String shareId, final String mediaId, final String commentId) {
        Intent intent = createHomeIntent();
        String packageName = getPackageName();
        intent.setClassName(packageName, packageName + ".Home");
        intent.putExtra("pushSharing", "cmnt");
        intent.putExtra("shareId", shareId);
        intent.putExtra("mediaId", mediaId);
        intent.putExtra("commentId", commentId);
        intent.putExtra("showSplash", !Home.isInForeground());

        showNotification(message, intent, 200001);
    }

    // Returns null if stream is null.
    protected String readStream(InputStream stream) {
        String text = null;
        if (null != stream) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token; an empty stream has no token and yields an empty string.
            Scanner scanner = new Scanner(stream).useDelimiter("\\A");
            text = scanner.hasNext() ? scanner.next() : "";
        }
        return text;
    }

    void showNotification(String message, Intent intent, int notificationId) {
        Logger.i("RP-PushNotifications", "createAndroidNotification: text " + message + " intent " + intent.toString());
        int smallIcon = R.drawable.ic_notification;
        Resources resources = App.getInstance().getResources();
        // The app name is the title, and message is both the short text and the expanded big text;
        // auto-cancel dismisses the notification when tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(smallIcon)
                .setContentTitle(resources.getString(R.string.app_name)).setContentText(message)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // The notification id is the request code, so each notification id keeps its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras when that id is posted again.
        mBuilder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.i("RP-PushNotifications", "createAndroidNotification: Sending notification to " + notificationId + " mBuilder.build() : " + mBuilder.build());
        // Posting with an id already on screen replaces that notification instead of adding
        // another.
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
}
