/*
 * Holds a process-wide map from device id to DeviceTimeEntry: setDeviceTime stores or rebases a
 * device's clock, and getDeviceTime or getFormattedDeviceTime (an HTTP date string) read it
 * advanced by elapsed time. DeviceManager.close() calls release(), which empties the map and drops
 * the instance.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

public class DeviceTimeKeeper
{
  private static DeviceTimeKeeper instance = null;
  private HashMap<String, DeviceTimeEntry> deviceTimes = null;

  DeviceTimeKeeper()
  {
    this.deviceTimes = new HashMap();
  }

  public static synchronized DeviceTimeKeeper getInstance()
  {
    if (instance == null)
      instance = new DeviceTimeKeeper();

    return instance;
  }

  /**
   * Exceptions while clearing are swallowed, and the instance is dropped only if clearing
   * succeeded.
   */
  public static synchronized void release()
  {
    try
    {
      getInstance().clearAll();
      instance = null;
    }
    catch (Exception localException)
    {
    }
  }

  public synchronized String getFormattedDeviceTime(String deviceId)
  {
    Date date = new Date(getDeviceTime(deviceId));
    return CloudUtils.formatHttpDate(date);
  }

  public synchronized void setDeviceTime(String deviceId, long time)
  {
    if ((deviceId != null) && (this.deviceTimes != null))
  {
    DeviceTimeEntry entry = this.deviceTimes.get(deviceId);

    // An existing entry is rebased in place, keeping one entry per id.
    if (entry != null)
    {
      entry.updateTime(time);
    }
    else
    {
      DeviceTimeEntry newEntry = new DeviceTimeEntry(this, deviceId, time);
      this.deviceTimes.put(deviceId, newEntry);
    }
  }
    else
    {
      AppLog.error("RPDeviceTimeKeeper", "ERRORS setDeviceTimeFor receive wrong null deviceId");
    }
  }

  public synchronized long getDeviceTime(String deviceId)
  {
    // An unknown id is logged and yields 0, so getFormattedDeviceTime then formats the epoch.
    long time = 0L;
    DeviceTimeEntry entry = null;

    if (this.deviceTimes != null)
    entry = this.deviceTimes.get(deviceId);
    if (entry != null)
    time = entry.getCurrentTime();

    if (entry == null) {
      AppLog.error("RPDeviceTimeKeeper", "getDeviceTimeFor could not find device time for : "+ deviceId);
    }

    return time;
  }

  public synchronized void clearAll()
  {
    this.deviceTimes.clear();
  }
}
