package com.altarel.IMP.device.cloud;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.URL;

import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One or more pages of a cloud media source read into a ChangeSet. Sources 0 and 1 (my media, media
 * shared to me) are media listings read as a stream; sources 2 and 3 (who shares with me, whom I
 * share with) are participant listings read as text.
 */
public class SourcePage {

    private final CloudDevice device;
    private final int sourceIndex;
    private final boolean full;
    private final ChangeSet changes = new ChangeSet();
    private int total;
    private int count;
    private JSONObject counts;

    public SourcePage(CloudDevice device, int sourceIndex, boolean full) {
        this.device = device;
        this.sourceIndex = sourceIndex;
        this.full = full;
    }

    /** Reads a media listing page. */
    public void parseEntity(HttpEntity entity) {
        if (entity == null) {
            count = 0;
            return;
        }
        JSONtoValuesStream stream = new JSONtoValuesStream(device, null, 0, sourceIndex);
        ParseResult result = stream.parseEntity(entity);
        total = stream.getTotalCount();
        count = stream.getItemCount();
        // the library deletes the records of entities/itemGroups and stores those of items/groups
        changes.entities.addAll(result.deletedItems);
        changes.items.addAll(result.items);
        changes.itemGroups.addAll(result.deletedGroups);
        changes.groups.addAll(result.groups);
    }

    /** Reads a participants listing page ({"total", "count", "results", optional "counts"}). */
    public void parseText(String text) {
        count = 0;
        if (text == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            total = json.optInt("total", 0);
            counts = json.optJSONObject("counts");
            JSONArray results = json.optJSONArray("results");
            int n = results != null ? results.length() : 0;
            for (int i = 0; i < n; i++) {
                JSONObject p = results.getJSONObject(i);
                ShareParticipant participant = new ShareParticipant();
                participant.setUserId(p.optString("user_id", p.optString("id", null)));
                participant.setSharedId(p.optString("id", null));
                participant.setEmail(p.optString("email", null));
                participant.setFirstName(p.optString("first_name", null));
                participant.setLastName(p.optString("last_name", null));
                participant.setMdn(p.optString("mdn", null));
                participant.setProperty(p.optString("event_id", null), ShareEvent.eventId);
                participant.setOwnerId(device.getUser() != null ? device.getUser().getCloudId() : null); // the account, as the library reads it
                if (p.has("image_url")) {
                    participant.setImageUrl(new URL(p.getString("image_url")));
                }
                if (p.has("mod_date")) {
                    participant.setLastModificationDate(new Date(p.getLong("mod_date")));
                }
                // the media the participant shares with me
                JSONArray media = p.optJSONArray("media_ids");
                for (int j = 0; media != null && j < media.length(); j++) {
                    MediaItem entity = new MediaItem();
                    entity.setPersistentId(media.getString(j));
                    entity.setDeviceId(device.getId());
                    participant.addSharedEntity(entity);
                }
                // the library reconciles the listed participants in and the deleted ones out
                if (!"deleted".equals(p.optString("status"))) {
                    changes.ownedParticipants.add(participant);
                } else {
                    changes.participants.add(participant);
                }
            }
            count = json.optInt("count", n);
        } catch (JSONException e) {
            count = 0;
        }
    }

    public ChangeSet getChanges() {
        return changes;
    }

    public int getTotal() {
        return total;
    }

    /** How many records the last page held. */
    public int getCount() {
        return count;
    }

    public boolean isFull() {
        return full;
    }

    public boolean hasCounts() {
        return counts != null;
    }

    /** The server's counts against the library's: photos with collections, other media, videos. */
    public boolean countsMatch(long photosAndContainers, long others, long videos) {
        return counts == null
                || (counts.optLong("photos", 0) + counts.optLong("containers", 0) == photosAndContainers
                && counts.optLong("other", 0) == others
                && counts.optLong("videos", 0) == videos);
    }

    /**
     * The error an answer's body describes: the message type is 7000000 + status * 100 + the
     * numeric sub-code (a 400 with sub-code 3, a too old since date, gives 7040003). Null for a
     * body that is not an error.
     */
    public static DeviceException createError(int range, HttpEntity entity, int status) {
        if (entity == null) {
            return null;
        }
        try {
            String body = EntityUtils.toString(entity, "UTF-8");
            JSONObject json = new JSONObject(body);
            int subcode = 0;
            try {
                subcode = Integer.parseInt(json.optString("subcode", "0"));
            } catch (NumberFormatException e) {
                subcode = 0;
            }
            return new DeviceException(7000000 + status * 100 + subcode, json.optString("field", ""),
                    json.optString("message", CloudErrorFactory.DEFAULT_MESSAGE));
        } catch (Exception e) {
            return null;
        }
    }
}
