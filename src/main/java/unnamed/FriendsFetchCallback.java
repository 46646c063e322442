/*
 * Ends a FacebookDevice friends fetch: a successful list continues the refresh through
 * onFriendsLoaded, while an error disconnects the device and logs the error with its message.
 */
package unnamed;

import java.util.List;

class FriendsFetchCallback
  implements FriendsListener
{
  final FacebookDevice device;

  FriendsFetchCallback(FacebookDevice facebookDevice)
  {
    this.device = facebookDevice;
  }

  @Override
  public void onFriendsResult(List<AccountInfo> friends, Exception error)
  {
    if (error == null)
    {
      this.device.onFriendsLoaded(friends);
    } else {
      this.device.disconnect();
      AppLog.warning("RP-Facebook", error.getMessage(), error);
    }
  }
}
