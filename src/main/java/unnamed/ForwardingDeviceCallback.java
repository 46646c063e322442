/*
 * Wraps a DeviceOperationCallback for FacebookDevice: after forwarding onComplete it clears the
 * device's refresh date, so the next connectTo is not held back by the one-hour rule.
 */
package unnamed;

class ForwardingDeviceCallback
  implements DeviceOperationCallback
{
  final FacebookDevice device;
  final DeviceOperationCallback callback;

  ForwardingDeviceCallback(FacebookDevice facebookDevice, DeviceOperationCallback operationCallback)
  {
    this.device = facebookDevice;
    this.callback = operationCallback;
  }

  @Override
  public void onComplete(MediaDevice device, Exception error)
  {
    this.callback.onComplete(device, error);
    this.device.clearRefreshDate();
  }
}
