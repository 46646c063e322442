/*
 * Android handler that re-runs the owner's query one second after scheduleUpdate, but only if
 * items are pending. cancelUpdate removes queued runs, and scheduling twice queues two runs.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

final class UpdateHandler extends Handler {
	final SearchHost owner;

	UpdateHandler(SearchHost owner) {
		this.owner = owner;
	}

	public void scheduleUpdate() {
		sendMessageDelayed(obtainMessage(1, 0, 0, null), 1000);
	}

	public void cancelUpdate() {
		removeMessages(1);
	}

	@Override
	public void handleMessage(Message message) {
		if (owner.pendingCount > 0) {
			SearchHost.applyResults(owner, owner.buildQuery(true, owner.startIndex, owner.queryType, owner.params));
		}
	}
}
