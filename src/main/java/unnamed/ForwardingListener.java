package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Relays item results to the wrapped callback. A null callback discards them, and the manager
 * argument is not kept.
 */
public class ForwardingListener
  implements ItemFetchCallback
{
  final ItemFetchCallback listener;

  public ForwardingListener(DeviceManager paramRPDeviceManager, ItemFetchCallback paramGetItemCallBack)
  {
    this.listener = paramGetItemCallBack;
  }

  @Override
  public void onItem(MediaDevice paramRPDevice, MediaItem paramMediaItem, Exception paramException)
  {
    if (this.listener != null)
      this.listener.onItem(paramRPDevice, paramMediaItem, paramException);
  }
}
