/*
 * Applies a side-panel notice once posted to the app. A device-state change only toggles the
 * no-connection text from the device state, where 1 shows it. Any other event reruns
 * refreshAccountInfo.
 */
package unnamed;

import android.view.View;

class UpdateRunnable implements Runnable {
    final SidePanelFragment owner;
    final String event;
    final MediaDevice state;

    UpdateRunnable(SidePanelFragment panel, String name, MediaDevice device) {
        owner = panel;
        event = name;
        state = device;
    }

    @Override
    public void run() {
        if (event == "dev.state.change") {
            if (state.getState2() == 1) {
                owner.noConnectionText.setVisibility(View.VISIBLE);
            } else {
                owner.noConnectionText.setVisibility(View.GONE);
            }
        } else {
            owner.refreshAccountInfo();
        }

    }
}
