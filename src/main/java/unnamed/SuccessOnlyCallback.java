/*
 * Always reports success for the transfer's device; the Response, and any error it carries, is
 * never read.
 */
package unnamed;

import com.facebook.Request;
import com.facebook.Response;

class SuccessOnlyCallback implements Request.Callback {
	final ItemTransfer transfer;
	final DeviceOperationCallback callback;

	SuccessOnlyCallback(ItemTransfer transfer, DeviceOperationCallback callback) {
		this.transfer = transfer;
		this.callback = callback;
	}

	public void onCompleted(Response response) {
		callback.onComplete(transfer.device, null);
	}
}
