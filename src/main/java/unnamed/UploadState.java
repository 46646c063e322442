/*
 * Three upload states: waiting for upload, uploading and upload done.
 */
package unnamed;

enum UploadState {
    WaitForUpload,
    Uploading,
    UploadDone
}
