/*
 * Sets the controller's title view text on the UI thread, only when the view exists and is
 * currently shown.
 */
package unnamed;

class TextViewUpdater implements Runnable {
    final ChromeController controller;
    final String text;

    TextViewUpdater(ChromeController controller, String text) {
        this.controller = controller;
        this.text = text;
    }

    public void run() {
        if (controller.titleView != null && controller.titleView.isShown()) {
            controller.titleView.setText(text);
        }
    }
}
