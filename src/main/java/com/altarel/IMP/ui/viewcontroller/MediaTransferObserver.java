/*
 * Keeps a progress bar, status text and remaining-time text on a Display in step with the
 * transfers of one media entity. setMediaEntity and setDisplay both go through
 * syncProgressDisplay. When both are set, it subscribes to transfer notifications, fetches the
 * entity's transfers from TransferManager and draws or hides the bar; otherwise it unsubscribes.
 * handleNotification keeps only transfers that sameMediaEntities matches to the entity and posts
 * them to the main looper, where transferStateDidChange and transferDidChangeProgress redraw
 * through updateProgressBarForTransfers. The finished and maximum transfer counters carry over
 * between redraws, so overall progress keeps counting transfers that have left the list.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import unnamed.TransferManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.util.List;

public class MediaTransferObserver implements NotificationListener {
    /**
     * A running set whose average monitor progress falls below this is treated as stalling, and
     * getStatusForTransfers then keeps its initial no-connection status.
     */
    private static final float STALLING_TRANSFER_RATE_THRESHOLD = 1; // bytes per second
    /**
     * 20 KiB per second; a running set whose average monitor speed is below this gets the slow
     * status, which brings the slow bar color and the slow suffix.
     */
    private static final float SLOW_TRANSFER_RATE_THRESHOLD = 20 * 1024; // bytes per second
    private static final float SLOW_TRANSFER_REMAINING_TIME_LIMIT = 5; // in seconds

    /**
     * getStatusForTransfers always reports IMPERATIVE_LEVEL_NONE through its out-parameter.
     */
    private static final int IMPERATIVE_LEVEL_NONE = 0x0;
    private static final int IMPERATIVE_LEVEL_SOME = 0x1;
    private static final int IMPERATIVE_LEVEL_ALL = 0x2;

    /**
     * Status codes chosen by getStatusForTransfers, which pick both the bar color and the status
     * message. getStatusForTransfers can also return -1, which no case here matches, giving a null
     * message and the normal color.
     */
    private static final int TRANSFER_STATUS_RUNNING = 0x0;
    private static final int TRANSFER_STATUS_SLOW = 0x1;
    private static final int TRANSFER_STATUS_PAUSED_NO_CONNECTION = 0x2;
    private static final int TRANSFER_STATUS_PAUSED_WIFI = 0x3;
    private static final int TRANSFER_STATUS_PAUSED_STREAMING = 0x4;
    private static final int TRANSFER_STATUS_PAUSED_QUEUED = 0x5;
    private static final int TRANSFER_STATUS_QUEUED = 0x6;
    private static final int TRANSFER_STATUS_WAITING = 0x7;
    private static final int TRANSFER_STATUS_TRANSCODING = 0x8;

    /**
     * Bit flags read from Display.getTransferDisplayOptions; LONG_STATUS_TEXT makes
     * updateProgressBarForTransfers ask for the long wording.
     */
    public static final int TRANSFER_DISPLAY_OPTION_NONE = 0x0;
    public static final int TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT = 0x1;

    /**
     * Number of frames in the waiting animation; each frame has the same width, made of dots plus
     * padding.
     */
    private static final int WAIT_CYCLE_LENGTH = 4;

    private Display mDisplay;
    /**
     * Volatile because handleNotification reads it on whatever thread posts the notification.
     */
    private volatile MediaEntity mMediaEntity;
    private boolean mIsObserving;
    private Handler mHandler;

    /**
     * Number of transfers counted as done since the last reset, derived in
     * getOverallProgressForTransfers from how far the list has shrunk below the maximum.
     */
    private int mNumOfFinishedTransfers;
    /**
     * Largest finished-plus-running total seen since the last reset; it is the denominator of
     * overall progress.
     */
    private int mMaxNumOfTransfers;

    /**
     * Current frame of the waiting animation, advanced once per waiting message.
     */
    private int mWaitCycle;

    /**
     * filterTransfersForDisplay lets the view choose which transfers count; if it returns an empty
     * list, updateProgressBarForTransfers leaves the display as it was.
     */
    public interface Display {
        public void hideTransferProgress(boolean bHide, boolean bAnimate);

        public void setTransferProgressBarColor(int color);

        public void setTransferStatusText(String text);

        public void setTransferInfoText(String text);

        public void setTransferProgress(float progress, boolean bAnimate);

        public void setTransferPercentText(String text);

        public void setShouldShowCancelIcon(boolean value);

        public List<Transfer> filterTransfersForDisplay(List<Transfer> transfers);

        public int getTransferDisplayOptions();
    }

    public MediaTransferObserver() {
        mNumOfFinishedTransfers = 0;
        mMaxNumOfTransfers = 0;

        mWaitCycle = 0;

        // Bound to the main looper, so notification callbacks redraw the display on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void handleNotification(String notification, Object observed, Object info) {
        // Local copies let the null checks and the later use see the same values even if another
        // thread swaps the fields meanwhile.
        final MediaEntity mediaEntity = mMediaEntity;
        final Display display = mDisplay;

        if (mediaEntity == null || display == null || TransferManager.getInstance() == null) {
            return;
        }

        if ("transfer.state.change" == notification) {
            final Transfer transfer = (Transfer)info;
            // Filtering here on the notifying thread means unrelated transfers post nothing to the
            // main thread.
            if (sameMediaEntities(mediaEntity, transfer.getMediaItem())) {
                // The posted redraw reads mMediaEntity again when it runs, and that may differ
                // from the entity checked here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        transferStateDidChange(transfer);
                    }
                });
            }
        } else if ("transfer.progress" == notification) {
            final Transfer transfer = (Transfer)info;
            if (sameMediaEntities(mediaEntity, transfer.getMediaItem())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        transferDidChangeProgress(transfer);
                    }
                });
            }
        }
    }

    /**
     * Setting the same display again does nothing; a new or null one triggers a full re-sync,
     * including subscription changes.
     */
    public void setDisplay(Display display) {
        if (mDisplay != display) {
            mDisplay = display;
            syncProgressDisplay();
        }
    }

    public Display getDisplay() {
        return mDisplay;
    }

    /**
     * A new entity clears both counters so overall progress starts over, then re-syncs; null
     * unsubscribes.
     */
    public void setMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != mMediaEntity) {
            mMediaEntity = mediaEntity;
            mNumOfFinishedTransfers = 0;
            mMaxNumOfTransfers = 0;
            syncProgressDisplay();
        }
    }

    public MediaEntity getMediaEntity() {
        return mMediaEntity;
    }

    /**
     * Returns true if two media entities can be considered the same in the context of displaying progress.
     *
     * @param entityA First media entity
     * @param entityB Second media entity
     * @return true if they can be equated for progress display purposes
     */
    private boolean sameMediaEntities(MediaEntity entityA, MediaEntity entityB) {
        // identity comparison
        if (entityA == entityB) {
            return true;
        }

        // if either one is null, it's not the same
        if (entityA == null || entityB == null) {
            return false;
        }

        // if the database IDs match, it's the same
        long idA = entityA.getDatabaseId();
        long idB = entityB.getDatabaseId();
        // Zero is treated as having no database id, so two entities whose ids are both zero never
        // match on this step.
        if (idA != 0 && idB != 0 && idA == idB) {
            return true;
        }

        // if the global persistent IDs match, it's the same
        String globalPersistentIdA = entityA.getGlobalPersistentId();
        String globalPersistentIdB = entityB.getGlobalPersistentId();
        if (globalPersistentIdA != null && globalPersistentIdA.equals(globalPersistentIdB)) {
            return true;
        }

        // if either entity is a searchable one and the other's global persistent ID starts with its persistent ID, it's a match
        String persistentIdA = entityA.getPersistentId();
        String persistentIdB = entityB.getPersistentId();
        // For example, a searchable entity with persistent id "abc" matches one whose global
        // persistent id is "abc123".
        if (entityA.isSearchable() && globalPersistentIdB != null && persistentIdA != null
                && globalPersistentIdB.startsWith(persistentIdA)) {
            return true;
        }
        if (entityB.isSearchable() && globalPersistentIdA != null && persistentIdB != null
                && globalPersistentIdA.startsWith(persistentIdB)) {
            return true;
        }

        // if one being a group has the other's IDs, they match
        if (entityA instanceof MediaItemGroup && (entityB instanceof MediaItem)) {

            MediaItemGroup groupA = (MediaItemGroup) entityA;
            MediaItem itemB = (MediaItem) entityB;

            if (doesGroupContainsMediaItem(groupA, itemB)) {
                return true;
            }
        }
        if (entityA instanceof MediaItem && (entityB instanceof MediaItemGroup)) {
            MediaItem itemA = (MediaItem) entityA;
            MediaItemGroup groupB = (MediaItemGroup) entityB;

            if (doesGroupContainsMediaItem(groupB, itemA)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTransferManagerPaused() {
        return TransferManager.getInstance().isPaused();
    }

    /**
     * Scans the group's items for an equal global persistent id and stops at the first hit; an
     * item with a null id never matches.
     */
    private boolean doesGroupContainsMediaItem(MediaItemGroup group, MediaItem item) {
        String persistentIdB = item.getGlobalPersistentId();
        boolean isItemMatchingAnyChild = false;

        if (persistentIdB != null) {
            for (MediaItem subItem : group.getItems()) {
                String persistentIdA = subItem.getGlobalPersistentId();
                if (persistentIdA != null && persistentIdA.equals(persistentIdB)) {
                    isItemMatchingAnyChild = true;
                    break;
                }
            }

        }

        return isItemMatchingAnyChild;
    }

    /**
     * Only statusCode decides the color: slow gets the slow color, the three paused codes listed
     * first get the suspended color, and every other code, including -1, gets the normal color.
     */
    private int getStatusBarColorWithProgress(float progress, int transferImperativeLevel,
            int transferDataUsagePolicy, int statusCode) {
        Resources resources = App.getInstance().getResources();

        int progressColor;

        switch (statusCode) {
            case TRANSFER_STATUS_SLOW:
                progressColor = resources.getColor(R.color.transfer_progress_slow);
                break;
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                progressColor = resources.getColor(R.color.transfer_progress_suspended);
                break;
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_TRANSCODING:
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_QUEUED:
            default:
                progressColor = resources.getColor(R.color.transfer_progress_normal);
                break;
        }

        return progressColor;
    }

    private void onFbUploadFinished() {
        updateProgressBarVisibility(true, true);
    }

    /**
     * Rounds up, so any started progress shows at least 1%: 0.001 gives ceil(0.1) = 1, shown as
     * "1%".
     */
    private String getProgressPercent(float progress) {
        int percent = (int)Math.ceil(progress * 100);
        return percent + "%";
    }

    /**
     * Draws the bar for a single progress value with the normal color and sharing text, shows it
     * with animation, hides the cancel icon, and sets the progress without animation.
     */
    private void updateProgressBarForFbTransfer(Float progress) {
        if (mDisplay == null) {
            return;
        }

        Resources resources = App.getInstance().getResources();
        int statusBarColor = resources.getColor(R.color.transfer_progress_normal);
        String statusText = resources.getString(R.string.mto_sharing);
        String percentText = getProgressPercent(progress);

        mDisplay.setShouldShowCancelIcon(false);

        mDisplay.hideTransferProgress(false, true);

        mDisplay.setTransferProgressBarColor(statusBarColor);
        mDisplay.setTransferStatusText(statusText);
        mDisplay.setTransferPercentText(percentText);

        float startValue = progress;

        mDisplay.setTransferProgress(startValue, false);
    }

    /**
     * Main redraw path. It derives the status, overall progress, color, time text and status text
     * from the filtered list, then pushes all of them to the display. Bar visibility is left to
     * the callers.
     */
    private void updateProgressBarForTransfers(List<Transfer> transfers) {
        if (mDisplay == null) {
            return;
        }

        List<Transfer> filteredTransfers = mDisplay.filterTransfersForDisplay(transfers);
        // Returning on an empty list also keeps getOverallProgressForTransfers from running when
        // mMaxNumOfTransfers could still be zero.
        if (filteredTransfers.isEmpty()) {
            return;
        }

        // One-element arrays serve as out-parameters that getStatusForTransfers fills.
        int[] transferDataUsagePolicy = new int[1];
        int[] transferImperativeLevel = new int[1];
        int[] deviceType = new int[1];
        int statusCode = getStatusForTransfers(filteredTransfers, transferDataUsagePolicy,
                transferImperativeLevel, deviceType);

        float progress = getOverallProgressForTransfers(filteredTransfers);

        int statusBarColor = getStatusBarColorWithProgress(progress, transferDataUsagePolicy[0],
                transferImperativeLevel[0], statusCode);

        String infoText = null;
        // Waiting and no-connection states show no remaining time; for other states the text is
        // still null when no transfer is monitor-idle.
        if (statusCode != TRANSFER_STATUS_WAITING && statusCode != TRANSFER_STATUS_PAUSED_NO_CONNECTION) {
            infoText = getTimeRemainingTextForTransfers(filteredTransfers);
        }
        String statusText;
        if ((mDisplay.getTransferDisplayOptions() & TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT) != 0) {
            statusText =
                    getStatusMessageWithProgress(progress, transferDataUsagePolicy[0], transferImperativeLevel[0],
                            statusCode, deviceType[0], true);
        } else {
            statusText =
                    getStatusMessageWithProgress(progress, transferDataUsagePolicy[0], transferImperativeLevel[0],
                            statusCode, deviceType[0], false);
        }
        String percentText = null;
        // Only the waiting status needs a separate percent; the running and slow messages already
        // carry it inline.
        if (statusCode == TRANSFER_STATUS_WAITING) {
            percentText = getProgressPercent(progress);
        }

        mDisplay.setTransferProgressBarColor(statusBarColor);
        mDisplay.setTransferStatusText(statusText);
        mDisplay.setTransferInfoText(infoText);
        mDisplay.setTransferPercentText(percentText);
        mDisplay.setTransferProgress(progress, false);
    }

    private String getStatusMessageWithProgress(float progress, int transferDataUsagePolicy,
            int transferImperativeLevel, int statusCode, int deviceType, boolean longVersion) {
        Resources resources = App.getInstance().getResources();
        // The leading space lets the percent follow a verb directly, as in the purpose text
        // followed by " 42%".
        String progressText = " " + getProgressPercent(progress);
        String string = null;
        int stringResourceId;

        switch (statusCode) {
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_TRANSCODING:
                // A count of 0 selects the ongoing wording from
                // getStatusMessageForTransferPurpose.
                string = getStatusMessageForTransferPurpose(transferDataUsagePolicy, longVersion, 0,
                        deviceType) + progressText;
                break;
            case TRANSFER_STATUS_SLOW:

                stringResourceId = (longVersion ? R.string.mto_slow_connection : R.string.mto_slow);
                string =
                        getStatusMessageForTransferPurpose(transferDataUsagePolicy, longVersion, 0, deviceType)
                                + progressText
                                + ": " + resources.getString(stringResourceId);
                break;
            case TRANSFER_STATUS_QUEUED:
                string =
                        resources.getString(R.string.mto_waiting_to, getStatusMessageForTransferPurpose(
                                transferDataUsagePolicy, longVersion, 2, deviceType));
                break;
            case TRANSFER_STATUS_WAITING:
                // Frames by mWaitCycle: 0 gives three dots, 1 none, 2 one and 3 two. Padding fills
                // the remaining two-character slots, so every frame is three slots wide.
                string = resources.getString(R.string.mto_uploading_animated);
                // the dot count trails the cycle counter by one step
                int dotCount = (mWaitCycle + WAIT_CYCLE_LENGTH - 1) % WAIT_CYCLE_LENGTH;
                for (int i = 0; i < dotCount; i++) {
                    string += " .";
                }
                for (int i = 0; i < WAIT_CYCLE_LENGTH - dotCount - 1; i++) {
                    string += "  ";
                }

                // This method changes state: each waiting redraw advances the animation one frame.
                mWaitCycle++;
                if (mWaitCycle >= WAIT_CYCLE_LENGTH) {
                    mWaitCycle = 0;
                }
                break;
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
                // The long form puts the purpose wording (count 1) in front, joined by two spaces;
                // the short form shows only the reason.
                if (longVersion) {
                    string =
                            getStatusMessageForTransferPurpose(transferDataUsagePolicy, false, 1, deviceType);
                }
                stringResourceId = R.string.mto_no_connection;
                if (string != null) {
                    string = string + "  " + resources.getString(stringResourceId);
                } else {
                    string = resources.getString(stringResourceId);
                }
                break;
            case TRANSFER_STATUS_PAUSED_WIFI:
                if (longVersion) {
                    string =
                            getStatusMessageForTransferPurpose(transferDataUsagePolicy, false, 1, deviceType);
                }
                stringResourceId = R.string.mto_no_wifi;
                if (string != null) {
                    string = string + "  " + resources.getString(stringResourceId);
                } else {
                    string = resources.getString(stringResourceId);
                }
                break;
            case TRANSFER_STATUS_PAUSED_QUEUED:
                if (longVersion) {
                    string =
                            getStatusMessageForTransferPurpose(transferDataUsagePolicy, false, 1, deviceType);
                }
                stringResourceId = R.string.mto_waiting;
                if (string != null) {
                    string = string + "  " + resources.getString(stringResourceId);
                } else {
                    string = resources.getString(stringResourceId);
                }
                break;
            case TRANSFER_STATUS_PAUSED_STREAMING:
                if (longVersion) {
                    string =
                            getStatusMessageForTransferPurpose(transferDataUsagePolicy, false, 1, deviceType);
                }
                // Only the long form names playback finishing as the reason.
                stringResourceId = (longVersion ? R.string.mto_waiting_playback_finished : R.string.mto_waiting);
                if (string != null) {
                    string = string + "  " + resources.getString(stringResourceId);
                } else {
                    string = resources.getString(stringResourceId);
                }
                break;
            // Any other code, such as -1, leaves the message null.
            default:
                break;
        }

        return string;
    }

    /**
     * Formats the largest remaining value as seconds, minutes, or hours and minutes: 45 gives
     * "45s", 125 gives "2m", and 3725 gives 62 minutes, shown as "1h, 2m". Returns null when no
     * transfer is monitor-idle.
     */
    private String getTimeRemainingTextForTransfers(List<Transfer> transfers) {
        String timeRemainingText;
        boolean[] canDisplayRemainingTime = new boolean[1];
        int maxRemainingTime = getMaxTimeRemainingForTransfers(transfers, canDisplayRemainingTime);
        if (canDisplayRemainingTime[0]) {
            if (maxRemainingTime < 60) {
                timeRemainingText = Integer.toString(maxRemainingTime) + "s";
            } else if (maxRemainingTime < 3600) {
                timeRemainingText = Integer.toString(maxRemainingTime / 60) + "m";
            } else {
                int minutes = maxRemainingTime / 60;
                timeRemainingText =
                        Integer.toString(minutes / 60) + "h, " + Integer.toString(minutes % 60) + "m";
            }
        } else {
            timeRemainingText = null;
        }
        return timeRemainingText;
    }

    /**
     * The policy value is the bitwise OR of all transfers' flags, so a mix of flags matches a case
     * only if the OR equals a listed value; 1 | 2 = 3, for example, falls to the default wording.
     * maxVersionTransferCount 0 picks the ongoing form and above 0 the base form, except for 16,
     * where the switch is at 2.
     */
    private String getStatusMessageForTransferPurpose(int transferDataUsagePolicy, boolean longVersion,
                                                      int maxVersionTransferCount, int deviceType) {
        Resources resources = App.getInstance().getResources();
        int resourceId;

        switch (transferDataUsagePolicy) {
            case 1:
            case 4:
                if (deviceType != 8) {
                    resourceId = maxVersionTransferCount > 0 ? R.string.mto_send : R.string.mto_sending;
                } else {
                    resourceId = maxVersionTransferCount > 0 ? R.string.mto_upload : R.string.mto_uploading;
                }
                break;
            case 2:
                resourceId = maxVersionTransferCount > 0 ? R.string.mto_download : R.string.mto_downloading;
                break;
            case 8:
            case 32:
            case 256:
                resourceId = R.string.mto_sharing;
                break;
            case 16:
                if (maxVersionTransferCount < 2) {
                    resourceId = longVersion ? R.string.mto_adding_to_album : R.string.mto_adding;
                } else {
                    resourceId = longVersion ? R.string.mto_add_to_album : R.string.mto_add;
                }
                break;
            case 128:
                if (longVersion) {
                    resourceId =
                            (maxVersionTransferCount > 0) ? R.string.mto_upload_higher_quality
                                    : R.string.mto_uploading_higher_quality;
                } else if (maxVersionTransferCount > 0) {
                    resourceId = R.string.mto_upload;
                } else {
                    resourceId = R.string.mto_uploading;
                }
                break;
            default:
                resourceId = maxVersionTransferCount > 0 ? R.string.mto_transfer : R.string.mto_transferring;
                break;
        }
        return resources.getString(resourceId);
    }

    /**
     * Overall progress is the sum of running progress plus the finished count, divided by the
     * maximum. Example: three transfers seen, then two left at 0.5 and 0.2. The max stays 3,
     * finished becomes 1, and the result is (0.7 + 1) / 3 ≈ 0.57.
     */
    private float getOverallProgressForTransfers(List<Transfer> transfers) {
        float overallProgress = 0;
        int numOfRunningTransfers = transfers.size();

        // Newly added transfers raise the maximum; a shrinking list leaves it where it was.
        mMaxNumOfTransfers = Math.max(mMaxNumOfTransfers, mNumOfFinishedTransfers + numOfRunningTransfers);
        // The finished count only grows here. It goes back to zero in transferStateDidChange, once
        // the bar is hidden after the last transfer ends, and in setMediaEntity.
        if (mMaxNumOfTransfers - numOfRunningTransfers - mNumOfFinishedTransfers > 0) {
            mNumOfFinishedTransfers = mMaxNumOfTransfers - numOfRunningTransfers;
        }

        for (Transfer transfer : transfers) {
            overallProgress += transfer.getProgress();
        }

        return (overallProgress + mNumOfFinishedTransfers) / mMaxNumOfTransfers;
    }

    /**
     * Aggregates over the whole list. Any transfer in state 2 makes the set running; all in state
     * 7 makes it queued. Flags and device types are ORed, but sub-state and wait reason come from
     * the last transfer in the list. If neither holds, PAUSED_NO_CONNECTION is kept.
     */
    private int getStatusForTransfers(List<Transfer> transfers, int[] outTransferUsageFlags,
            int[] outImperativeLevel, int[] outDeviceType) {
        boolean hasProgressedTransfer = false;
        boolean hasRunningTransfer = false;
        boolean allTransfersQueued = true;
        int statusCode = TRANSFER_STATUS_PAUSED_NO_CONNECTION;
        int transferUsageFlags = 0;
        int imperativeLevel = IMPERATIVE_LEVEL_NONE;
        int deviceType = 0;
        int taskType = 0;
        int advancedTaskState = 0;

        for (Transfer transfer : transfers) {
            int state = transfer.getState();
            advancedTaskState = transfer.getWaitReason();
            float progress = transfer.getProgress();

            if (state != 7) {
                allTransfersQueued = false;
            }

            // Progress above 0.1 marks the set as progressed, so an all-queued set that has moved
            // past that point reports PAUSED_QUEUED instead of QUEUED.
            if (!hasProgressedTransfer && progress > 0.1f) {
                hasProgressedTransfer = true;
            }

            if (state == 2) {
                hasRunningTransfer = true;
            }

            transferUsageFlags |= transfer.getFlags();
            taskType = transfer.getSubState();
            deviceType |= transfer.getLocalDeviceType();
        }

        if (outTransferUsageFlags != null) {
            outTransferUsageFlags[0] = transferUsageFlags;
        }

        if (outImperativeLevel != null) {
            outImperativeLevel[0] = imperativeLevel;
        }
        if (outDeviceType != null) {
            outDeviceType[0] = deviceType;
        }

        if (hasRunningTransfer) {
            boolean[] canDisplaySpeed = {false};
            float averageSpeed = getAverageTransferRateForTransfers(transfers, false, canDisplaySpeed);
            // Slow and stalling count only when some transfer took part in the average; otherwise
            // they stay false.
            boolean slowTransfer = canDisplaySpeed[0] && averageSpeed < SLOW_TRANSFER_RATE_THRESHOLD;

            boolean[] canDisplayProgress = {false};
            float averageProgressRate = getAverageTransferRateForTransfers(transfers, true, canDisplayProgress);
            boolean stallingTransfer = canDisplayProgress[0] && averageProgressRate < STALLING_TRANSFER_RATE_THRESHOLD;

            // For sub-state 9, the wait reason alone decides the status: 1 gives waiting, 2 gives
            // transcoding, and anything else gives -1.
            if (taskType == 9) {
                if (advancedTaskState == 1) {
                    statusCode = TRANSFER_STATUS_WAITING;
                } else if (advancedTaskState == 2) {
                    statusCode = TRANSFER_STATUS_TRANSCODING;
                } else {
                    statusCode = -1;
                }
            } else if (!stallingTransfer) {
                statusCode = slowTransfer ? TRANSFER_STATUS_SLOW : TRANSFER_STATUS_RUNNING;
            }
        } else if (allTransfersQueued) {
            statusCode = hasProgressedTransfer ? TRANSFER_STATUS_PAUSED_QUEUED : TRANSFER_STATUS_QUEUED;
        }

        return statusCode;
    }

    /**
     * Averages monitor progress over active working transfers, or monitor speed over active
     * monitor-idle ones. The out flag tells whether any transfer counted, and the result is 0 when
     * none did.
     */
    private float getAverageTransferRateForTransfers(List<Transfer> transfers, boolean progressBased,
            boolean[] outCanDisplayStatus) {
        float totalRate = 0;
        int numberOfValidTransfers = 0;
        for (Transfer transfer : transfers) {
            boolean transferValid = progressBased ? transfer.isWorking() : transfer.isMonitorIdle();
            if (transfer.isActive() && transferValid) {
                totalRate += progressBased ? transfer.getMonitorProgress() : transfer.getMonitorSpeed();
                numberOfValidTransfers += 1;
            }
        }

        float averageRate = 0;
        if (numberOfValidTransfers > 0) {
            if (outCanDisplayStatus != null) {
                outCanDisplayStatus[0] = true;
            }
            averageRate = totalRate / numberOfValidTransfers;
        } else {
            if (outCanDisplayStatus != null) {
                outCanDisplayStatus[0] = false;
            }
        }
        return averageRate;
    }

    /**
     * Takes the largest getKind() value among monitor-idle transfers; the out flag is true when at
     * least one transfer was monitor-idle.
     */
    private int getMaxTimeRemainingForTransfers(List<Transfer> transfers, boolean[] outCanDisplayRemainingTime) {
        int maxTimeRemaining = 0;
        boolean canDisplayRemainingTime = false;
        for (Transfer transfer : transfers) {
            if (transfer.isMonitorIdle()) {
                canDisplayRemainingTime = true;
                maxTimeRemaining = Math.max(maxTimeRemaining, transfer.getKind());
            }
        }

        if (outCanDisplayRemainingTime != null) {
            outCanDisplayRemainingTime[0] = canDisplayRemainingTime;
        }

        return maxTimeRemaining;
    }

    /**
     * Subscribes before fetching so later changes are not missed. The bar shows only when the
     * entity has transfers; the final visibility call does nothing while the display is null.
     */
    private void syncProgressDisplay() {
        boolean hideProgressBar = true;
        if (mMediaEntity != null && mDisplay != null) {
            registerForNotifications();

            List<Transfer> transfers = TransferManager.getInstance().getTransfersForMediaEntity(mMediaEntity);
            if (transfers.size() > 0) {
                updateProgressBarForTransfers(transfers);
                hideProgressBar = false;
            }
        } else {
            deregisterFromNotifications();
        }

        updateProgressBarVisibility(hideProgressBar, false);
    }

    private void registerForNotifications() {
        // The flag stops repeated syncs from adding the observer twice.
        if (!mIsObserving) {
            NotificationCenter.getDefault().addObserver(this, "transfer.progress");
            NotificationCenter.getDefault().addObserver(this, "transfer.state.change");
            mIsObserving = true;
        }
    }

    private void deregisterFromNotifications() {
        if (mIsObserving) {
            NotificationCenter notificationCenter = NotificationCenter.getDefault();
            if (notificationCenter != null) {
                notificationCenter.removeObserver(this, "transfer.progress");
                notificationCenter.removeObserver(this, "transfer.state.change");
            }
            mIsObserving = false;
        }
    }

    private void updateProgressBarVisibility(boolean hide, boolean animate) {
        if (mDisplay == null) {
            return;
        }

        mDisplay.hideTransferProgress(hide, animate);
    }

    /**
     * States 4, 5 and 6 hide the bar and reset the counters when no other transfer remains for the
     * entity, and skip the redraw. States 7, 0 and 2 show the bar with animation. Every path
     * except the hide redraws, using the list fetched at the start.
     */
    private void transferStateDidChange(Transfer transfer) {
        List<Transfer> transfers = TransferManager.getInstance().getTransfersForMediaEntity(mMediaEntity);
        int newTransferState = transfer.getState();

        boolean shouldUpdateProgress = true;
        switch (newTransferState) {
            case 4:
            case 5:
            case 6: {
                boolean shouldHideProgressBar = true;
                for (Transfer otherTransfer : transfers) {
                    if (otherTransfer != transfer) {
                        shouldHideProgressBar = false;
                    }
                }

                if (shouldHideProgressBar) {
                    updateProgressBarVisibility(true, true);
                    // reset the transfer counters once the progress display is hidden
                    if (mNumOfFinishedTransfers > 0) {
                        mNumOfFinishedTransfers = 0;
                        mMaxNumOfTransfers = 0;
                    }
                    shouldUpdateProgress = false;
                }
            }
            break;
            case 7:
                updateProgressBarVisibility(false, true);
                break;
            case 0:
            case 2:
                updateProgressBarVisibility(false, true);
                break;
            default:
                break;
        }

        if (shouldUpdateProgress) {
            updateProgressBarForTransfers(transfers);
        }
    }

    /**
     * Re-fetches the entity's full transfer list and redraws; the transfer argument itself is not
     * read.
     */
    private void transferDidChangeProgress(Transfer transfer) {
        if (TransferManager.getInstance() != null) {
            List<Transfer> transfers = TransferManager.getInstance().getTransfersForMediaEntity(mMediaEntity);
            updateProgressBarForTransfers(transfers);
        }
    }
}
