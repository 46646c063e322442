/*
 * Tracks batches of media transfers and tells the user how each batch ended. Each batch is a
 * record: a map from item keys to pending, completed, failed or canceled, plus transferType and,
 * for collections, collectionName and collectionDevice. The singleton observes transfer state
 * changes and updates the matching records. Once a record has no pending entries, it removes the
 * record and shows a notification, a message or a retry-or-cancel dialog. The dialog listeners
 * receive this notifier and the record list, so a retry can reset the record and add it back.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;
import android.content.res.Resources;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TransferNotifier implements Observer {

    /**
     * Created on the first getInstance call; clearInstance drops it, so the next call builds a
     * fresh notifier that registers itself again.
     */
    private static TransferNotifier instance = null;
    /**
     * Active batches: a record leaves the list once none of its entries is pending, and the retry
     * listeners add it back.
     */
    private List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();

    private TransferNotifier() {
        // Registering in the constructor makes each new instance observe transfer state changes
        // from the start.
        NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
    }

    public static TransferNotifier getInstance() {
        if (instance == null) {
            instance = new TransferNotifier();
        }
        return instance;
    }

    /**
     * Uses the same key format as makeKey, so callers can find a transfer's entry in a record or
     * pass the key to findTransfer.
     */
    public static String getTransferKey(TransferTask transfer)
    {
        return makeKey(transfer.getMediaItem(), transfer.getSourceId());
    }

    private static String makeKey(MediaItem item, String source)
    {
        // Joins the item's global persistent id and the source or device id with an underscore,
        // e.g. id abc and device xyz give "abc_xyz".
        return item.getGlobalPersistentId() + "_" + source;
    }

    /**
     * Runs on every state change. It maps the transfer's state to a status and writes it into each
     * record holding the transfer's key. When the last such record has no pending entries left,
     * the method removes that record and reports the batch. States other than 4, 5 and 6 leave all
     * records untouched.
     */
    private void handleTransferFinished(final TransferTask transfer) {

        // A transfer whose key was never put in a record matches nothing here and is ignored.
        final String key = makeKey(transfer.getMediaItem(), transfer.getSourceId());

        String status = null;
        // State codes map to stored statuses: 4 to completed, 6 to failed and 5 to canceled.
        if (transfer.getState() == 4) {
            status = "completed";
        } else if (transfer.getState() == 6) {
            status = "failed";
        } else if (transfer.getState() == 5) {
            status = "canceled";
        }

        if (status != null) {
            // this is the record to update: the last one that includes the item
            HashMap<String, String> targetRecord = null;

            // Every record holding the key is updated, but only the last one in list order is
            // checked for completion.
            for (HashMap<String, String> record : records) {
                if (record.get(key) != null) {
                    record.put(key, status);
                    targetRecord = record;
                }
            }

            if (targetRecord != null) {
                // count the "real" items. Ignore the "transferType" attribute
                int size = targetRecord.containsKey("collectionName") ? 3 : 1; // ignore: transferType, collectionName and collectionDevice
                // E.g. a plain record with three item keys has size 4 and gives 3 items; a
                // collection record with three item keys has size 6 and also gives 3.
                int nberItems = targetRecord.size() - size;

                int nberPendingItems = 0;
                for (String k : targetRecord.keySet()) {
                    if ("pending".equals(targetRecord.get(k))) {
                        nberPendingItems++;
                    }
                }

                // Any pending entry means the batch is still running, so the record stays in the
                // list and nothing is reported.
                if (nberPendingItems == 0) {
                    // The record is removed before anything is reported, so a retry listener must
                    // re-add it for the record to be tracked again.
                    records.remove(targetRecord);

                    int nberCompletedItems = 0;
                    int nberFailedItems = 0;
                    int nberCanceledItems = 0;

                    // Canceled entries only change the wording for collection batches; a plain
                    // batch whose entries are all canceled produces no message.
                    for (String k : targetRecord.keySet()) {
                        String value = targetRecord.get(k);
                        if ("failed".equals(value)) {
                            nberFailedItems++;
                        }
                        if ("completed".equals(value)) {
                            nberCompletedItems++;
                        }
                        if ("canceled".equals(value)) {
                            nberCanceledItems++;
                        }
                    }

                    String message = null;
                    String title = null;

                    Resources res = App.getInstance().getResources();

                    // A title is needed only for single-item wording. It falls back from title to
                    // file name to an empty string, and comes from the transfer that completed the
                    // batch, or from the single failed item when it can be found. Otherwise title
                    // stays null and the messages use counts.
                    if (nberItems == 1 || nberFailedItems == 1 || (nberCompletedItems == 1 && nberFailedItems == 0)) {
                        MediaItem titleItem = transfer.getMediaItem();
                        // When the single failure belongs to another item, that item's task is
                        // looked up by key, so the title names the failed video rather than the
                        // one that just finished.
                        if (nberFailedItems == 1 && !"failed".equals(status)) {
                            List<TransferTask> failedTasks = getFailedItems(targetRecord);
                            if (!failedTasks.isEmpty())
                                titleItem = failedTasks.get(0).getMediaItem();
                        }
                        title = titleItem.getTitle();
                        if (title == null)
                            title = titleItem.getFileName();
                        if (title == null) {
                            AppLog.warning("RP-VideoPlayer", "Warning, media item title nor file name does not exist:" + titleItem.toString());
                            title = "";
                        }
                    }

                    // Collection batches: a fully successful batch names the collection. With any
                    // failure or cancel, only the completed count is reported, and nothing is
                    // reported when none completed.
                    if (targetRecord.get("transferType") == "collectionDownload") {
                        if (nberFailedItems > 0 || nberCanceledItems > 0) {
                            if (nberCompletedItems > 0) {
                                if (nberCompletedItems == 1) {
                                    // A single completion passes the literal "1 video" into the
                                    // one-video format instead of a title.
                                    message = String.format(res.getString(R.string.transfermanager_videodownloaded), "1 video");
                                } else {
                                    message = String.format(res.getString(R.string.transfermanager_videosdownloaded), nberCompletedItems);
                                }
                            }
                        } else {
                        	String coll_name  = targetRecord.get("collectionName");
                            message = String.format(res.getString(R.string.transfermanager_collectiondownloaded), coll_name);
                        }

                        if (message != null) {
                            // A visible app gets a posted notification; otherwise showMessage is
                            // used. The success messages below make the same choice.
                            if (InterruptionNotifier.getInstance().isAppVisible()) {
                                InterruptionNotifier.getInstance().postNotification(message);
                            } else {
                                InterruptionNotifier.getInstance().showMessage(message);
                            }
                        }
                    } else {
                        // Any failure takes precedence over completions: the batch reports only
                        // the error, and its successful items get no separate message.
                        if (nberFailedItems > 0) {

                            if (targetRecord.get("transferType") == "download") {

                                String strError = null;

                                // One failure uses the title found above; more failures use the
                                // count, e.g. 3 failures fill the plural format with 3.
                                if (nberFailedItems == 1) {
                                    strError = String.format(res.getString(R.string.transfermanager_error_videodownloaded), title);
                                } else {
                                    strError = String.format(res.getString(R.string.transfermanager_error_videosdownloaded), nberFailedItems);
                                }

                                // On a mobile connection, a second line from
                                // transfermanager_try_wifi is appended, filled with the download
                                // word.
                                if (NetworkUtils.isMobileConnected(App.getInstance())) {
                                    strError += "\n" + String.format(res.getString(R.string.transfermanager_try_wifi),
                                            res.getString(R.string.transfermanager_download));
                                }

                                // While the app is visible, no dialog is shown: the error is
                                // posted only if the notifier reports a suspended state, and the
                                // failed transfers are unindexed.
                                if (InterruptionNotifier.getInstance().isAppVisible()) {
                                    if (InterruptionNotifier.getInstance().isSuspended()) {
                                        InterruptionNotifier.getInstance().postNotification(strError);
                                    }

                                    List<TransferTask> failedItems = getFailedItems(targetRecord);
                                    for (TransferTask failedTransfer : failedItems) {
                                        TransferManager.getInstance().unindexTransfer(failedTransfer);
                                    }
                                } else {
                                    // The live record list, not a copy, is handed to the retry
                                    // listener, so a retry can put the record back.
                                    List<HashMap<String, String>> retainedRecords = records;
                                    List<TransferTask> failedItems = getFailedItems(targetRecord);

                                    // Retry is offered only when at least one failed task is still
                                    // found by its key; otherwise a cancel-only dialog is shown
                                    // with the empty list.
                                    if (!failedItems.isEmpty()) {
                                        AlertDialogFragment.show(R.string.transfermanager_errortitle_download,
                                                strError,
                                                R.string.dialog_button_retry,
                                                R.string.dialog_button_cancel,
                                                new DownloadRetryListener(this, failedItems, targetRecord, retainedRecords));
                                    } else {
                                        AlertDialogFragment.show(R.string.transfermanager_errortitle_download,
                                                strError,
                                                R.string.dialog_button_cancel,
                                                new DownloadCancelListener(this, failedItems));
                                    }
                                }
                            } else if (targetRecord.get("transferType") == "upload") {
                                // Upload and send errors also name the source taken from the
                                // transfer that completed the batch.
                                String uploadDeviceName = transfer.getSourceName();
                                String strError = null;

                                if (nberFailedItems == 1) {
                                    strError = String.format(res.getString(R.string.transfermanager_error_videouploaded), title, uploadDeviceName);
                                } else {
                                    strError = String.format(res.getString(R.string.transfermanager_error_videosuploaded), nberFailedItems, uploadDeviceName);
                                }

                                if (NetworkUtils.isMobileConnected(App.getInstance())) {
                                    strError += "\n" + String.format(res.getString(R.string.transfermanager_try_wifi),
                                            res.getString(R.string.transfermanager_upload));
                                }
                               
                                
                                // This branch follows the same visibility rule as the download
                                // branch, but uses the upload strings and the upload retry and
                                // cancel listeners.
                                if (InterruptionNotifier.getInstance().isAppVisible()) {
 
                                    if (InterruptionNotifier.getInstance().isSuspended()) {
                                        InterruptionNotifier.getInstance().postNotification(strError);
                                    }

                                    for (TransferTask failedTransfer : getFailedItems(targetRecord)) {
                                        TransferManager.getInstance().unindexTransfer(failedTransfer);
                                    }
                                } else {
                                    List<HashMap<String, String>> retainedRecords = records;
                                    List<TransferTask> failedItems = getFailedItems(targetRecord);

                                    if (!failedItems.isEmpty()) {
                                        AlertDialogFragment.show(R.string.transfermanager_errortitle_upload,
                                                strError,
                                                R.string.dialog_button_retry,
                                                R.string.dialog_button_cancel,
                                                new UploadRetryListener(this, failedItems, targetRecord, retainedRecords));
                                    } else {
                                        AlertDialogFragment.show(R.string.transfermanager_errortitle_upload,
                                                strError,
                                                R.string.dialog_button_cancel,
                                                new UploadCancelListener(this, failedItems));
                                    }
                                }
                            } else if (targetRecord.get("transferType") == "sendTo") {
                                // The send branch mirrors the upload one, using the send strings
                                // and the send retry and cancel listeners.
                                String important_name = transfer.getSourceName();
                                String strError = null;
                                if (nberFailedItems == 1) {
                                    strError = String.format(res.getString(R.string.transfermanager_error_videosent), title, important_name);
                                } else {
                                    strError = String.format(res.getString(R.string.transfermanager_error_videossent), nberFailedItems, important_name);
                                }

                                if (NetworkUtils.isMobileConnected(App.getInstance())) {
                                    strError += "\n" + String.format(res.getString(R.string.transfermanager_try_wifi),
                                            res.getString(R.string.transfermanager_send));
                                }
                              
                                if (InterruptionNotifier.getInstance().isAppVisible()) {
                                   

                                    if (InterruptionNotifier.getInstance().isSuspended()) {
                                        InterruptionNotifier.getInstance().postNotification(strError);
                                    }

                                    for (TransferTask failedTransfer : getFailedItems(targetRecord)) {
                                        TransferManager.getInstance().unindexTransfer(failedTransfer);
                                    }
                                } else {
                                    List<HashMap<String, String>> retainedRecords = records;
                                    List<TransferTask> failedItems = getFailedItems(targetRecord);
                                    if (!failedItems.isEmpty()) {
                                        AlertDialogFragment.show(R.string.transfermanager_errortitle_send,
                                                strError,
                                                R.string.dialog_button_retry,
                                                R.string.dialog_button_cancel,
                                                new SendRetryListener(this, failedItems, targetRecord, retainedRecords));
                                    } else {
                                        AlertDialogFragment.show(R.string.transfermanager_errortitle_send,
                                                strError,
                                                R.string.dialog_button_cancel,
                                                new SendCancelListener(this, failedItems));
                                    }
                                }
                            }
                        } else if (nberCompletedItems > 0) {
                            // Success messages: one completion uses the title and several use the
                            // count.
                            if (nberCompletedItems == 1) {
                                if (targetRecord.get("transferType") == "download") {
                                    message = String.format(res.getString(R.string.transfermanager_videodownloaded), title);
                                } else if (targetRecord.get("transferType") == "upload" ) {
                                    message = String.format(res.getString(R.string.transfermanager_videouploaded), title);
                                    // Only upload completions feed the survey counter, with the
                                    // number of items that completed.
                                    updateSurveyCount(nberCompletedItems);
                                } else if (targetRecord.get("transferType") == "sendTo") {
                                    message = String.format(res.getString(R.string.transfermanager_videosent), title);
                                }
                            } else {
                                if (targetRecord.get("transferType") == "download") {
                                    message = String.format(
                                            res.getString(R.string.transfermanager_videosdownloaded),
                                            		nberCompletedItems);
                                } else if (targetRecord.get("transferType") == "upload") {
                                    message = String
                                            .format(res.getString(R.string.transfermanager_videosuploaded),
                                            		nberCompletedItems);
                                    updateSurveyCount(nberCompletedItems);
                                } else if (targetRecord.get("transferType") == "sendTo") {
                                    message = String
                                            .format(res.getString(R.string.transfermanager_videossent),
                                            		nberCompletedItems);
                                }

                            }

                            if (InterruptionNotifier.getInstance().isAppVisible()) {

                                InterruptionNotifier.getInstance().postNotification(message);
                            } else
                                InterruptionNotifier.getInstance().showMessage(message);
                        }
                    }
                }
            }
        }
    }
        /**
         * Adds this batch's completed uploads to a stored counter. Once the counter reaches 5 and
         * the display language is English, it schedules the survey 2 seconds later on a one-shot
         * timer. E.g. a stored 3 plus 2 new uploads saves 5 and schedules the survey.
         */
        private void updateSurveyCount(int actualCount) {
        	int iNberOfCompletedUploads = (int) AppUtils.getLongPreference("NberOfUploadsCompleted", 0L);
        	AppLog.verbose("RP-Transfer", "survey iNberOfCompletedUploads : "+iNberOfCompletedUploads);
        	// A negative stored value skips the update entirely, leaving the preference unchanged.
        	if(iNberOfCompletedUploads >= 0) {
        		String strlanguageSet = Locale.getDefault().getDisplayLanguage();
        		AppLog.verbose("RP-Transfer", "strlanguageSet : "+strlanguageSet);
        		int iNewSurveyCount = iNberOfCompletedUploads + actualCount;
        		saveSurveyCount(iNewSurveyCount);
        		// The language check accepts either the display name English or the code en,
        		// ignoring case.
        		if(iNewSurveyCount >= 5 && (strlanguageSet.equalsIgnoreCase("English") || strlanguageSet.equalsIgnoreCase("en"))) {
        			final Timer timer = new Timer();
        			final SurveyTask surveyTask = new SurveyTask(this);
            		//Show the survey 2 seconds later.
            		timer.schedule(new TimerTask() {
            			@Override
            			public void run() {
            				// Cancelling the timer in finally ends its background thread even when
            				// the survey call throws.
            				try {
            					surveyTask.run();
            				} finally {
            					timer.cancel();
            				}
            			}
            		}, 2000);
        		}
        	}
        }
        
        /**
         * Every item key starts as pending, and the type comes from the destination device. A
         * cloud device with type bit 8 means upload, any other cloud device means sendTo, and a
         * local device means download. Any other device leaves transferType null.
         */
        private HashMap<String, String> createRecord(List<MediaItem> items, String devId) {
            HashMap<String, String> record = new HashMap<String, String>();
            for (MediaItem item : items) {
                record.put(makeKey(item, devId), "pending");
            }
            String transferType = null; 
            MediaDevice dev = DeviceManager.getInstance().getDeviceById(devId);
            if (dev instanceof CloudDevice) {
            	if ((dev.getType() & 8) != 0)
                    transferType = "upload";
                else
                    transferType = "sendTo";
            } else if (dev instanceof LocalDevice) {
                transferType = "download";
            }
            record.put("transferType", transferType);
            return record;
        }

        /**
         * Works like createRecord but takes an explicit type; collection records use the
         * collection id as the device part of each key.
         */
        private HashMap<String, String> createTypedRecord(List<MediaItem> items, String devId, String type) {
            HashMap<String, String> record = new HashMap<String, String>();
            for (MediaItem item : items) {
                record.put(makeKey(item, devId), "pending");
            }
            record.put("transferType", type);
            return record;
        }

        /**
         * Returns only failed entries whose key still resolves to a transfer, so the list can be
         * shorter than the failed count, or empty.
         */
        private List<TransferTask> getFailedItems(HashMap<String, String> record) {
            List<TransferTask> failed = new ArrayList<TransferTask>();
            for (String key : record.keySet()) {
                if ("failed".equals(record.get(key))) {
                    TransferTask transfer = TransferManager.getInstance().findTransfer(key);
                    if (transfer != null) {
                        failed.add(transfer);
                    }
                }
            }
            return failed;
        }

        /**
         * Flips every failed entry back to pending, so the re-added record is not treated as
         * finished until those transfers report again.
         */
        void retryFailed(HashMap<String, String> record) {
            for (String key : record.keySet()) {
                if ("failed".equals(record.get(key))) {
                    record.put(key, "pending");
                }
            }
        }

        /**
         * True only when the current activity, cast to Home, exists and is resumed; the cast
         * throws if an activity of another type is current.
         */
        final boolean isHomeVisible()
        {
            Home home = (Home)App.getInstance().getActivity();
            return home != null ? home.isResumed() : false;
        }

    // Observer methods
    @Override
    public void handleNotification(String name, Object data, Object sender) {
        // The sender of a state-change notification must be a TransferTask, or the cast throws.
        if (name.equals("transfer.state.change")) {
            TransferTask transfer = (TransferTask) sender;
            handleTransferFinished(transfer);
        }
    }

    // Public methods
    public void addRecord(List<MediaItem> items, String devId) {
        // Call this before the transfers change state, because state changes for keys that are in
        // no record are ignored.
        HashMap<String, String> record = createRecord(items, devId);
        records.add(record);
    }

    /**
     * The collection record keeps the name for lookups by display name and the collection id for
     * rebuilding item keys in getCollectionItems.
     */
    public void addCollectionRecord(List<MediaItem> items, String collectionId, String collectionName) {
        HashMap<String, String> record = createTypedRecord(items, collectionId, "collectionDownload");
        record.put("collectionName", collectionName);
        record.put("collectionDevice", collectionId);

        records.add(record);
    }

    /**
     * Matches the first collection record whose stored name equals displayName; a null displayName
     * throws.
     */
    public boolean hasCollectionDownload(String displayName) {
        for (HashMap<String, String> record : records) {
            if (record.get("transferType") == "collectionDownload") {
                String name = record.get("collectionName");
                if (displayName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first collection record with this name, asks the transfer manager for transfers
     * under its collection id, and keeps those whose rebuilt key is in the record.
     */
    public List<TransferTask> getCollectionItems(String displayName) {
        List<TransferTask> items = new ArrayList<TransferTask>();

        HashMap<String, String> match = null;

        // search for a collection that matches the given name
        for (HashMap<String, String> record : records) {
            if (record.get("transferType") == "collectionDownload") {
                String name = record.get("collectionName");
                if (displayName.equals(name)) {
                    // found it, keep the record and break
                    match = record;
                    break;
                }
            }
        }

        // Callers must first confirm the collection exists through hasCollectionDownload, since
        // with no match this lookup throws.
        String id = match.get("collectionDevice");

        // find the TransferTasks that belong to this collection
        List<TransferTask> tasks = TransferManager.getInstance().getTransfersForItemId(id);

        for (TransferTask task : tasks) {
            String key = makeKey(task.getMediaItem(), id);
            if (match.containsKey(key)) {
                items.add(task);
            }
        }

        return items;
    }

    /**
     * Drops only the static reference, so the next getInstance builds and registers a new
     * notifier; the old one's records are then no longer reachable through getInstance.
     */
    public void clearInstance() {
        instance = null;
    }

    /*
    * Find the collection given its display name, then remove its record
    * */
    public void removeCollectionRecord(String displayName) {

        // Breaking right after the removal avoids iterating the list once it has changed; only the
        // first matching record is removed.
        for (HashMap<String, String> record : records) {
            if (record.get("transferType") == "collectionDownload") {
                String name = record.get("collectionName");
                if (displayName.equals(name)) {
                    // this is the one
                    records.remove(record);
                    break;
                }
            }
        }
    }

    /**
     * getInstance may create a notifier just to clear it, and any exception is swallowed.
     */
    public static void reset() {
        try {
            getInstance().clearInstance();
        } catch (Exception ex) {

        }
    }
    
    /**
     * Stores the count in the long preference that updateSurveyCount reads.
     */
    private void saveSurveyCount(int iNewSurveyCount) {
        AppLog.verbose("RP-Transfer", "updatePrefWithSurveyResults : Nber To Keep : " + iNewSurveyCount);
        AppUtils.setLongPreference("NberOfUploadsCompleted", iNewSurveyCount);
    }
    
}
