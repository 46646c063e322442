/*
 * Passes a device error back to the dialog with the submit action and first-run flag that
 * onRegisterError needs for its analytics report.
 */
package unnamed;

class CreateAccountFailureListener implements DeviceErrorCallback {
	final CreateAccountDialog owner;
	final String method;
	final boolean isNew;

	CreateAccountFailureListener(CreateAccountDialog createAccountDialog, String method, boolean isNew) {
		owner = createAccountDialog;
		this.method = method;
		this.isNew = isNew;
	}

	@Override
	public void onError(MediaDevice device, Exception e) {
		owner.onRegisterError(device, e, method, isNew);
	}
}
