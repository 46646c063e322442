/*
 * Turns a Facebook Response into a device-operation result. The callback gets the transfer's
 * device, with null on success or an Exception built from the response error.
 */
package unnamed;

import com.facebook.Request;
import com.facebook.Response;

class ErrorForwardingCallback implements Request.Callback {
	final ItemTransfer transfer;
	final DeviceOperationCallback callback;

	ErrorForwardingCallback(ItemTransfer itemtransfer, DeviceOperationCallback deviceoperationcallback) {
		transfer = itemtransfer;
		callback = deviceoperationcallback;
	}

	public void onCompleted(Response response) {
		if (response.getError() != null) {
			// Only the error's toString text is carried over; the error object itself is not kept.
			Exception exception = new Exception(response.getError().toString());
			callback.onComplete(transfer.device, exception);
		} else {
			callback.onComplete(transfer.device, null);
		}
	}
}
