/*
 * Holds a MediaActionManager and a cloud device so that whoever runs it later starts the upload
 * through performUploadAction.
 */
package unnamed;

class DeferredActionRunnable implements Runnable {
	final CameraRollDialog cameraRollDialog;
	final MediaActionManager mediaActionManager;
	final MediaDevice cloudDevice;

	DeferredActionRunnable(CameraRollDialog cameraRollDialog, MediaActionManager mediaActionManager, MediaDevice cloudDevice) {
		this.cameraRollDialog = cameraRollDialog;
		this.mediaActionManager = mediaActionManager;
		this.cloudDevice = cloudDevice;
	}

	@Override
	public void run() {
		mediaActionManager.performUploadAction(cloudDevice);
	}
}
