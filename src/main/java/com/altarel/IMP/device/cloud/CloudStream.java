package com.altarel.IMP.device.cloud;

import org.apache.http.HttpEntity;

/**
 * Reads a cloud media listing ({"total", "start", "count", "results": [...]}) for a device into a
 * ParseResult. The listing's paging numbers are kept for the caller.
 */
public abstract class CloudStream {

    protected final CloudDevice cloudDevice;
    protected final String path;
    protected final int count;
    protected final ParseResult parseResult = new ParseResult();
    protected int totalCount;
    protected int startIndex;
    protected int itemCount;

    protected CloudStream(CloudDevice device, String path, int count) {
        this.cloudDevice = device;
        this.path = path;
        this.count = count;
    }

    public abstract ParseResult parseEntity(HttpEntity entity);

    /** The type of the device the listing comes from. */
    public abstract int getType();

    private final java.util.Map<String, com.altarel.IMP.medialibrary.MediaItemGroup> folders =
            new java.util.HashMap<String, com.altarel.IMP.medialibrary.MediaItemGroup>();

    /**
     * The collection standing for a file's folder (PC hub listings), made once per folder path of
     * this listing: its id is the path and its title the folder's name.
     */
    protected com.altarel.IMP.medialibrary.MediaItemGroup getGroupForPath(String filePath) {
        int slash = filePath == null ? -1 : filePath.lastIndexOf('/');
        String folder = slash > 0 ? filePath.substring(0, slash) : "/";
        com.altarel.IMP.medialibrary.MediaItemGroup group = folders.get(folder);
        if (group == null) {
            group = new com.altarel.IMP.medialibrary.MediaFolder();
            String title = folder.substring(folder.lastIndexOf('/') + 1);
            JSONtoValuesStream.fillMediaItemGroup(group, 0, folder, title.isEmpty() ? folder : title, null, null, null, null,
                    1, cloudDevice, 0);
            folders.put(folder, group);
            parseResult.groups.add(group);
        }
        return group;
    }

    public ParseResult getParseResult() {
        return parseResult;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getItemCount() {
        return itemCount;
    }
}
