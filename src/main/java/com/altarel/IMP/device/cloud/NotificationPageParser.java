/*
 * Turns one JSON page of account notifications into library Notification objects and keeps that
 * page's paging fields for the caller. Construct it with a country code and library key, call
 * parse with each page's text, then read the list and the mod date, sequence, page index, token
 * and has-more flag through the getters. Every parse appends to the same list, so a second page
 * adds to the first, while the paging fields always describe the latest page parsed.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.SharedItemNotification;
import com.altarel.IMP.medialibrary.SocialNotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one page of the account's notifications ({"results": [...], "mod_date", "sequence",
 * "page_index", "page_token", "has_more"}) into library Notifications. Unread notifications carry
 * flag 2.
 */
public class NotificationPageParser {

    private final String countryCode;
    private final String libraryKey;
    /**
     * Filled by parse and never cleared; getNotifications returns this same list, not a copy.
     */
    private final List<Notification> notifications = new ArrayList<Notification>();
    private long libModDate;
    private int sequence;
    private int pageIndex;
    private String pageToken;
    private boolean morePages;

    public NotificationPageParser(String countryCode, String libraryKey) {
        this.countryCode = countryCode;
        this.libraryKey = libraryKey;
    }

    public void parse(String text) throws JSONException {
        // A null page returns at once, so the list and the paging fields keep whatever an earlier
        // parse left.
        if (text == null) {
            return;
        }
        JSONObject json = new JSONObject(text);
        // Missing keys fall back to 0, null or false. A page with no paging fields therefore reads
        // as the last page, because has_more becomes false.
        libModDate = json.optLong("mod_date", 0L);
        sequence = json.optInt("sequence", 0);
        pageIndex = json.optInt("page_index", 0);
        pageToken = json.optString("page_token", null);
        morePages = json.optBoolean("has_more", false);
        JSONArray results = json.optJSONArray("results");
        // Testing results for null in the loop condition lets a page without a results array add
        // nothing instead of failing.
        for (int i = 0; results != null && i < results.length(); i++) {
            // An entry that is not an object throws JSONException out of parse. The entries before
            // it on this page have already been added to the list.
            JSONObject n = results.getJSONObject(i);
            // the library reads records back by their class, so each is one it can build: a share, or a comment or like
            Notification notification = "share".equals(n.optString("type")) ? new SharedItemNotification() : new SocialNotification();
            notification.setId(n.optString("id"));
            notification.setNotificationsName(n.optString("type", null));
            notification.setTitle(n.optString("message", null));
            notification.setUserId(n.optString("sender_id", null));
            notification.setFirstName(n.optString("first_name", null));
            notification.setLastName(n.optString("last_name", null));
            notification.setMediaEntityPid(n.optString("media_id", null));
            // Both dates are epoch milliseconds. A missing create_date or mod_date gives new
            // Date(0), not null.
            notification.setActivityDate(new Date(n.optLong("create_date", 0L)));
            notification.setLastModificationDate(new Date(n.optLong("mod_date", 0L)));
            // Only the status "unread" sets flag 2. Any other status, or no status at all, gives
            // 0.
            notification.setFlags("unread".equals(n.optString("status")) ? 2 : 0);
            notifications.add(notification);
        }
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public long getLibModDate() {
        return libModDate;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean hasMorePages() {
        return morePages;
    }

    public String getPageToken() {
        return pageToken;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getLibraryKey() {
        return libraryKey;
    }
}
