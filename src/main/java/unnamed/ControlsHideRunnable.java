/*
 * Posted to the UI thread to dismiss the controller's remote-control display, if one is set.
 */
package unnamed;

class ControlsHideRunnable implements Runnable {
    final ChromeController controller;

    ControlsHideRunnable(ChromeController controller) {
        this.controller = controller;
    }

    public void run() {
        if (controller.playerCallback != null) {
            controller.playerCallback.dismiss();
        }
    }
}
