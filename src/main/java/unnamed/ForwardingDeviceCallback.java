package unnamed;

/**
 * Passes the result on first, then clears the refresh date so the next refresh is not throttled.
 * The callback must be non-null.
 */
class ForwardingDeviceCallback
  implements DeviceOperationCallback
{
  final FacebookDevice device;
  final DeviceOperationCallback callback;

  ForwardingDeviceCallback(FacebookDevice paramFacebookDevice, DeviceOperationCallback paramRPDeviceOperationCallback)
  {
    this.device = paramFacebookDevice;
    this.callback = paramRPDeviceOperationCallback;
  }

  @Override
  public void onComplete(MediaDevice paramRPDevice, Exception paramException)
  {
    this.callback.onComplete(paramRPDevice, paramException);
    this.device.clearRefreshDate();
  }
}
