/*
 * Forwards a click on the connected step's proceed button to that step's onProceed, which must be
 * set first.
 */
package unnamed;

import android.view.View;

class ConnectedProceedListener implements View.OnClickListener {
	final ConnectedStep connected;

	ConnectedProceedListener(ConnectedStep connected) {
		this.connected = connected;
	}

	@Override
	public void onClick(View view) {
		connected.onProceed.run();
	}
}
