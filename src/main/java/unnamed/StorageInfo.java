package unnamed;

/**
 * Cloud storage figures. Each stays 0 until parseStorageInfo finds its key.
 */
public class StorageInfo {
    final CloudState owner;
    long modDate;
    long usedStorage;
    long allocatedStorage;
    long devicesModDate;

    public StorageInfo(CloudState state) {
        owner = state;
    }
}
