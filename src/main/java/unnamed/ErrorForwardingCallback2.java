/*
 * Passes a Facebook request's outcome to a DeviceOperationCallback for the transfer's device. A
 * null exception means success; otherwise the exception message is the response error's text.
 */
package unnamed;

import com.facebook.Request;
import com.facebook.Response;

class ErrorForwardingCallback2 implements Request.Callback {
	final ItemTransfer transfer;
	final DeviceOperationCallback callback;

	ErrorForwardingCallback2(ItemTransfer itemtransfer, DeviceOperationCallback deviceoperationcallback) {
		transfer = itemtransfer;
		callback = deviceoperationcallback;
	}

	public void onCompleted(Response response) {
		if (response.getError() != null) {
			// The Exception wraps only the error's text, so callers cannot reach the original
			// error fields.
			Exception exception = new Exception(response.getError().toString());
			callback.onComplete(transfer.device, exception);
		} else {
			callback.onComplete(transfer.device, null);
		}
	}
}
