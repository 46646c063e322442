package unnamed;

import com.altarel.IMP.ui.chromecast.ChromeDevicePickerButton;

/**
 * Opens the device picker under the cast button, if the button is still shown.
 */
public class ShowPickerRunnable implements Runnable {
    private final ChromeDevicePickerButton button;

    public ShowPickerRunnable(ChromeDevicePickerButton button) {
        this.button = button;
    }

    @Override
    public void run() {
        if (button.isShown()) {
            ChromeController.getInstance().showOverlay(button, false);
        }
    }
}
