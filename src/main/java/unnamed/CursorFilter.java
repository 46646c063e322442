/*
 * Runs one source's search as an Android Filter. performFiltering queries SearchHost on the
 * filter's worker thread and turns each cursor row into a SearchResult. publishResults then runs
 * on the UI thread, merges those results into the owner's shared entry lists and rebuilds the
 * owner's cursor from them. The owner's pendingSourceCount tracks outstanding filters, and each
 * publish for the current query lowers it by one.
 */
package unnamed;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Filter;

import java.util.ArrayList;

final class CursorFilter extends Filter {
    private final ItemInfo params;
    final SearchHost owner;

    private int queryType;

    public CursorFilter(SearchHost host, ItemInfo params) {
        this.owner = host;
        this.params = params;
    }

    /**
     * Synchronized because the query type can be set on one thread and is read inside
     * performFiltering on the filter's worker thread.
     */
    public synchronized int getQueryType() {
        return this.queryType;
    }

    public synchronized void setQueryType(int type) {
        this.queryType = type;
    }

    protected FilterResults performFiltering(CharSequence query) {
        FilterResults results = new FilterResults();
        results.values = null;
        results.count = 0;
        // A null or empty query skips the query and returns null values with a count of zero.
        if (!TextUtils.isEmpty(query)) {
            Cursor cursor = null;
            ArrayList<SearchResult> matches = new ArrayList<>();
            try {
                cursor = SearchHost.query(this.owner, query, this.getQueryType(), this.params.sourceId);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        SearchResult result = new SearchResult(cursor);
                        matches.add(result);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if building a SearchResult
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!matches.isEmpty()) {
                results.values = matches;
                // Count is a flag, set to 1 whenever any row matched rather than to the number of
                // rows; publishResults only tests whether it is above zero.
                results.count = 1;
            }
        }
        return results;
    }

    protected void publishResults(CharSequence query, FilterResults results) {
        this.owner.loadScheduler.cancelPending();
        // Results for a query that is no longer current are not merged and do not lower the
        // pending count, but the cursor is still rebuilt below.
        if (TextUtils.equals(query, this.owner.currentQuery)) {
            if (results.count > 0) {
                ArrayList<SearchResult> matches = (ArrayList) results.values;
                for (SearchResult result : matches) {
                    this.owner.addResult(result, this.params.sourceId == 0, this.owner.entryGroups, this.owner.entryList, this.owner.knownEntries);
                }
            }
            this.owner.pendingSourceCount--;
            if (this.owner.pendingSourceCount > 0) {
                this.owner.loadScheduler.schedulePending();
            }
            if (results.count > 0 || this.owner.pendingSourceCount == 0) {
                this.owner.clearPendingResults();
            }
        }
        SearchHost.swapCursor(this.owner, this.owner.buildResults(false, this.owner.entryGroups, this.owner.entryList, this.owner.knownEntries));
    }
}
