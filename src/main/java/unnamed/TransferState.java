/*
 * Holds the record of one transfer so it can survive a restart. TransferRestoration.saveState
 * fills it from a TransferTask, or TransferStateStore.loadState fills it from JSON, and its
 * getters are read when the task is rebuilt. The fields are package-private so those classes
 * assign them directly, and the getters only read them. Each URL getter builds a new URL object
 * from the stored string on every call.
 */
package unnamed;

import com.altarel.util.IMPUtil;

import com.altarel.util.URL;

public class TransferState
{
    public int getSourceDeviceType()
    {
        return sourceDeviceType;
    }

    public String getSourceDevice()
    {
        return sourceDevice;
    }

    public int getTargetDeviceType()
    {
        return targetDeviceType;
    }

    public String getTargetDevice()
    {
        return targetDevice;
    }

    public int getPurpose()
    {
        return purpose;
    }

    public int getState()
    {
        return this.state;
    }

    public int getSubstate()
    {
        return this.substate;
    }

    public long getBytecount()
    {
        return bytecount;
    }

    public String getUploadId()
    {
        return this.uploadId;
    }

    /**
     * An empty or null string gives null instead of a URL; the same rule holds for the other URL
     * getters.
     */
    public URL getSourceContentFile()
    {
        URL file = null;

        if (IMPUtil.isNotEmpty(sourceContentUrl))
        {
            file = new URL(sourceContentUrl);
        }

        return file;
    }

    public URL getTargetContentFile()
    {
        URL file = null;

        if (IMPUtil.isNotEmpty(targetContentUrl))
        {
            file = new URL(targetContentUrl);
        }

        return file;
    }

    public URL getSourceImageFile()
    {
        URL file = null;

        if (IMPUtil.isNotEmpty(sourceImageUrl))
        {
            file = new URL(sourceImageUrl);
        }

        return file;
    }

    public URL getTargetImageFile()
    {
        URL file = null;

        if (IMPUtil.isNotEmpty(targetImageUrl))
        {
            file = new URL(targetImageUrl);
        }

        return file;
    }

    public URL getDownloadFile()
    {
        URL url = null;

        if (IMPUtil.isNotEmpty(downloadUrl))
        {
            url = new URL(downloadUrl);
        }

        return url;
    }

    public URL getBaseDownloadFile()
    {
        URL url = null;

        if (IMPUtil.isNotEmpty(baseDownloadUrl))
        {
            url = new URL(baseDownloadUrl);
        }

        return url;
    }

    public long getFilesize()
    {
        return this.filesize;
    }

    public String getSourceDeviceName()
    {
        return sourceDeviceName;
    }

    public String getTargetDeviceName()
    {
        return targetDeviceName;
    }

    public long getChecksumOffset()
    {
        return this.checksumOffset;
    }

    public long getChecksumValue()
    {
        return this.checksumValue;
    }

    public String getTranscodedFilePath()
    {
        return this.transcodedFilePath;
    }

    public int getTranscodeState()
    {
        return this.transcodeState;
    }

    public int getPriority()
    {
        return this.priority;
    }

    public int getTranscodeProfile()
    {
        return transcodeProfile;
    }

    // --------------------------------------------------------------------------------------------
    // Construction
    // --------------------------------------------------------------------------------------------

    public TransferState(TransferRestoration owner)
    {
        // The owner is fixed at construction and is not used by the getters.
        this.owner = owner;
    }

    // --------------------------------------------------------------------------------------------
    // Data Members
    // --------------------------------------------------------------------------------------------

    final TransferRestoration owner;

    /**
     * Together with sourceDevice, reattachItems uses this to pick the matching library item among
     * those found by gpid.
     */
    String pid; // persistent identifier
    String gpid; // global persistent identifier
    /**
     * saveState fills this from task.getItemId() and targetDevice from task.getSourceId().
     * startRestoration looks both up in DeviceManager.
     */
    String sourceDevice; // global device identifier
    String targetDevice; // global device identifier
    int sourceDeviceType;
    int targetDeviceType;
    String sourceDeviceName;
    String targetDeviceName;

    /**
     * This is copied from task.getSourceKind() and stored as a plain number.
     */
    int type;
    /**
     * This is a bit set. run() counts each record once, in the first group that matches: for
     * example, 0x83 counts as auto backup because it is tested with 0x81 before 2.
     */
    int purpose;
    /**
     * This is a numeric code in memory, but the JSON file stores its name from
     * TransferTask.stateCodes.
     */
    int state;
    int substate;

    /**
     * This comes from task.getSizeBytes(), and filesize from task.getTotalBytes().
     */
    long bytecount;
    String uploadId;
    /**
     * The URL strings come from the task's title, artist, album, genre, hint and summary getters,
     * in the order declared here.
     */
    String sourceContentUrl;
    String targetContentUrl;
    String sourceImageUrl;
    String targetImageUrl;
    String downloadUrl;
    String baseDownloadUrl;

    long filesize;

    /**
     * These are copied from the task's options when present and otherwise stay 0. A file without a
     * Checksum object also leaves them at 0.
     */
    long checksumOffset;
    long checksumValue;

    String transcodedFilePath;
    /**
     * This is set to TranscodingUpload.UNKNOWN_STATE when a loaded record lacks the transcoded
     * path or the transcode state.
     */
    int transcodeState;
    int transcodeProfile;

    /**
     * When the stored record has no Priority key, loading sets this to 2.
     */
    int priority;
}
