/*
 * Plain holder of a device's name, id and account id for one CloudState.
 */
package unnamed;

public class DeviceInfo2 {
    final CloudState owner;
    public String deviceName;
    public String deviceId;
    public String accountId;

    public DeviceInfo2(CloudState state) {
        owner = state;
    }
}
