package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.util.Pair;

import java.util.Comparator;

/**
 * Orders path pairs longest first. Equal lengths compare as equal, so the stable sort keeps their
 * order.
 */
public class PathLengthComparator
  implements Comparator
{
  public PathLengthComparator(DeviceManager paramRPDeviceManager)
  {
  }

  public int compare(Pair<String, MediaDevice> paramPair1, Pair<String, MediaDevice> paramPair2)
  {
    return ((String)paramPair2.first).length() - ((String)paramPair1.first).length();
  }

  @Override
  public int compare(Object paramObject1, Object paramObject2)
  {
    return compare((Pair)paramObject1, (Pair)paramObject2);
  }
}
