/*
 * Brings share participants' resolved ids up to date on a background thread and reports the
 * outcome once through an optional Callback. Participants are grouped by contact key, and a
 * group's known id is copied to members that lack one. Phones and emails of unresolved groups,
 * plus those of resolved ones when reconcileExisting is set, go to CloudContactMatcher in at most
 * two batches of 50, each awaited for up to 30 seconds. Results assign ids to unresolved groups;
 * resolved groups whose contacts neither matched nor went unanswered lose their ids. Every changed
 * participant is saved through MediaLibrary, and a participants-updated notification follows the
 * save. Cancellation stops work between steps and is reported through onCancelled.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.os.AsyncTask;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.cloud.CloudContactMatcher;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class RefreshShareParticipantsAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Participants sharing one contact key. matchedId holds the last non-null resolved id seen
     * among them, and is filled later by a match result.
     */
    class ParticipantGroup {
        String key;
        ArrayList<ShareParticipant> participants;
        String matchedId;

        public ParticipantGroup(String key) {
            this.key = key;
            this.participants = new ArrayList<>();
        }
    }

    interface Callback {
        void onFinished(Exception ex);
    }

    private final List<ShareParticipant> participants;
    private Callback callback;
    private final boolean reconcileExisting;

    /**
     * Constructor without a callback, so the outcome is not reported to anyone.
     */
    RefreshShareParticipantsAsyncTask(List<ShareParticipant> participants, boolean reconcileExisting) {
        this(participants, reconcileExisting, null);
    }

    RefreshShareParticipantsAsyncTask(List<ShareParticipant> participants, boolean reconcileExisting, Callback callback) {
        // Works on a copy, so later changes to the caller's list do not alter this run's input.
        this.participants = new ArrayList<>(participants);
        this.callback = callback;
        this.reconcileExisting = reconcileExisting;
    }

    @Override
    protected void onCancelled(Void v) {
        finish(v);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The params are passed along but never read.
        return reconcileParticipants(params);
    }

    protected Void reconcileParticipants(Void... params)
    {
        try {
            HashMap<String, ParticipantGroup> groups = new HashMap<>();
            // Groups by getContactKey, not by phone, despite the local name. A null key is allowed
            // and forms its own group.
            for (ShareParticipant p: participants) {
                String phone = p.getContactKey();
                String matchedId = p.getResolvedId();

                ParticipantGroup g = groups.get(phone);
                if (g == null) {
                    g = new ParticipantGroup(phone);
                    groups.put(phone, g);
                }
                g.participants.add(p);

                if (matchedId != null)
                    g.matchedId = matchedId;
            }

            HashMap<String, CloudContactMatcher.MatchResult> matchedItems = new HashMap<>();
            ArrayList<ShareParticipant> newParticipantsToReconcile = new ArrayList<>();

            HashMap<String, String> matchedToGroupMappings = new HashMap<>();
            HashMap<String, String> unmatchedToGroupMappings = new HashMap<>();
            ArrayList<String> normalizedLocalPhones = new ArrayList<>();
            ArrayList<String> emails = new ArrayList<>();

            HashMap<String, String> normedPhonesToPhones = new HashMap<>();
            HashSet<String> answeredItems = new HashSet<>();

            for (ParticipantGroup g: groups.values()) {
                // Members of an already resolved group either inherit its id or, with
                // reconcileExisting, have their contacts queued for a re-check. Re-checked
                // contacts are recorded only in matchedToGroupMappings, so results for them feed
                // the consolidation step rather than the update in the match callback.
                if (g.matchedId != null) {
                    for (ShareParticipant p: g.participants) {
                        String phone = p.getPhoneNumber();
                        String email = p.getEmail();
                        if (p.getResolvedId() == null) {
                            p.setResolvedId(g.matchedId);

                            if (phone != null) {
                                // Flag 512 marks a phone and 1024 an email on a participant that
                                // now has an id; the same pair is set after a fresh match.
                                p.addFlags(512);
                            }
                            if (email != null) {
                                p.addFlags(1024);
                            }

                            // Created participants need to be saved in the library.
                            newParticipantsToReconcile.add(p);
                        } else if (this.reconcileExisting) {
                            if (phone != null) {
                                String normalizedPhone = IMPUtil.normalizePhoneNumber(IMPUtil.stripPhoneNumber(phone));
                                normedPhonesToPhones.put(normalizedPhone, phone);
                                normalizedLocalPhones.add(normalizedPhone);
                                matchedToGroupMappings.put(normalizedPhone,g.key);
                            }
                            if (email != null) {
                                emails.add(email);
                                matchedToGroupMappings.put(email,g.key);
                            }

                        }
                    }
                } else {
                    for (ShareParticipant p: g.participants) {
                        String phone = p.getPhoneNumber();
                        String email = p.getEmail();
                        if (phone != null) {
                            // Phones are sent in normalized form, while unmatchedToGroupMappings
                            // is keyed by the raw phone. normedPhonesToPhones lets the callback
                            // convert a normalized result key back to the raw one.
                            String normalizedPhone = IMPUtil.normalizePhoneNumber(IMPUtil.stripPhoneNumber(phone));
                            normedPhonesToPhones.put(normalizedPhone, phone);
                            normalizedLocalPhones.add(normalizedPhone);
                            unmatchedToGroupMappings.put(phone, g.key);
                        }
                        if (email != null) {
                            emails.add(email);
                            unmatchedToGroupMappings.put(email, g.key);
                        }
                    }
                }
            }

            // Send only 50 at a time.

            int numRequests = 2;
            int numEmails = emails.size();
            int numPhones = normalizedLocalPhones.size();

            final Date now = new Date();

            // Each pass sends emails alone, or phones alone once every email has been sent, never
            // both together. Example: with 70 emails and 30 phones, pass one sends 50 emails and
            // pass two the remaining 20, so no phone is checked in this run. Sent items are
            // removed from the front of their list.
            for (int i = 0; i < numRequests && (numEmails != 0 || numPhones != 0); i++) {

                Iterator<String> iter;

                String[] emailsToMatch = null;
                String[] phonesToMatch = null;

                if (numEmails != 0) {
                    int numToCheck = Math.min(numEmails, 50);
                    emailsToMatch = new String[numToCheck];
                    iter = emails.iterator();
                    int j = 0;
                    while (iter.hasNext() && j < numToCheck) {
                        String e = iter.next();
                        emailsToMatch[j] = e;
                        iter.remove();
                        j++;
                    }
                } else{
                    int numToCheck = Math.min(numPhones,50);
                    phonesToMatch = new String[numToCheck];
                    iter = normalizedLocalPhones.iterator();
                    int j =0;
                    while (iter.hasNext() && j < numToCheck) {
                        String p = iter.next();
                        phonesToMatch[j] = p;
                        iter.remove();
                        j++;
                    }

                }

                if(isCancelled()) {
                    return null;
                }

                // The latch blocks this thread until the matcher's callback finishes. timedOut,
                // guarded by its own monitor, makes a callback that arrives after the 30-second
                // wait return without touching the shared maps.
                final CountDownLatch signal = new CountDownLatch(1);
                final boolean[] timedOut = new boolean[1];

                final String[] pToMatch = phonesToMatch;
                final String[] eToMatch = emailsToMatch;

                CloudContactMatcher.getInstance().matchContacts(new CloudContactMatcher.MatchCallback() {
                    @Override
                    public void didCompleteContactRequest(Device device, HashMap<String, Object> results, Exception e) {
                        synchronized (timedOut) {
                        if (timedOut[0]) return;

                        try {

                            HashMap<String, CloudContactMatcher.MatchResult> resultMap = new HashMap<>();
                            try {
                                if (results != null) {
                                    // A missing or wrongly typed "matched_item" entry is
                                    // swallowed, leaving resultMap empty. matchedItems keeps
                                    // results from every pass for the consolidation step.
                                    resultMap = (HashMap<String, CloudContactMatcher.MatchResult>) results.get("matched_item");
                                    matchedItems.putAll(resultMap);
                                }
                            } catch (Exception ignore) { }

                            for (Map.Entry<String, CloudContactMatcher.MatchResult> entryMatchResult : resultMap.entrySet()) {

                                // Result keys are normalized phones or emails. A key without a
                                // phone mapping is taken to be an email and used as is.
                                String origItem = normedPhonesToPhones.get(entryMatchResult.getKey());
                                if (origItem == null) {
                                    origItem = entryMatchResult.getKey();
                                }

                                String key = unmatchedToGroupMappings.get(origItem);

                                ParticipantGroup g = groups.get(key);
                                // Only groups still without an id are updated, so the first result
                                // for a group wins and later results for other members of that
                                // group are ignored.
                                if (g != null && g.matchedId == null) {

                                    // Update all participants in group

                                    CloudContactMatcher.MatchResult matchResult = entryMatchResult.getValue();
                                    String matchedId = matchResult.getUserId();

                                    for (ShareParticipant p : g.participants) {

                                        p.setResolvedId(matchedId);
                                        // All participants matched in this run share one timestamp
                                        // taken before the first request.
                                        p.setMatchDate(now);

                                        newParticipantsToReconcile.add(p);

                                        if (p.getAvatarUrl() == null) {
                                            p.setAvatarUrl(new URL(matchResult.getAvatarUrl()));
                                        }

                                        // Names from the match are copied only when flag 4 is
                                        // clear and the participant has no display name.
                                        if ((p.getFlags() & 4) == 0 && !IMPUtil.isNotEmpty(p.getDisplayName())) {
                                            p.setFirstName(matchResult.getFirstName());
                                            p.setLastName(matchResult.getLastName());
                                        }

                                        String phone = p.getPhoneNumber();
                                        String email = p.getEmail();

                                        if (phone != null) {
                                            p.addFlags(512);
                                        }
                                        if (email != null) {
                                            p.addFlags(1024);
                                        }

                                        p.setMatchStatus(matchResult.getMatchStatus());
                                    }

                                    g.matchedId = matchedId;
                                }
                            }
                            // Items count as answered only when the request returned results
                            // without an error, whether or not they matched. A failed or timed-out
                            // request leaves its items unanswered.
                            if (e == null && results != null) {
                                if (eToMatch != null) answeredItems.addAll(Arrays.asList(eToMatch));
                                if (pToMatch != null) answeredItems.addAll(Arrays.asList(pToMatch));
                            }
                        } catch (Exception ignore) { }

                        // Reached even after an exception inside the handler, so the waiting
                        // thread is released early instead of waiting out the timeout.
                        signal.countDown();
                        }
                    }
                }, eToMatch, pToMatch);

                // An InterruptedException here propagates to the outer catch and is reported
                // through the callback.
                if (!signal.await(30, TimeUnit.SECONDS)) {
                    synchronized (timedOut) {
                        timedOut[0] = true;
                    }
                }

                if(isCancelled()) {
                    return null;
                }

                // Refreshed from the shrinking lists, so the loop ends early once both are empty.
                numEmails = emails.size();
                numPhones = normalizedLocalPhones.size();
            }

            if (isCancelled()) {
                return null;
            }

            // Consolidate, there may be non-matching participants that now have ids
            try {

                // A previously matched group keeps its id if any member's phone or email appears
                // in this run's results or got no answer. If none does, every member loses its id,
                // gets match status 0 and flag 128 (with a phone) or 4 (without), and is queued for
                // saving.
                for (Map.Entry<String, String> toGroup : matchedToGroupMappings.entrySet()) {

                    // A group is visited once for each of its re-checked phones and emails.
                    ParticipantGroup g = groups.get(toGroup.getValue());
                    if (g != null) {

                        ArrayList<ShareParticipant> participantsToUpdate = new ArrayList<>();

                        for (ShareParticipant p : g.participants) {

                            boolean matchFound = false;

                            String phone = p.getPhoneNumber();
                            // A participant with both a phone and an email is judged by its
                            // normalized phone only.
                            String itemKey = phone != null ? IMPUtil.normalizePhoneNumber(IMPUtil.stripPhoneNumber(phone)) : p.getEmail();
                            CloudContactMatcher.MatchResult matchResult = matchedItems.get(itemKey);

                            // A queued contact that got no answer in this run keeps the group's id.
                            if (matchResult != null || (matchedToGroupMappings.containsKey(itemKey) && !answeredItems.contains(itemKey))) {
                                matchFound = true;
                            }

                            if (!matchFound) {
                                participantsToUpdate.add(p);
                            } else {
                                // Found match, all participants in group have ids
                                participantsToUpdate.clear();
                                break;
                            }
                        }

                        if (!participantsToUpdate.isEmpty()) {

                            // None of the group's contacts matched: drop the resolved id and reset the participants
                            for (ShareParticipant p : participantsToUpdate) {
                                p.setResolvedId(null);
                                p.setMatchStatus(0);
                                int resolveFlags = (p.getPhoneNumber() != null) ? 128 : 4;
                                p.addFlags(resolveFlags);
                            }
                            newParticipantsToReconcile.addAll(participantsToUpdate);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("RP-RealTimes", "Consolidate matched results with active participants failed", e);
            }

            if(isCancelled()) {
                return null;
            }

            // Save the participants that were matched or updated.
            if (!newParticipantsToReconcile.isEmpty()) {
                final MediaLibrary library = MediaLibrary.getInstance();
                try {
                    library.save(newParticipantsToReconcile, new MediaLibrarySaveListener() {
                        @Override
                        public void mediaLibraryDidSave(MediaLibrary library, Exception ex) {
                            // The notification carries the same list that was saved, including
                            // participants queued more than once.
                            MediaLibraryNotification.postParticipantsUpdated(newParticipantsToReconcile, this, null);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("RP-RealTimes", "Consolidate newParticipantsToReconcile failed", e);
                    // Rethrown so the outer catch passes the exception to the callback.
                    throw e;
                }
            }

            if(isCancelled()) {
                return null;
            }

            // All done.
            notifyCallback(null);

        } catch (Exception e) {
            notifyCallback(e);
        }

        return null;
    }

    protected void finish(Void v) {
        // Calls the base onCancelled directly, since the override above delegates here.
        super.onCancelled(v);
        notifyCallback(null);
    }

    /**
     * Clears the reference after the first report, so a later call from the cancellation path does
     * nothing.
     */
    private void notifyCallback(Exception e) {
        if (callback != null) {
            callback.onFinished(e);
            callback = null; // Release.
        }
    }
}
