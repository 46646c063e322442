/*
 * Passes each item fetched through DeviceManager.refreshDeviceForItem on to the wrapped
 * ItemFetchCallback unchanged; when that callback is null the result is silently dropped.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.IMP.medialibrary.MediaItem;

public class ForwardingListener
  implements ItemFetchCallback
{
  final ItemFetchCallback listener;

  public ForwardingListener(DeviceManager manager, ItemFetchCallback itemCallback)
  {
    this.listener = itemCallback;
  }

  @Override
  public void onItem(MediaDevice device, MediaItem item, Exception error)
  {
    if (this.listener != null)
      this.listener.onItem(device, item, error);
  }
}
