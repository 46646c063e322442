/*
 * Saves and restores the transfer list for one device as a JSON file in the app's private storage.
 * saveState first lets the base class copy each task into a TransferState, then writes those
 * records to a temporary file and renames it over the real one. loadState reads the file back,
 * rejects it if its version or GUID does not match, and rebuilds the records. Any parse error
 * leaves transfers null, so startRestoration then finds nothing to restore.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferStateStore extends TransferRestoration
{
    /**
     * Reverses TransferTask.stateCodes by a linear search. If several names share a code, the
     * first one met in the map's iteration order is returned.
     */
    private String stateNameFor(int state)
    {
        for (Map.Entry<String, Integer> entry : TransferTask.stateCodes.entrySet())
        {
            if (entry.getValue() == state)
            {
                return entry.getKey();
            }
        }

        // No name maps to this code.
        return null;
    }

    // --------------------------------------------------------------------------------------------
    // TransferRestoration Methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void loadState(String deviceId)
    {
        // Both are cleared first, so any failure below leaves the instance with no state rather
        // than keeping a previous load.
        stateJson = null;
        transfers = null;

        try
        {
            // Each device has its own file, named after its id; saveState uses the same scheme.
            String filename = deviceId + STATE_FILE_EXTENSION;
            App app = App.getInstance();
            // This throws when no file has been saved for the device. The catch below turns that
            // into "no state".
            FileInputStream is = app.openFileInput(filename);

            // 1. append all data from the specified file to a ByteArrayOutputStream object
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole file is buffered in 1024-byte chunks before it is parsed.
            byte[] bytes = new byte[1024];
            int n;

            while ((n = is.read(bytes)) != -1)
            {
                baos.write(bytes, 0, n);
            }

            is.close();

            // 2. convert the data to JSON
            String json = baos.toString();
            // saveState wrote the text with String.getBytes(), and toString here decodes it with
            // the same platform default charset.
            stateJson = new JSONObject(json);

            // 3. verify the data (check that the version is properly specified and matches)
            String version = stateJson.getString(JSON_VERSION);
            String guid = stateJson.getString(JSON_GUID);

            // A file written with another format version, or one whose GUID differs from the
            // requested device, is ignored as a whole.
            if (!version.equals(cTransferStateStoreVersion) || !guid.equals(deviceId))
            {
                stateJson = null;
            }
        }
        catch (Exception ex)
        {
            // This covers a missing file, an I/O error and malformed JSON alike.
            stateJson = null; // consider the data corrupted, reset for safety's sake
        }

        if (stateJson != null)
        {
            try
            {
                // 1. get the GUID from the JSON object
                this.guid = stateJson.getString(JSON_GUID);

                // 2. create the transfer state array using the JSON object
                transfers = new ArrayList<TransferState>();

                // A missing States array throws here, and the catch below then drops the whole
                // load.
                JSONArray json_array = stateJson.getJSONArray(JSON_STATES);

                for (int ii = 0; ii < json_array.length(); ii++)
                {
                    // Entries that are not JSON objects are skipped without error.
                    JSONObject json_record = json_array.optJSONObject(ii);
                    if (json_record != null)
                    {
                        TransferState record = new TransferState(this);
                        // Any key read with getString, getInt or getLong is required. If one is
                        // missing, a JSONException drops every record, not just this one.
                        record.pid = json_record.getString(JSON_PID);
                        record.gpid = json_record.getString(JSON_GPID);
                        record.sourceDevice = json_record.getString(JSON_SOURCE_DEVICE);
                        record.targetDevice = json_record.getString(JSON_TARGET_DEVICE);
                        record.sourceDeviceType = json_record.getInt(JSON_SOURCE_DEVICE_TYPE);
                        record.targetDeviceType = json_record.getInt(JSON_TARGET_DEVICE_TYPE);
                        // optString gives an empty string for a missing name, and the URL getters
                        // treat that as no URL.
                        record.sourceDeviceName = json_record.optString(JSON_SOURCE_DEVICE_NAME);
                        record.targetDeviceName = json_record.optString(JSON_TARGET_DEVICE_NAME);
                        record.type = json_record.getInt(JSON_TYPE);
                        // The stored state name is turned back into its numeric code.
                        record.state = TransferTask.stateCodes.get(json_record.getString(JSON_STATE));
                        record.substate = json_record.getInt(JSON_SUBSTATE);
                        record.bytecount = json_record.getLong(JSON_BYTECOUNT);
                        record.filesize = json_record.getLong(JSON_FILESIZE);
                        record.purpose = json_record.getInt(JSON_PURPOSE);
                        record.uploadId = json_record.optString(JSON_UPLOAD_ID);
                        record.downloadUrl = json_record.optString(JSON_DOWNLOAD_URL);
                        record.baseDownloadUrl = json_record.getString(JSON_BASE_DOWNLOAD_URL);
                        record.sourceContentUrl = json_record.getString(JSON_SOURCE_CONTENT_URL);
                        record.targetContentUrl = json_record.getString(JSON_TARGET_CONTENT_URL);
                        record.sourceImageUrl = json_record.getString(JSON_SOURCE_IMAGE_URL);
                        record.targetImageUrl = json_record.getString(JSON_TARGET_IMAGE_URL);
                        // The Checksum object is optional; without it, both values stay 0.
                        JSONObject json_checksum = json_record.optJSONObject(JSON_CHECKSUM);

                        if (json_checksum != null)
                        {
                            record.checksumOffset = json_checksum.getLong(JSON_CHECKSUM_OFFSET);
                            record.checksumValue = json_checksum.getLong(JSON_CHECKSUM_VALUE);
                        }

                        // The transcoding fields are read only when both the path and the state
                        // are present. The profile is then required.
                        if (json_record.has(JSON_TRANSCODED_FILE_PATH) && json_record.has(JSON_TRANSCODE_STATE))
                        {
                            record.transcodedFilePath = json_record.getString(JSON_TRANSCODED_FILE_PATH);
                            record.transcodeState = json_record.getInt(JSON_TRANSCODE_STATE);
                            record.transcodeProfile = json_record.getInt(JSON_TRANSCODING_PROFILE);
                        }
                        else
                        {
                            record.transcodeState = TranscodingUpload.UNKNOWN_STATE;
                        }

                        record.priority = json_record.optInt(JSON_PRIORITY, 2);

                        transfers.add(record);
                    }
                }
            }
            catch (JSONException ex)
            {
                // One malformed record discards the entire list.
                transfers = null; // consider the data corrupted, reset for safety's sake
            }
        }
    }

    @Override
    public void saveState(List<TransferTask> list, String deviceId)
    {
        // This uses the same file name that loadState reads.
        String filename = deviceId + STATE_FILE_EXTENSION;
        App app = App.getInstance();

        // 1. delete the transfer state file when there is no data to save
        File file = app.getFileStreamPath(filename);
        // Deleting on an empty list leaves no file, which is how saving clears state.
        if (list.isEmpty())
        {
            file.delete();
        }

        // 2. if there is data to be saved, then create save the new state to the file
        if (!list.isEmpty())
        {
            // The base class sets guid and rebuilds transfers from the tasks, and the loop below
            // serializes them.
            super.saveState(list, deviceId);

            JSONObject json_object = new JSONObject();

            try
            {
                // loadState later compares this GUID with the device id it was asked for.
                json_object.put(JSON_GUID, guid);
                json_object.put(JSON_VERSION, cTransferStateStoreVersion);

                JSONArray json_array = new JSONArray();

                // Records are written in the order of the task list, and loading keeps that order.
                for (TransferState record : transfers)
                {
                    JSONObject json_record = new JSONObject();
                    json_record.put(JSON_GPID, record.gpid);
                    json_record.put(JSON_PID, record.pid);
                    json_record.put(JSON_SOURCE_DEVICE, record.sourceDevice);
                    json_record.put(JSON_TARGET_DEVICE, record.targetDevice);
                    json_record.put(JSON_SOURCE_DEVICE_TYPE, record.sourceDeviceType);
                    json_record.put(JSON_TARGET_DEVICE_TYPE, record.targetDeviceType);
                    json_record.put(JSON_SOURCE_DEVICE_NAME, record.sourceDeviceName);
                    json_record.put(JSON_TARGET_DEVICE_NAME, record.targetDeviceName);
                    json_record.put(JSON_TYPE, record.type);
                    // The state is written as its name, so the file does not depend on the numeric
                    // codes.
                    json_record.put(JSON_STATE, stateNameFor(record.state));
                    json_record.put(JSON_SUBSTATE, record.substate);
                    json_record.put(JSON_BYTECOUNT, record.bytecount);
                    json_record.put(JSON_PURPOSE, record.purpose);
                    json_record.put(JSON_UPLOAD_ID, record.uploadId);
                    json_record.put(JSON_FILESIZE, record.filesize);
                    json_record.put(JSON_SOURCE_CONTENT_URL, record.sourceContentUrl);
                    json_record.put(JSON_TARGET_CONTENT_URL, record.targetContentUrl);
                    json_record.put(JSON_SOURCE_IMAGE_URL, record.sourceImageUrl);
                    json_record.put(JSON_TARGET_IMAGE_URL, record.targetImageUrl);
                    json_record.put(JSON_DOWNLOAD_URL, record.downloadUrl);
                    json_record.put(JSON_BASE_DOWNLOAD_URL, record.baseDownloadUrl);

                    // The checksum is always written, as two zeros when the task had no options.
                    JSONObject json_checksum = new JSONObject();
                    json_checksum.put(JSON_CHECKSUM_OFFSET, record.checksumOffset);
                    json_checksum.put(JSON_CHECKSUM_VALUE, record.checksumValue);
                    json_record.put(JSON_CHECKSUM, json_checksum);

                    // A null path leaves this key out of the object. On load, has() is then false,
                    // so transcodeState becomes UNKNOWN_STATE instead of the value written on the
                    // next line.
                    json_record.put(JSON_TRANSCODED_FILE_PATH, record.transcodedFilePath);
                    json_record.put(JSON_TRANSCODE_STATE, record.transcodeState);
                    json_record.put(JSON_TRANSCODING_PROFILE, record.transcodeProfile);

                    json_record.put(JSON_PRIORITY, record.priority);

                    json_array.put(json_record);
                }

                json_object.put(JSON_STATES, json_array);
            }
            catch (JSONException ex)
            {
            }

            // The new state goes to a temporary file first, so a failed write does not damage the
            // existing state file.
            String tempname = filename + ".tmp";
            try
            {
                // This makes the file readable only by the app itself.
                int mode = App.MODE_PRIVATE;
                OutputStream os = app.openFileOutput(tempname, mode);
                // The bytes are encoded with the platform default charset, which is what loadState
                // decodes with.
                os.write(json_object.toString().getBytes());
                os.flush();
                os.close();
                // The old file is replaced only once the new one has been written completely.
                if (!app.getFileStreamPath(tempname).renameTo(file))
                {
                    // The temporary file is removed and any previous state file is left as it was.
                    app.deleteFile(tempname);
                }
            }
            catch (Exception ex)
            {
                // Any write error also removes the temporary file.
                app.deleteFile(tempname);
            }
        }
    }

    @Override
    public void clearState()
    {
        // do nothing intentionally -- the save state handles both saving and clearing
    }

    // --------------------------------------------------------------------------------------------
    // Data Members
    // --------------------------------------------------------------------------------------------

    private JSONObject stateJson;

    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------

    private static final String cTransferStateStoreVersion = "1.09";
    private static final String STATE_FILE_EXTENSION = ".transfer.state";
    /**
     * Changing any key name means files written earlier fail the required reads and are discarded
     * on load.
     */
    private static final String JSON_GUID = "GUID";
    private static final String JSON_VERSION = "Version";
    private static final String JSON_STATES = "States";
    private static final String JSON_GPID = "GPID";
    private static final String JSON_PID = "PID";
    private static final String JSON_SOURCE_DEVICE = "SourceDevice";
    private static final String JSON_TARGET_DEVICE = "TargetDevice";
    private static final String JSON_SOURCE_DEVICE_TYPE = "SourceDeviceType";
    private static final String JSON_TARGET_DEVICE_TYPE = "TargetDeviceType";
    private static final String JSON_SOURCE_DEVICE_NAME = "SourceDeviceName";
    private static final String JSON_TARGET_DEVICE_NAME = "TargetDeviceName";
    private static final String JSON_TYPE = "Type";
    private static final String JSON_PURPOSE = "Purpose";
    private static final String JSON_STATE = "State";
    private static final String JSON_SUBSTATE = "Substate";
    private static final String JSON_BYTECOUNT = "Bytecount";
    private static final String JSON_UPLOAD_ID = "UploadId";
    private static final String JSON_FILESIZE = "Filesize";
    private static final String JSON_SOURCE_CONTENT_URL = "SourceContentURL";
    private static final String JSON_TARGET_CONTENT_URL = "TargetContentURL";
    private static final String JSON_SOURCE_IMAGE_URL = "SourceImageURL";
    private static final String JSON_TARGET_IMAGE_URL = "TargetImageURL";
    private static final String JSON_DOWNLOAD_URL = "DownloadURL";
    private static final String JSON_BASE_DOWNLOAD_URL = "BaseDownloadURL";
    private static final String JSON_CHECKSUM = "Checksum";
    /**
     * These two keys sit inside the Checksum object, not at the record level.
     */
    private static final String JSON_CHECKSUM_OFFSET = "Offset";
    private static final String JSON_CHECKSUM_VALUE = "Value";
    private static final String JSON_TRANSCODED_FILE_PATH = "TranscodedFilePath";
    private static final String JSON_TRANSCODE_STATE = "TranscodeState";
    private static final String JSON_TRANSCODING_PROFILE = "TranscodeProfile";
    private static final String JSON_PRIORITY = "Priority";
}
