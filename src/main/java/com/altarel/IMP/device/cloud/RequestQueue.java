/*
 * Runs cloud requests on a fixed pool of two background threads; an opcode names each request and
 * a CloudRequest carries its target, params and callback. enqueue wraps the request in a
 * PendingRequest and submits it. The worker skips a request that was cancelled before it started;
 * otherwise perform sends one or more HTTP calls through an ExternalLinkRequest and hands the
 * outcome to the callback type that opcode expects. errorOf turns the client's last status and
 * error into the callback's Exception. The public static resolve methods, which perform also
 * calls, run the playback and share lookups synchronously on whatever thread calls them.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.pcmobile.PcMobileRequest;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the cloud device's requests, two at a time, in the background. Each request is named by
 * an opcode:
 * <pre>
 *   0, 10  playback URL of an item             205  authorise a share link
 *   3      delete an item                      206  drop a share sent to me
 *   5      rename an entity                    207  mark a share viewed
 *   6      update an item's metadata           208  block/unblock senders
 *   8      read an item's details              209  the people I share with
 *   9      log a user activity                 212-214  resolve shared media
 *   200    share an item                       300  create an album
 *   302    delete an album                     303  add to an album
 *   450    like/unlike                         451  comments, 473 likes
 *   452    a story, 453 stories                470-472  add, delete, edit a comment
 *   500    clear the badge count               501  mark a notification viewed
 *   600    sync now                            601  full refresh
 * </pre>
 * The outcome goes to the request's callback, whose type the opcode implies.
 */
public class RequestQueue {

    /** Answers a configuration request (CloudDevice.requestConfiguration). */
    public interface ConfigCallback {
        void onConfiguration(JSONObject configuration, Exception error);
    }

    private final PcMobileRequest endpoint;
    private final CloudDevice device;
    /**
     * At most two requests run at once. The rest wait in the executor's queue and start in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private volatile String syncToken;

    public RequestQueue(PcMobileRequest endpoint, CloudDevice device) {
        this.endpoint = endpoint;
        this.device = device;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void shutdown() {
        // shutdownNow interrupts running requests and drops the queued ones, so their callbacks
        // never run. Any later enqueue is refused by the executor with a
        // RejectedExecutionException.
        executor.shutdownNow();
    }

    /**
     * Returns at once with the handle used to cancel. A null request is replaced on the worker by
     * an empty CloudRequest, so opcodes that need no target, such as 500, 600 and 601, can be
     * queued without one.
     */
    public PendingRequest enqueue(final int opcode, final CloudRequest request) {
        final PendingRequest pending = new PendingRequest(opcode, request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked here and again before most callbacks. A request
                // cancelled while its HTTP call runs still reaches the server but reports nothing.
                if (!pending.isCancelled()) {
                    try {
                        perform(opcode, request == null ? new CloudRequest() : request, pending);
                    } catch (RuntimeException e) {
                        Logger.error("RP-Cloud", "request " + opcode + " failed", e);
                    }
                }
            }
        });
        return pending;
    }

    private ExternalLinkRequest client() {
        return endpoint.createClient();
    }

    private void perform(int opcode, CloudRequest request, PendingRequest pending) {
        // Each request makes one client and sends all of its calls through it. errorOf and the
        // status checks read that client's last status after sending.
        ExternalLinkRequest client = client();
        // targetId supplies the id for most paths. Opcodes that work on a media_entity param or on
        // a notification id build their path from those instead.
        String id = request.targetId();
        switch (opcode) {
            case 0:
            case 10:
                // Playback resolves right here, with no authorization argument, so a share's key
                // must come in params KEY_AUTH. There is no cancellation check, so the
                // RequestCallback runs even after cancel.
                resolvePlayback(request, null, endpoint, device, null);
                break;
            case 3:
                // request.option becomes the delete_option query value. Opcode 302 sends the same
                // call for an album.
                client.send("DELETE", "/media_info/" + id, "?delete_option=" + request.option, null, null);
                complete(request, client, pending);
                break;
            case 5:
            case 6:
                // Rename (5) and metadata update (6) share one PUT whose body is request.values
                // converted by toJson. The two differ only in the values the caller supplies.
                client.send("PUT", "/media_info/" + id, null, toJson(request.values), null);
                complete(request, client, pending);
                break;
            case 8: {
                String answer = client.send("GET", "/media_info/" + id, null, null, null);
                if (request.callback instanceof Device.QueryCallback && !pending.isCancelled()) {
                    HashMap<PropertyKey, Object> result = new HashMap<PropertyKey, Object>();
                    // Only the artwork URL of the parsed item is passed on. A non-200 status, or
                    // an answer that does not parse, gives an empty map together with errorOf's
                    // error.
                    if (answer != null && client.getLastStatusCode() == 200) {
                        MediaItem parsed = parseItem(answer);
                        if (parsed != null && parsed.getArtworkUrl() != null) {
                            result.put(MediaItem.PROPERTY_URL, parsed.getArtworkUrl());
                        }
                    }
                    ((Device.QueryCallback) request.callback).onQueryComplete(device, result, true, errorOf(client));
                }
                break;
            }
            case 9:
                // This call has no callback, so its outcome is never reported.
                client.send("POST", "/users/me/activity", null, toJson(request.params), null);
                break;
            case 200: {
                JSONObject body = new JSONObject();
                try {
                    JSONArray to = new JSONArray();
                    Object recipients = request.params.get("recipients");
                    if (recipients instanceof List) {
                        for (Object r : (List<?>) recipients) {
                            // A ShareRecipient is sent in its toJson form and anything else as its
                            // string. A recipients param that is not a List sends an empty array.
                            to.put(r instanceof ShareRecipient ? ((ShareRecipient) r).toJson() : String.valueOf(r));
                        }
                    }
                    body.put("recipients", to);
                    body.put("note", request.params.get("note"));
                } catch (JSONException e) {
                    Logger.warn("RP-Cloud", "share body: " + e.getMessage());
                }
                String answer = client.send("POST", "/media_info/" + id + "/share", null, body, null);
                if (request.callback instanceof Device.DataCallback && !pending.isCancelled()) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    // When the answer is JSON the map holds url, null if the answer has no url.
                    // Otherwise the map is empty.
                    if (answer != null) {
                        try {
                            data.put("url", new JSONObject(answer).optString("url", null));
                        } catch (JSONException e) {
                            // no link in the answer
                        }
                    }
                    ((Device.DataCallback) request.callback).onDataLoaded(device, data, errorOf(client));
                }
                break;
            }
            case 205: {
                Object link = request.params.get("KEY_URL");
                // A URL contributes its last path component as the share key; for example, a link
                // whose path ends in /s/k1 gives k1. Any other value is used as its string, so a
                // missing KEY_URL gives "null".
                String key = link instanceof URL ? ((URL) link).getLastPathComponent() : String.valueOf(link);
                String answer = client.send("GET", "/media_info/share/auth", null, null, "Share " + key);
                String mediaId = null;
                // mediaId stays null on any status other than 200, or when the body has no id.
                if (answer != null && client.getLastStatusCode() == 200) {
                    try {
                        mediaId = new JSONObject(answer).optString("id", null);
                    } catch (JSONException e) {
                        // not an item
                    }
                }
                if (request.callback instanceof ShareRequest.UrlCallback && !pending.isCancelled()) {
                    ((ShareRequest.UrlCallback) request.callback).onUrlResolved(mediaId, errorOf(client));
                }
                break;
            }
            case 206:
                // senderOf supplies this path segment: the item's owner id, else the sender_id
                // param, else the literal owner.
                client.send("DELETE", "/media_info/" + id + "/share/senders/" + senderOf(request) + "/me", null, null, null);
                complete(request, client, pending);
                break;
            case 207:
                client.send("POST", "/media_info/" + id + "/share/senders/" + senderOf(request) + "/me", null, new JSONObject(), null);
                complete(request, client, pending);
                break;
            case 208: {
                // Only an action of DELETE unblocks. Any other action, or none, blocks with a POST
                // that has an empty body.
                String method = "DELETE".equals(request.params.get("action")) ? "DELETE" : "POST";
                Object senders = request.params.get("senders");
                if (senders instanceof List) {
                    for (Object sender : (List<?>) senders) {
                        // One call is sent per sender. complete then reports from the status the
                        // client holds after the last call.
                        client.send(method, "/users/me/block/" + sender, null, method.equals("POST") ? new JSONObject() : null, null);
                    }
                }
                complete(request, client, pending);
                break;
            }
            case 209: {
                String answer = client.send("GET", "/users/me/referrals", null, null, null);
                List<ShareParticipant> participants = new ArrayList<ShareParticipant>();
                if (answer != null && client.getLastStatusCode() == 200) {
                    // The referrals answer is read as a SourcePage, and only its ownedParticipants
                    // are kept. A failed call gives an empty list along with the error.
                    SourcePage page = new SourcePage(device, 3, true);
                    page.parseText(answer);
                    participants.addAll(page.getChanges().ownedParticipants);
                }
                if (request.callback instanceof CloudDevice.ParticipantsCallback && !pending.isCancelled()) {
                    ((CloudDevice.ParticipantsCallback) request.callback).onParticipantsLoaded(device, participants, errorOf(client));
                }
                break;
            }
            case 212:
                resolveShareToken(request, endpoint, device);
                break;
            case 213:
                resolveSharedMedia(request, endpoint, device);
                break;
            case 214:
                resolveDefaultSharedMedia(request, endpoint, device);
                break;
            case 300: {
                JSONObject body = new JSONObject();
                try {
                    // With no type key in params the album is created as a collection.
                    body.put("type", request.params.containsKey("type") ? request.params.get("type") : "collection");
                    body.put("title", request.params.get("title"));
                    if (request.params.get("collection_ids") != null) {
                        // The collection_ids param is sent as the single element of a new array.
                        body.put("collection_ids", new JSONArray().put(request.params.get("collection_ids")));
                    }
                } catch (JSONException e) {
                    Logger.warn("RP-Cloud", "album body: " + e.getMessage());
                }
                String answer = client.send("POST", "/media_info", null, body, null);
                if (request.callback instanceof CloudDevice.AlbumCallback && !pending.isCancelled()) {
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    // Only a 201 answer is parsed into the new group. The map then carries
                    // media_entity, which is the group or null, and passes media_entities from
                    // params through unchanged.
                    MediaItemGroup group = answer != null && client.getLastStatusCode() == 201 ? parseGroup(answer) : null;
                    result.put("media_entity", group);
                    result.put("media_entities", request.params.get("media_entities"));
                    ((CloudDevice.AlbumCallback) request.callback).onResult(device, result, errorOf(client));
                }
                break;
            }
            case 302:
                client.send("DELETE", "/media_info/" + id, "?delete_option=" + request.option, null, null);
                complete(request, client, pending);
                break;
            case 303: {
                JSONArray ids = new JSONArray();
                Object children = request.params.get("CollectionChildren");
                if (children instanceof List) {
                    for (Object child : (List<?>) children) {
                        // Entities are sent by their persistent id, and any other value by its
                        // string.
                        ids.put(child instanceof MediaEntity ? ((MediaEntity) child).getPersistentId() : String.valueOf(child));
                    }
                }
                JSONObject body = new JSONObject();
                try {
                    body.put("ids", ids);
                } catch (JSONException e) {
                    Logger.warn("RP-Cloud", "collection body: " + e.getMessage());
                }
                Object collections = request.params.get("collection_ids");
                // collection_ids may be a List or a single value. A single value becomes a
                // one-element list, so the same ids body is posted once to each collection.
                List<?> targets = collections instanceof List ? (List<?>) collections : java.util.Collections.singletonList(collections);
                for (Object collection : targets) {
                    client.send("POST", "/media_info/" + collection + "/items", null, body, null);
                }
                complete(request, client, pending);
                break;
            }
            case 450: {
                // Only Boolean.TRUE likes, with a POST. A missing or false my_like unlikes with a
                // DELETE.
                boolean like = Boolean.TRUE.equals(request.params.get("my_like"));
                client.send(like ? "POST" : "DELETE", "/media_info/" + id + "/likes", null, like ? new JSONObject() : null, null);
                complete(request, client, pending);
                break;
            }
            case 451:
            case 473: {
                // the comments (451) or likes (473) of a shared item
                MediaEntity entity = (MediaEntity) request.params.get("media_entity");
                com.altarel.IMP.medialibrary.ShareEvent event = (com.altarel.IMP.medialibrary.ShareEvent) request.params.get("share_event");
                // params must hold media_entity as a MediaEntity; if it is absent, this line
                // throws, the worker logs the failure and no callback runs.
                String answer = client.send("GET", "/media_info/" + entity.getPersistentId() + (opcode == 451 ? "/comments" : "/likes"), null, null, null);
                JSONArray results = new JSONArray();
                if (answer != null && client.getLastStatusCode() == 200) {
                    try {
                        // A missing results key makes results null, and the loops below treat null
                        // as an empty list.
                        results = new JSONObject(answer).optJSONArray("results");
                    } catch (JSONException e) {
                        Logger.warn("RP-Cloud", "social list: " + e.getMessage());
                    }
                }
                // Checked once after the network call, and it covers both list callbacks.
                if (pending.isCancelled()) {
                    break;
                }
                if (opcode == 451 && request.callback instanceof CloudDevice.CommentListCallback) {
                    List<app.core.lib.social.Comment> comments = new ArrayList<app.core.lib.social.Comment>();
                    for (int i = 0; results != null && i < results.length(); i++) {
                        comments.add(new app.core.lib.social.Comment(results.optJSONObject(i)));
                    }
                    ((CloudDevice.CommentListCallback) request.callback).onCommentsLoaded(device, entity, event, comments, errorOf(client));
                } else if (opcode == 473 && request.callback instanceof CloudDevice.LikeListCallback) {
                    List<app.core.lib.social.Like> likes = new ArrayList<app.core.lib.social.Like>();
                    for (int i = 0; results != null && i < results.length(); i++) {
                        // Each like is built from its entry's string form, so an object entry
                        // arrives as its JSON text.
                        likes.add(new app.core.lib.social.Like(results.optString(i)));
                    }
                    ((CloudDevice.LikeListCallback) request.callback).onLikesLoaded(device, entity, event, likes, errorOf(client));
                }
                break;
            }
            case 470: {
                MediaEntity entity = (MediaEntity) request.params.get("media_entity");
                JSONObject body = new JSONObject();
                try {
                    body.put("text", request.params.get("my_comment"));
                } catch (JSONException e) {
                    Logger.warn("RP-Cloud", "comment body: " + e.getMessage());
                }
                String answer = client.send("POST", "/media_info/" + entity.getPersistentId() + "/comments", null, body, null);
                String commentId = null;
                // Only a 201 answer yields a comment id. Otherwise the callback gets null,
                // together with errorOf's error.
                if (answer != null && client.getLastStatusCode() == 201) {
                    try {
                        commentId = new JSONObject(answer).optString("id", null);
                    } catch (JSONException e) {
                        // no id
                    }
                }
                if (request.callback instanceof CloudDevice.CommentCallback && !pending.isCancelled()) {
                    ((CloudDevice.CommentCallback) request.callback).onCommentAdded(device, entity,
                            (com.altarel.IMP.medialibrary.ShareEvent) request.params.get("share_event"), commentId, errorOf(client));
                }
                break;
            }
            case 471: {
                MediaEntity entity = (MediaEntity) request.params.get("media_entity");
                // comment_id from params goes straight into the path, as it does for the edit in
                // 472.
                client.send("DELETE", "/media_info/" + entity.getPersistentId() + "/comments/" + request.params.get("comment_id"), null, null, null);
                complete(request, client, pending);
                break;
            }
            case 472: {
                MediaEntity entity = (MediaEntity) request.params.get("media_entity");
                JSONObject body = new JSONObject();
                try {
                    body.put("text", request.params.get("my_comment"));
                } catch (JSONException e) {
                    Logger.warn("RP-Cloud", "comment body: " + e.getMessage());
                }
                client.send("PUT", "/media_info/" + entity.getPersistentId() + "/comments/" + request.params.get("comment_id"), null, body, null);
                complete(request, client, pending);
                break;
            }
            case 500:
                client.send("POST", "/notifications/clear", null, new JSONObject(), null);
                complete(request, client, pending);
                break;
            case 501:
                // The notification id comes from request.headers under notificationID, not from
                // params.
                client.send("PUT", "/notifications/" + request.headers.get("notificationID"), null, new JSONObject(), null);
                complete(request, client, pending);
                break;
            case 600:
                // The sync runs through the device, and no callback is called from here.
                device.refreshMedia();
                break;
            case 601:
                // A full refresh differs from 600 only in clearing RefreshMediaThread's stored mod
                // dates before the same refreshMedia call.
                RefreshMediaThread.clearAllModDates();
                device.refreshMedia();
                break;
            default:
                // An opcode with no case here is only logged, and its callback is never called.
                Logger.warn("RP-Cloud", "request " + opcode + " is not handled by this queue");
                break;
        }
    }

    private static String senderOf(CloudRequest request) {
        if (request.item != null && request.item.getOwnerId() != null) {
            return request.item.getOwnerId();
        }
        Object sender = request.params.get("sender_id");
        // For example, a request with no item owner and no sender_id param gives the path segment
        // owner.
        return sender != null ? String.valueOf(sender) : "owner";
    }

    private static JSONObject toJson(android.content.ContentValues values) {
        JSONObject json = new JSONObject();
        if (values != null) {
            for (String key : values.keySet()) {
                try {
                    // A value that JSONObject refuses, such as a NaN double, is logged and left
                    // out of the body; the other values are still sent.
                    json.put(key, values.get(key));
                } catch (JSONException e) {
                    Logger.warn("RP-Cloud", "value " + key + ": " + e.getMessage());
                }
            }
        }
        return json;
    }

    private static JSONObject toJson(Map<String, Object> params) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            try {
                // Values other than strings, numbers and booleans are sent as String.valueOf. A
                // null therefore becomes the string "null", and a list becomes its toString text.
                json.put(e.getKey(), e.getValue() instanceof String || e.getValue() instanceof Number
                        || e.getValue() instanceof Boolean ? e.getValue() : String.valueOf(e.getValue()));
            } catch (JSONException ex) {
                Logger.warn("RP-Cloud", "param " + e.getKey() + ": " + ex.getMessage());
            }
        }
        return json;
    }

    /** The request's failure: the client's error, else an error for a failed status, else none. */
    static Exception errorOf(ExternalLinkRequest client) {
        int status = client.getLastStatusCode();
        // Any 2xx status counts as success, even if the client stored an error. Otherwise the
        // client's own exception comes first. Failing that, the status and response body become a
        // cloud error with code 1; for example, a 404 with no stored error gives
        // CloudErrorFactory.create(1, 404, body).
        if (status >= 200 && status < 300) {
            return null;
        }
        if (client.getLastError() != null) {
            return client.getLastError();
        }
        return CloudErrorFactory.create(1, status, client.getLastResponse());
    }

    private void complete(CloudRequest request, ExternalLinkRequest client, PendingRequest pending) {
        // Serves the opcodes whose only result is success or failure. A callback of any other type
        // is ignored.
        if (request.callback instanceof Device.OperationCallback && !pending.isCancelled()) {
            ((Device.OperationCallback) request.callback).onCompleted(device, errorOf(client));
        }
    }

    private MediaItem parseItem(String answer) {
        ParseResult result = parseSingle(answer);
        // Null when the answer held no item, including when parseSingle failed.
        return result.items.isEmpty() ? null : result.items.get(0);
    }

    private MediaItemGroup parseGroup(String answer) {
        ParseResult result = parseSingle(answer);
        return result.groups.isEmpty() ? null : result.groups.get(0);
    }

    /** Reads one media record through the listing parser. */
    private ParseResult parseSingle(String answer) {
        try {
            // Wraps the single record as a one-result listing, so the listing parser sees the
            // envelope it expects: an answer {"id":...} becomes
            // {"total":1,"start":0,"count":1,"results":[{"id":...}]}.
            String listing = "{\"total\":1,\"start\":0,\"count\":1,\"results\":[" + answer + "]}";
            org.apache.http.entity.StringEntity entity = new org.apache.http.entity.StringEntity(listing, "UTF-8");
            return new JSONtoValuesStream(device, null, 1, 0).parseEntity(entity);
        } catch (Exception e) {
            // Any failure, in encoding or parsing, gives an empty result, so parseItem and
            // parseGroup return null.
            return new ParseResult();
        }
    }

    // ---- requests that also run outside the queue --------------------------------------------

    /**
     * Resolves the playback URL of request.item (a share link's item signs with its share key in
     * params KEY_AUTH) and hands it to the request's RequestCallback.
     */
    public static void resolvePlayback(CloudRequest request, String authorization, PcMobileRequest endpoint, CloudDevice device,
            Object context) {
        // A KEY_AUTH entry overrides the authorization argument, even when its value is null.
        String auth = request.params.containsKey("KEY_AUTH") ? (String) request.params.get("KEY_AUTH") : authorization;
        String token = HttpClientBase.getRpcToken();
        // The stored token may carry the RPCToken scheme prefix, and the device info takes it
        // without the prefix: "RPCToken t1" becomes "t1".
        if (token != null && token.startsWith("RPCToken ")) {
            token = token.substring("RPCToken ".length());
        }
        // The URL finder asks for HLS and falls back to the MP4 download while HLS is not ready
        // (and the other way round), honouring the server's Retry-After.
        FileUrlRequest fileRequest = new FileUrlRequest(new FileUrlRequest.Entry(request.targetId(),
                new com.altarel.IMP.device.pcmobile.DeviceInfo(device.getIdentifier(), token, 8)),
                request.requestType != null ? request.requestType : HttpClientBase.RequestType.DOWNLOAD, request.option);
        HashMap<PropertyKey, Object> result = new HashMap<PropertyKey, Object>();
        // Reported as 2 unless an HLS URL is returned, in which case it is 1.
        int type = 2;
        Exception error = null;
        try {
            JSONObject json = new HttpClientURLFinder(new com.altarel.IMP.data.DeviceData(device.getIdentifier(), token, 8))
                    .fetchFileUrl(fileRequest, null, auth, true);
            // getString throws when the answer has no url. That failure, like any failure in the
            // finder, leaves the result map empty and passes the exception to the callback.
            result.put(MediaItem.PROPERTY_URL, new URL(json.getString("url")));
            // Read after fetchFileUrl, because the finder may change fileRequest.requestType when
            // it falls back between HLS and MP4.
            type = fileRequest.requestType == HttpClientBase.RequestType.CLOUD_HLS
                    || fileRequest.requestType == HttpClientBase.RequestType.PC_HLS ? 1 : 2;
        } catch (Exception e) {
            Logger.warn("RP-Cloud", "playback url: " + e);
            error = e;
        }
        // No cancellation is checked here, and only a RequestCallback is served.
        if (request.callback instanceof Device.RequestCallback) {
            ((Device.RequestCallback) request.callback).onRequestComplete(device, result, false, type, error);
        }
    }

    /**
     * Shared by opcodes 212 to 214. It fetches the record behind a share key and parses it as a
     * one-result listing. The first item wins, then the first group, then null.
     */
    private static void resolveShared(CloudRequest request, PcMobileRequest endpoint, CloudDevice device, String key) {
        ExternalLinkRequest client = endpoint.createClient();
        String answer = client.send("GET", "/media_info/share/auth", null, null, "Share " + key);
        MediaEntity entity = null;
        if (answer != null && client.getLastStatusCode() == 200) {
            try {
                String listing = "{\"total\":1,\"start\":0,\"count\":1,\"results\":[" + answer + "]}";
                ParseResult result = new JSONtoValuesStream(device, null, 1, 1)
                        .parseEntity(new org.apache.http.entity.StringEntity(listing, "UTF-8"));
                entity = !result.items.isEmpty() ? result.items.get(0) : (!result.groups.isEmpty() ? result.groups.get(0) : null);
            } catch (Exception e) {
                // A parse failure is stored on the client, and entity stays null.
                client.setLastError(e);
            }
        }
        // Runs on the caller's thread with no cancellation check.
        if (request.callback instanceof ShareRequest.ResolveCallback) {
            ((ShareRequest.ResolveCallback) request.callback).onResolved(entity, errorOf(client));
        }
    }

    /** The item a share token (params KEY_SHARE_TOKEN) opens. */
    public static void resolveShareToken(CloudRequest request, PcMobileRequest endpoint, CloudDevice device) {
        resolveShared(request, endpoint, device, String.valueOf(request.params.get("KEY_SHARE_TOKEN")));
    }

    /** A shared item (params media_id) opened with its share token. */
    public static void resolveSharedMedia(CloudRequest request, PcMobileRequest endpoint, CloudDevice device) {
        resolveShared(request, endpoint, device, String.valueOf(request.params.get("KEY_SHARE_TOKEN")));
    }

    /** A shared item (params media_id) opened with its share's id (params share_id). */
    public static void resolveDefaultSharedMedia(CloudRequest request, PcMobileRequest endpoint, CloudDevice device) {
        // Uses the share_id param as the key, where the two methods above use KEY_SHARE_TOKEN.
        resolveShared(request, endpoint, device, String.valueOf(request.params.get("share_id")));
    }
}
