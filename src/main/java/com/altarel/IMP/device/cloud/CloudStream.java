package com.altarel.IMP.device.cloud;

import org.apache.http.HttpEntity;

/**
 * Reads a cloud media listing ({"total", "start", "count", "results": [...]}) for a device into a
 * ParseResult. The listing's paging numbers are kept for the caller.
 */
public abstract class CloudStream {

    protected final CloudDevice device;
    protected final String path;
    protected final int count;
    protected final ParseResult parseResult = new ParseResult();
    protected int totalCount;
    protected int startIndex;
    protected int itemCount;

    protected CloudStream(CloudDevice device, String path, int count) {
        this.device = device;
        this.path = path;
        this.count = count;
    }

    public abstract ParseResult parseEntity(HttpEntity entity);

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
