/*
 * Tracks one device's clock as a value captured at a known SystemClock.elapsedRealtime() moment,
 * so its current reading is that value plus the time elapsed since.
 */
package unnamed;

import android.os.SystemClock;

class DeviceTimeEntry
{
  long baseElapsedTime;
  long deviceTime;
  String deviceId;

  public DeviceTimeEntry(DeviceTimeKeeper keeper, String deviceId, long time)
  {
    this.baseElapsedTime = SystemClock.elapsedRealtime();
    this.deviceTime = time;
    this.deviceId = deviceId;
  }

  public long getCurrentTime()
  {
    return this.deviceTime + (SystemClock.elapsedRealtime() - this.baseElapsedTime);
  }

  public void updateTime(long time)
  {
    this.baseElapsedTime = SystemClock.elapsedRealtime();
    this.deviceTime = time;
  }
}
