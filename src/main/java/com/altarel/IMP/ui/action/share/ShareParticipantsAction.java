/*
 * Converts the participants into recipients, then starts one cloud share per entity and counts
 * completions in pending. Each callback or synchronous storage failure sorts its entity into the
 * result lists under the object's lock. The completion that brings pending to zero reports once to
 * the listener. Entities are shared in the order the given set iterates them.
 */
package com.altarel.IMP.ui.action.share;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.device.cloud.ShareRecipient;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.action.ActionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shares media entities with people through the cloud: each entity is shared (uploaded first when
 * only local) with the participants' addresses, and the listener hears once every entity is done.
 */
public class ShareParticipantsAction {
    private final List<MediaEntity> entities;
    private final int shareTargets;
    private final String message;
    private final ActionManager.ActionCompletionListener listener;

    /**
     * Outcome lists filled as shares complete, guarded by this object's lock, as are shareLink and
     * pending.
     */
    private final List<MediaEntity> shared = new ArrayList<MediaEntity>();
    private final List<MediaEntity> failedMedia = new ArrayList<MediaEntity>();
    private final List<MediaEntity> failedShared = new ArrayList<MediaEntity>();
    private final List<Exception> errors = new ArrayList<Exception>();
    private String shareLink;
    private int pending;

    /**
     * @param shareTargets the share target bits (see shareTargetForName), reported as the action
     */
    public ShareParticipantsAction(Set<MediaEntity> entities, int shareTargets, String message, ActionManager.ActionCompletionListener listener) {
        this.entities = new ArrayList<MediaEntity>(entities);
        this.shareTargets = shareTargets;
        this.message = message;
        this.listener = listener;
    }

    /**
     * The bit of a share target name (with or without the "share.target." prefix, any case): 1
     * contacts/email, 2 Facebook, 4 Twitter, 8 link, 16 SMS/message, 32 LINE, 64 KakaoTalk, 128
     * WhatsApp, 256 Pinterest, 512 direct SMS, 1024 Instagram; 0 for null or an unknown name.
     */
    public static int shareTargetForName(String name) {
        if (name == null) {
            return 0;
        }
        // Locale.US keeps lowercasing independent of the device language. Example:
        // "share.target.WhatsApp" becomes "whatsapp" and gives 128, and "WhatsApp" alone gives the
        // same.
        String key = name.toLowerCase(Locale.US);
        if (key.startsWith("share.target.")) {
            key = key.substring("share.target.".length());
        }
        if (key.equals("contacts") || key.equals("email")) {
            return 1;
        } else if (key.equals("facebook")) {
            return 2;
        } else if (key.equals("twitter")) {
            return 4;
        } else if (key.equals("link") || key.equals("copylink")) {
            return 8;
        } else if (key.equals("sms") || key.equals("message")) {
            return 16;
        } else if (key.equals("line")) {
            return 32;
        } else if (key.equals("kakaotalk")) {
            return 64;
        } else if (key.equals("whatsapp")) {
            return 128;
        } else if (key.equals("pinterest")) {
            return 256;
        } else if (key.equals("smsdirect")) {
            return 512;
        } else if (key.equals("instagram")) {
            return 1024;
        }
        return 0;
    }

    /**
     * Shares every entity with the participants, the note going with each share. The listener gets
     * the last share link as info1.
     */
    public void share(List<ShareParticipant> participants, String note) {
        // The device of type 8 is cast to CloudDevice, so it has to be one.
        CloudDevice cloud = (CloudDevice) DeviceManager.getInstance().getDevice(8);
        List<ShareRecipient> recipients = new ArrayList<ShareRecipient>();
        for (ShareParticipant participant : participants) {
            // A participant with an email is reached by email; otherwise the phone number is used
            // with type "phone".
            boolean isEmail = participant.getEmail() != null;
            recipients.add(new ShareRecipient(isEmail ? participant.getEmail() : participant.getPhoneNumber(),
                    isEmail ? "email" : "phone", participant.getRealtimesUserId()));
        }
        // pending is set to the full count before any share starts, so a callback that finishes
        // while the loop is still running cannot bring it to zero early.
        synchronized (this) {
            pending = entities.size();
        }
        // With no entities the listener is told at once, with empty lists and a null link.
        if (entities.isEmpty()) {
            report();
            return;
        }
        for (final MediaEntity entity : entities) {
            try {
                cloud.shareEntity(entity, recipients, note, message, null, new Device.DataCallback() {
                    @Override
                    public void onDataLoaded(Device device, HashMap<String, Object> data, Exception err) {
                        synchronized (ShareParticipantsAction.this) {
                            if (err != null) {
                                failedShared.add(entity);
                                errors.add(err);
                            } else {
                                shared.add(entity);
                                // shareLink is overwritten by each successful share that returns a
                                // url, so the last one to complete wins, which need not be the
                                // last entity.
                                if (data != null && data.get("url") != null) {
                                    shareLink = (String) data.get("url");
                                }
                            }
                        }
                        done();
                    }
                });
            } catch (NotEnoughStorageException e) {
                synchronized (this) {
                    failedMedia.add(entity);
                    failedShared.add(entity);
                    errors.add(e);
                }
                done();
            }
        }
    }

    private void done() {
        boolean last;
        synchronized (this) {
            // The decrement is done under the lock so concurrent completions each see a distinct
            // value; only the one reaching zero reports, and it does so outside the lock.
            last = --pending == 0;
        }
        if (last) {
            report();
        }
    }

    private void report() {
        if (listener != null) {
            // The result lists are passed as they are, not copied, and shareTargets goes in as the
            // action value.
            listener.actionManagerDidCompleteAction(ActionManager.getInstance(), shareTargets, shareLink,
                    shared, failedMedia, failedShared, errors);
        }
    }
}
