/*
 * Runs a contact match in three steps. readContacts turns the address book into participants keyed
 * by address. Those keys go out in batches through the request method, and each batch's answer
 * comes back through a MatchCallback. The callback used by the whole-book match fills the matched
 * participants, which end up in the library. Each request calls its callback once, on the thread
 * that sent it, so the results of every batch are collected before the library is updated.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.transfermanager.transfer.UrlBuilder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.IMPUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Asks the cloud which e-mail addresses and phone numbers belong to cloud users (POST
 * /v1/users/match). The answer's "matched_item" maps each matched address to its MatchResult.
 */
public final class CloudContactMatcher {
    /**
     * Gets the request's device, a map whose "matched_item" holds address-to-MatchResult entries,
     * or null with the exception when the request failed.
     */
    public interface MatchCallback {
        void didCompleteContactRequest(Device device, HashMap<String, Object> results, Exception e);
    }

    /** The cloud user an address belongs to. */
    public static final class MatchResult {
        private final String userId;
        private final String firstName;
        private final String lastName;
        private final String avatarUrl;
        private final int matchStatus;

        /**
         * Missing fields read as null, and a missing match_status as 0.
         */
        MatchResult(JSONObject o) {
            userId = o.optString("id", null);
            firstName = o.optString("first_name", null);
            lastName = o.optString("last_name", null);
            avatarUrl = o.optString("avatar_url", null);
            matchStatus = o.optInt("match_status", 0);
        }

        public String getUserId() {
            return userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public int getMatchStatus() {
            return matchStatus;
        }
    }

    private static CloudContactMatcher instance;

    public static synchronized CloudContactMatcher getInstance() {
        if (instance == null) {
            instance = new CloudContactMatcher();
        }
        return instance;
    }

    private CloudContactMatcher() {
    }

    /**
     * Matches the address book against the cloud: every contact e-mail address and phone number
     * is sent (50 at a time), and each one that belongs to a cloud user is added to the library's
     * share participants with that user's id, the contact's key and name. With inBackground
     * the work runs on its own thread, else on the caller's.
     */
    public void matchContacts(Context context, boolean inBackground) {
        // The resolver is taken on the caller's thread, before the work may move to its own
        // thread.
        final ContentResolver resolver = context.getContentResolver();
        Runnable work = new Runnable() {
            @Override
            public void run() {
                // E-mails are read first, then phones; a later row with the same key replaces the
                // earlier participant.
                final Map<String, ShareParticipant> byAddress = new HashMap<String, ShareParticipant>();
                readContacts(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        ContactsContract.CommonDataKinds.Email.ADDRESS, true, byAddress);
                readContacts(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, false, byAddress);
                final List<ShareParticipant> matched = new ArrayList<ShareParticipant>();
                final Date now = new Date();
                List<String> emails = new ArrayList<String>();
                List<String> phones = new ArrayList<String>();
                // The split goes by whether the participant carries an e-mail, which only the
                // e-mail read sets here; the keys themselves are what is sent.
                for (Map.Entry<String, ShareParticipant> entry : byAddress.entrySet()) {
                    (entry.getValue().getEmail() != null ? emails : phones).add(entry.getKey());
                }
                MatchCallback callback = new MatchCallback() {
                    @Override
                    public void didCompleteContactRequest(Device device, HashMap<String, Object> results, Exception e) {
                        // A failed batch (results null) adds nothing, and the other batches still
                        // run.
                        if (results == null || !(results.get("matched_item") instanceof Map)) {
                            return;
                        }
                        Map<?, ?> matches = (Map<?, ?>) results.get("matched_item");
                        for (Map.Entry<?, ?> match : matches.entrySet()) {
                            // Only answer keys equal to a sent key (the e-mail as read, or the
                            // normalized phone) find a participant; any other key is ignored.
                            ShareParticipant participant = byAddress.get(match.getKey());
                            if (participant != null) {
                                MatchResult result = (MatchResult) match.getValue();
                                // The cloud user's id becomes the participant's resolved, user and
                                // shared id alike.
                                participant.setResolvedId(result.getUserId());
                                participant.setUserId(result.getUserId());
                                participant.setSharedId(result.getUserId());
                                participant.setMatchStatus(result.getMatchStatus());
                                // Every match of one run gets the same timestamp, taken before the
                                // first request.
                                participant.setMatchDate(now);
                                matched.add(participant);
                            }
                        }
                    }
                };
                // Batches of 50: for example, 120 e-mails go as [0,50), [50,100) and [100,120),
                // each copied into an array; phones follow in their own batches.
                for (int i = 0; i < emails.size(); i += 50) {
                    List<String> chunk = emails.subList(i, Math.min(i + 50, emails.size()));
                    matchContacts(callback, chunk.toArray(new String[0]), null);
                }
                for (int i = 0; i < phones.size(); i += 50) {
                    List<String> chunk = phones.subList(i, Math.min(i + 50, phones.size()));
                    matchContacts(callback, null, chunk.toArray(new String[0]));
                }
                // The library is left unchanged when nothing matched or no device is registered
                // under 8.
                Device cloud = DeviceManager.getInstance().getDevice(8);
                if (!matched.isEmpty() && cloud != null) {
                    // Flag 0x400 inserts the new participants, as the share view does with its own.
                    MediaLibrary.getInstance().reconcileShareParticipants(cloud.getDeviceId(), matched, null, null, 1024);
                }
            }
        };
        // Without a background thread the caller blocks through every network request.
        if (inBackground) {
            new Thread(work, "ContactMatch").start();
        } else {
            work.run();
        }
    }

    /**
     * One participant per address of the given kind, keyed by the address (phone numbers
     * normalized, as the cloud keys its answer).
     */
    private static void readContacts(ContentResolver resolver, Uri uri, String addressColumn, boolean isEmail,
                                     Map<String, ShareParticipant> byAddress) {
        // The projection order fixes the getString indexes below: 0 address, 1 contact id, 2
        // lookup key, 3 display name.
        String[] projection = {addressColumn, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.DISPLAY_NAME};
        Cursor cursor = resolver.query(uri, projection, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                // Rows with no address are skipped, so no participant is keyed by null or "".
                if (address == null || address.length() == 0) {
                    continue;
                }
                ShareParticipant participant = new ShareParticipant();
                if (isEmail) {
                    participant.setEmail(address);
                } else {
                    participant.setPhoneNumber(address);
                    // The participant keeps the number as stored, while the map key is stripped
                    // and normalized.
                    address = IMPUtil.normalizePhoneNumber(IMPUtil.stripPhoneNumber(address));
                }
                participant.setProperty(cursor.getString(1), ShareParticipant.contactId);
                participant.setProperty(cursor.getString(2), ShareParticipant.contactKey);
                // The whole display name goes into the first name.
                participant.setFirstName(cursor.getString(3));
                byAddress.put(address, participant);
            }
        } finally {
            cursor.close();
        }
    }

    /** Sends the addresses and calls back (on this thread) with the matches or the error. */
    public void matchContacts(MatchCallback callback, String[] emails, String[] phones) {
        CloudDevice device = (CloudDevice) DeviceManager.getInstance().getDevice(8);
        HashMap<String, Object> results = null;
        Exception error = null;
        HttpURLConnection connection = null;
        try {
            // Without a device or signed-in user the token is empty, and the request is still
            // sent.
            String token = (device != null && device.getUser() != null) ? device.getUser().getAccessToken() : "";
            UrlBuilder builder = new UrlBuilder(CloudEnvironment.getInstance().getServerUrl() + "/v1");
            builder.appendPath("/users/match");
            URL url = builder.build();
            Map<String, String> headers = new HashMap<String, String>();
            // Only the first four slots (method, host, path, query) are filled here; the array
            // then goes to addCommonAuthParams and, with the token, to addAuthHeaders, whose
            // headers map is copied onto the connection below.
            String[] commonAuth = new String[8];
            commonAuth[0] = "POST";
            commonAuth[1] = url.getHost();
            commonAuth[2] = url.getPath();
            commonAuth[3] = url.getQuery();
            HttpClientBase.addCommonAuthParams(commonAuth, url.getHost());
            HttpClientBase.addAuthHeaders(commonAuth, headers, "RPCToken " + token);

            JSONObject body = new JSONObject();
            // A null list is sent as an empty array, so each batch carries both "emails" and
            // "phones".
            body.put("emails", toArray(emails));
            body.put("phones", toArray(phones));

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
            // setRequestProperty runs after the copied headers, so this Content-Type replaces any
            // one they held.
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            // The body is written and closed before getResponseCode, which sends the request.
            out.close();

            int status = connection.getResponseCode();
            // Any status outside 200 to 299 counts as failure, for example 401 gives 401 / 100 =
            // 4.
            if (status / 100 != 2) {
                throw new Exception("Contact match failed: HTTP " + status);
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            JSONObject matched = answer.optJSONObject("matched_item");
            HashMap<String, MatchResult> map = new HashMap<String, MatchResult>();
            if (matched != null) {
                Iterator<String> keys = matched.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getJSONObject throws when a value is not an object, which turns the whole
                    // answer into an error.
                    map.put(key, new MatchResult(matched.getJSONObject(key)));
                }
            }
            // The callback gets "matched_item" as a map of MatchResult, empty when the answer
            // named none.
            results = new HashMap<String, Object>();
            results.put("matched_item", map);
        } catch (Exception e) {
            Logger.error("RP-Cloud", "Contact match failed", e);
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The call comes after the connection is closed, exactly once per request, whether it
        // succeeded or failed.
        callback.didCompleteContactRequest(device, results, error);
    }

    private static JSONArray toArray(String[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String v : values) {
                array.put(v);
            }
        }
        return array;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Bytes are collected until read returns -1 at end of stream and only then decoded, so a
        // UTF-8 character split across two buffers still decodes whole.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
