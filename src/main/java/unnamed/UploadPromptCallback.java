package unnamed;

import com.altarel.IMP.device.DeviceManager;

/**
 * Called after media info is requested for an upload
 */
class UploadPromptCallback implements StateChangeListener {

    final ChromecastActionListener parent;

    UploadPromptCallback(final ChromecastActionListener aParent) {
        this.parent = aParent;
    }

    @Override
    public void onStateChanged(boolean isUploadStarted) {
        // false means no media info was found, so nothing happens.
        if (isUploadStarted) {
            // With no filterItems(8) entries the item is sent to the type 8 device; otherwise
            // the prompt is shown again.
            if (parent.controller.mediaItem.filterItems(8).size() == 0) {
                CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);
                MediaItemManager.getInstance().sendItemToService(parent.controller.mediaItem, cloudDevice, null);
            } else {
                parent.prompt.startResumePlayback(parent);
            }
        }
    }

}
