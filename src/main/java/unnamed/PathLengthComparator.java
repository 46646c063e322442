/*
 * Orders (path, device) pairs longest path first: for /a (2) and /a/b (4), compare returns 4 - 2 =
 * 2, placing /a after /a/b, which DeviceManager.getDeviceForPath relies on.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.util.Pair;

import java.util.Comparator;

public class PathLengthComparator
  implements Comparator
{
  public PathLengthComparator(DeviceManager manager)
  {
  }

  public int compare(Pair<String, MediaDevice> pair1, Pair<String, MediaDevice> pair2)
  {
    return pair2.first.length() - pair1.first.length();
  }

  @Override
  public int compare(Object object1, Object object2)
  {
    return compare((Pair)object1, (Pair)object2);
  }
}
