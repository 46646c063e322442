/*
 * Keeps the signed-in user's external cloud storages, saved as JSON in app settings, and hands
 * each one to the device whose id matches its type id. refresh reloads the saved JSON into the
 * storages map and runs pushToDevices, which removes devices that have no matching storage and
 * sends each storage to its device as an "external_storage" setting. link, unlink and
 * updateStorageFlag send server requests on one background thread and report back through
 * ActionCallback. start creates that thread and loads the storages. stop and shutdown drop any
 * queued requests, and the next request creates a new thread.
 */
package com.altarel.IMP.device.cloud.externalstorage;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceHelper;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.device.cloud.ExternalLinkRequest;
import com.altarel.IMP.device.cloud.RefreshMediaThread;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.util.IMPUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the logic of linking, unlinking and storing external cloud storages
 *
 */
public final class ExternalManager {

    /**
     * Storages keyed by type, so there is at most one storage per type. refresh swaps in a fresh
     * map read from settings, while replaceStorages leaves this field as it was.
     */
    private Map<ExternalStorage.ExternalStorageType, ExternalStorage> storages = new HashMap<>();

    /**
     * Tells ActionCallback which request finished; this class reports only LINK, UNLINK and
     * UPDATE_STORAGE_FLAG.
     */
    public enum ExternalAction {
        ADD_STORAGE,
        REMOVE_STORAGE,
        LINK,
        UNLINK,
        UPDATE_STORAGE_FLAG,
    }

    /**
     * Called on the worker thread, not the caller's. A null exception means the server answered
     * 200 or 204.
     */
    public interface ActionCallback {
        void onResult(ExternalAction action, Exception e);
    }

    /**
     * Executor for link/unlink/storage flag calls
     */
    private ExecutorService executor;

    /**
     * Creates the single worker thread on first use, or after shutdown has set the field to null.
     * Requests therefore run one at a time, in the order they were submitted.
     */
    private void ensureExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Each device listed by getDevices(393344) has its device id read through fromTypeId. It is
     * removed if that type has no storage. An id matching no type maps to UNKNOWN, so that device
     * is removed unless an UNKNOWN storage is held.
     */
    private void pushToDevices() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        for (Device device : deviceManager.getDevices(393344)) {
            if (!storages.containsKey(ExternalStorage.ExternalStorageType.fromTypeId(device.getDeviceId()))) {
                deviceManager.removeDevice(null, device);
            }
        }

        for (ExternalStorage.ExternalStorageType type : storages.keySet()) {
            Device device = deviceManager.getDevice(type.getTypeId());
            // The storage is resent unless the device is in state 3 with a status code that
            // DeviceHelper does not count as failed.
            if (device != null && (device.getState() != 3 || DeviceHelper.isFailedStatus(device.getStatusCode()))) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("external_storage", storages.get(type));
                device.applySettings(payload, null);
            }
        }
    }

    /**
     * Reads the "pref_external_storage" setting in the {"external_storage":[...]} layout that
     * saveStorages writes; a missing or empty setting gives an empty map. Malformed JSON or a
     * missing array throws JSONException up to refresh. A later entry with the same type replaces
     * an earlier one.
     */
    private Map<ExternalStorage.ExternalStorageType, ExternalStorage> loadStorages() throws JSONException {

        String externalStoragesString = AppSettings.getString("pref_external_storage", "");
        Map<ExternalStorage.ExternalStorageType, ExternalStorage> storages = new HashMap<>();

        if (IMPUtil.isNotEmpty(externalStoragesString)) {
            // obtain external storages from preferences, if any
            JSONObject object = new JSONObject(externalStoragesString);
            JSONArray array = object.getJSONArray("external_storage");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                ExternalStorage storage = ExternalStorage.fromJson(array.getJSONObject(i));
                storages.put(storage.getType(), storage);
            }
        }

        return storages;
    }

    /**
     * Static, so it erases only the saved setting. A manager's in-memory map and its devices'
     * settings stay as they are until refresh or clear.
     */
    public static void clearPreferences() {
        AppSettings.remove("pref_external_storage");
    }

    /**
     * If parsing fails, the old map stays, no device is touched, and
     * RefreshMediaThread.clearExternalStoragesModDate is called instead.
     */
    public void refresh() {
        try {
            storages = loadStorages();
            pushToDevices();
        } catch (JSONException e) {
            RefreshMediaThread.clearExternalStoragesModDate();
        }
    }

    /**
     * Leaves the saved setting alone. With the map empty, pushToDevices removes every device it
     * lists and sends nothing. A later refresh brings the saved storages back.
     */
    public void clear() {
        storages.clear();
        pushToDevices();
    }

    /**
     * Queues the request and returns at once. With no response, the callback gets the request's
     * last error. Status 409 gives CredentialsAlreadyUsedException. Any status other than 200 or
     * 204 gives a plain Exception, e.g. 500 gives "Failed with status code: 500". A 200 or 204
     * gives null.
     */
    public void link(final User.ExternalIdentity externalIdentity, final ActionCallback callback) {
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CloudEnvironment cloudEnvironment = CloudEnvironment.getInstance();
                ExternalLinkRequest request = new ExternalLinkRequest(cloudEnvironment.getServerUrl(), "/v1", 8);
                HttpResponse response = request.link(externalIdentity);
                Exception exception = null;
                if(response == null) {
                    notifyCallback(callback, ExternalAction.LINK, request.getLastError());
                    return;
                }

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 409) {
                    exception = new CredentialsAlreadyUsedException("Failed with status code: " + statusCode);
                } else if (statusCode != 200 && statusCode != 204) {
                    exception = new Exception("Failed with status code: " + statusCode);
                }
                notifyCallback(callback, ExternalAction.LINK, exception);
            }
        });
    }

    /**
     * Sends skipProcessing together with this device's id from UIUtils. It reports the same way as
     * unlink, with no special 409 case.
     */
    public void updateStorageFlag(final boolean skipProcessing, final ActionCallback callback) {
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CloudEnvironment cloudEnvironment = CloudEnvironment.getInstance();
                ExternalStorageFlagRequest request = new ExternalStorageFlagRequest(cloudEnvironment.getServerUrl(),
                        "/v1", 8);
                String deviceId = UIUtils.getDeviceId();
                HttpResponse response = request.updateFlag(deviceId, skipProcessing);
                Exception exception = null;
                if (response == null) {
                    notifyCallback(callback, ExternalAction.UPDATE_STORAGE_FLAG,
                            new Exception("No response from server!"));
                    return;
                }
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != 200 && statusCode != 204) {
                    exception = new Exception("Failed with status code: " + statusCode);
                }
                notifyCallback(callback, ExternalAction.UPDATE_STORAGE_FLAG, exception);
            }
        });
    }

    /**
     * Unlike link, a missing response is reported as a fixed "No response from server!" exception
     * rather than the request's last error.
     */
    public void unlink(final User.ExternalIdentity externalIdentity, final ActionCallback callback) {
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CloudEnvironment cloudEnvironment = CloudEnvironment.getInstance();
                ExternalLinkRequest request = new ExternalLinkRequest(cloudEnvironment.getServerUrl(), "/v1", 8);
                HttpResponse response = request.unlink(externalIdentity);
                if(response == null) {
                    notifyCallback(callback, ExternalAction.UNLINK, new Exception("No response from server!"));
                } else {

                    int statusCode = response.getStatusLine().getStatusCode();
                    Exception exception = null;
                    if (statusCode != 200 && statusCode != 204) {
                        exception = new Exception("Failed with status code: " + statusCode);
                    }
                    notifyCallback(callback, ExternalAction.UNLINK, exception);
                }
            }
        });
    }

    /**
     * Writes the given map, not the field. A storage whose toJsonString returns null is left out,
     * so it is gone after the next refresh.
     */
    private void saveStorages(Map<ExternalStorage.ExternalStorageType, ExternalStorage> storages) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray externalStorages = new JSONArray();
        for (ExternalStorage.ExternalStorageType type : storages.keySet()) {
            String storageJson = storages.get(type).toJsonString();
            if (storageJson != null) {
                externalStorages.put(new JSONObject(storageJson));
            }
        }
        json.put("external_storage", externalStorages);
        AppSettings.putString("pref_external_storage", json.toString());
    }

    /**
     * The field is set to the new map first because pushToDevices reads it. The finally block then
     * restores the previous map whether or not saving threw. A JSONException from saving skips the
     * push. The field holds the new storages only once refresh reloads them from settings.
     */
    public void replaceStorages(Map<ExternalStorage.ExternalStorageType, ExternalStorage> newStorages) throws JSONException {
        Map<ExternalStorage.ExternalStorageType, ExternalStorage>  origStorages = new HashMap<>(storages);
        try {
            storages = new HashMap<>(newStorages);
            saveStorages(storages);
            pushToDevices();
        } finally {
            storages = origStorages;
        }
    }

    /**
     * A null callback is skipped, so callers that don't need the result may pass null.
     */
    private void notifyCallback(ActionCallback callback, ExternalAction action, Exception exception) {
        if (callback != null) {
            callback.onResult(action, exception);
        }
    }

    /** Starts with a signed-in session: loads the saved storages and hands them to their devices. */
    public void start() {
        ensureExecutor();
        refresh();
    }

    /** Ends with the session: pending link requests are dropped. */
    public void stop() {
        shutdown();
    }

    /**
     * shutdownNow interrupts a running request and drops queued ones, whose callbacks never fire.
     * Clearing the field lets ensureExecutor build a new thread for the next request.
     */
    public void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
