package unnamed;

import java.util.List;

/**
 * On error, disconnects so that canRefresh can allow a later refresh. On success, media loading
 * continues.
 */
class FriendsFetchCallback
  implements FriendsListener
{
  final FacebookDevice device;

  FriendsFetchCallback(FacebookDevice paramFacebookDevice)
  {
    this.device = paramFacebookDevice;
  }

  @Override
  public void onFriendsResult(List<AccountInfo> paramList, Exception paramException)
  {
    if (paramException == null)
    {
      this.device.onFriendsLoaded(paramList);
    } else {
      this.device.disconnect();
      AppLog.warning("RP-Facebook", paramException.getMessage(), paramException);
    }
  }
}
