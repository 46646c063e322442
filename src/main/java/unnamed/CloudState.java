package unnamed;

/**
 * Lazily created shared instance, used as the owner of every StorageInfo and DeviceInfo2 built by
 * the factories.
 */
public class CloudState {
    
    /**
     * The same four keys that CloudServiceClient.parseStorageInfo reads.
     */
    public static String[] storageKeys = {
        "mod_date",
        "used_storage",
        "allocated_storage",
        "devices_mod_date"};

    public static CloudState instance = null;
    public static CloudState getInstance() {
        if(instance == null) {
            instance = new CloudState();
        }
        return instance;
    }

    public static DeviceInfo2 createUserInfo() {
        return new DeviceInfo2(getInstance());
    }

    public static StorageInfo createStorageInfo() {
        return new StorageInfo(getInstance());
    }
}
