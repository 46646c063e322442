package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppSettings;

/**
 * One cloud media source the refresh keeps in step: 0 my media, 1 media shared to me, 2 the people
 * who share with me, 3 the people I share with. It knows where the library stands (since date,
 * stored under its key), where the server stands (server date from the last poll), and reads its
 * pages through its client.
 */
public class BaseMediaTileView {

    private static final String[] KEYS = {"my_media", "shared_to_me_media", "shared_to_me", "shared_by_me"};

    private final int index;
    private final ExternalLinkRequest client;
    private final HttpClientBase.RequestType requestType;
    private long sinceDate;
    private long serverDate;
    private boolean fullRefresh;
    private boolean complete;

    public BaseMediaTileView(int index, ExternalLinkRequest client, HttpClientBase.RequestType requestType) {
        this.index = index;
        this.client = client;
        this.requestType = requestType;
    }

    public String getKey() {
        return KEYS[index];
    }

    public ExternalLinkRequest getClient() {
        return client;
    }

    public HttpClientBase.RequestType getRequestType() {
        return requestType;
    }

    public long getSinceDate() {
        return sinceDate;
    }

    public void setSinceDate(long sinceDate) {
        this.sinceDate = sinceDate;
    }

    public void clearSinceDate() {
        sinceDate = 0;
        AppSettings.remove(getKey());
    }

    public void setServerDate(long serverDate) {
        this.serverDate = serverDate;
    }

    /** The newest change the server reported for this source. */
    public long getLatestDate() {
        return Math.max(serverDate, sinceDate);
    }

    public void setFullRefresh(boolean fullRefresh) {
        this.fullRefresh = fullRefresh;
    }

    /** A full refresh reads every source; otherwise only those the server changed. */
    public boolean needsRefresh() {
        return fullRefresh || serverDate > sinceDate;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * The relationship coverage the refresh hands the library with this source's records
     * (MediaLibrary.reconcileChangesWithToken's flags): none, as for the initial sync, since the
     * listings hold whole records. The number of records read is no such flag set: at 8
     * the item-album links were skipped, at 64 every record was taken for a partial one.
     */
    public int getCount() {
        return 0;
    }

    public SourcePage createPage(CloudDevice device, boolean full) {
        return new SourcePage(device, index, full);
    }

    /** The library now holds the server's state of this source. */
    public void commit() {
        sinceDate = getLatestDate();
        AppSettings.putLong(getKey(), sinceDate);
        complete = true;
    }

    /** Starts a new poll cycle. */
    public void reset() {
        complete = false;
        serverDate = sinceDate;
    }
}
