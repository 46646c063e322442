package com.altarel.IMP.ui.viewcontroller.sharing;

import com.altarel.IMP.configuration.ConfigurationManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.sms.SmsIntentSender;
import com.altarel.IMP.sms.SmsManagerSender;
import com.altarel.IMP.sms.SmsSender;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.action.share.ShareParticipantsAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Shares media with phone recipients by text message: each entity is shared through the cloud
 * with the recipients' numbers, and its share link goes out as the message text. start() hands
 * the text to the messaging app; startWithSms() sends it through SmsManager. The listener hears
 * once every entity is done.
 */
final class ShareActionRunner {
    private final List<MediaEntity> entities;
    private final String note;
    private final ActionManager.ActionCompletionListener listener;

    private final List<MediaEntity> shared = new ArrayList<MediaEntity>();
    private final List<MediaEntity> failedMedia = new ArrayList<MediaEntity>();
    private final List<MediaEntity> failedShared = new ArrayList<MediaEntity>();
    private final List<Exception> errors = new ArrayList<Exception>();
    private int pending;

    /** @param note sent with each cloud share; may be null */
    ShareActionRunner(Set<MediaEntity> entities, String note, ActionManager.ActionCompletionListener listener) {
        this.entities = new ArrayList<MediaEntity>(entities);
        this.note = note;
        this.listener = listener;
    }

    /** The messaging app is opened with the text (target 16). */
    void start(List<ShareParticipant> participants) {
        run(participants, false);
    }

    /** The text is sent through SmsManager (target 512). */
    void startWithSms(List<ShareParticipant> participants) {
        run(participants, true);
    }

    private void run(final List<ShareParticipant> participants, final boolean direct) {
        synchronized (this) {
            pending = entities.size();
        }
        for (final MediaEntity entity : entities) {
            new ShareParticipantsAction(Collections.singleton(entity), direct ? 512 : 16, null, new ActionManager.ActionCompletionListener() {
                @Override
                public void actionManagerDidCompleteAction(ActionManager manager, int action, String link, List<MediaEntity> sharedMedia, List<MediaEntity> failed, List<MediaEntity> failedSharedMedia, List<Exception> shareErrors) {
                    if (link != null && shareErrors.isEmpty()) {
                        SmsSender sender = direct ? new SmsManagerSender(entity) : new SmsIntentSender(entity);
                        for (ShareParticipant participant : participants) {
                            sender.addRecipient(participant.getPhoneNumber());
                        }
                        if (ConfigurationManager.getInstance().isAuEnabled()) {
                            sender.formatKddiMessage(link);
                        } else {
                            sender.sendMessage(link);
                        }
                        sender.send();
                    }
                    synchronized (ShareActionRunner.this) {
                        shared.addAll(sharedMedia);
                        failedMedia.addAll(failed);
                        failedShared.addAll(failedSharedMedia);
                        errors.addAll(shareErrors);
                    }
                    done(manager, action);
                }
            }).share(participants, note);
        }
    }

    private void done(ActionManager manager, int action) {
        boolean last;
        synchronized (this) {
            last = --pending == 0;
        }
        if (last && listener != null) {
            listener.actionManagerDidCompleteAction(manager, action, null, shared, failedMedia, failedShared, errors);
        }
    }
}
