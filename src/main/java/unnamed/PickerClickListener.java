package unnamed;

import android.view.View;

import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;

/**
 * A tap on the cast button: with no device selected it opens the device picker, otherwise the
 * mini player for the current device.
 */
public class PickerClickListener implements View.OnClickListener {
    private final ChromeDevicePickerButton button;

    public PickerClickListener(ChromeDevicePickerButton button) {
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        ChromeController controller = ChromeController.getInstance();
        if (controller.getCurrentDevice() == null) {
            controller.showOverlay(button, false);
        } else {
            controller.showDialog(button, ChromeDevicePickerButton.isButtonOnVideoPlayer(button));
        }
    }
}
