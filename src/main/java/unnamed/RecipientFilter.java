/*
 * Autocomplete filter that prepares suggestion data for a SearchHost adapter. performFiltering
 * runs on the Filter's worker thread and works in four steps. It reads prefix matches from the
 * adapter's cursor, adds matches from a locally held recipient list, lets the adapter build the
 * list, and then queries contacts if there is room under maxResults. All of this is packed into a
 * single TrackIndex, which publishResults copies into the adapter's fields on the UI thread.
 */
package unnamed;

import android.database.Cursor;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class RecipientFilter extends Filter {

    /**
     * Filled by replaceRecipients; every read and write happens inside synchronized (this).
     */
    private ArrayList<CloudItem> recipients = new ArrayList<>();
    final SearchHost adapter;

    public RecipientFilter(SearchHost adapter) {
        this.adapter = adapter;
    }

    /**
     * query becomes a regular-expression prefix, so names match from their start and any
     * metacharacters in the query keep their regex meaning (a query "a." also matches "ab").
     */
    private void addMatchingRecipients(CharSequence query, List<CloudItem> results, Set<String> seen) {
        String pattern = query + ".*";
        Iterator<CloudItem> iterator = this.recipients.iterator();
        while (iterator.hasNext()) {
            CloudItem recipient = iterator.next();
            String displayName = recipient.getDisplayName();
            String alias = recipient.getAlias();
            String nickname = recipient.getNickname();
            // The seen set is shared with the adapter's cursor pass and is keyed here on display
            // name, so a display name already in it is skipped.
            if ((displayName.matches(pattern) || alias != null && alias.matches(pattern) || nickname != null && nickname.matches(pattern)) && !seen.contains(displayName)) {
                seen.add(displayName);
                results.add(recipient);
            }
        }
    }

    protected void replaceRecipients(ArrayList<CloudItem> arrayList) {
        synchronized (this) {
            this.recipients.clear();
            if (arrayList != null) {
                this.recipients.addAll(arrayList);
            }
        }
    }

    @Override
    public CharSequence convertResultToString(Object item) {
        CloudItem recipient = (CloudItem) item;
        String address = recipient.getAddress();
        String displayName = recipient.getDisplayName();
        // A non-empty address that differs from the display name is formatted as an RFC 822 token
        // combining both; otherwise only the display name is returned.
        if (!TextUtils.isEmpty(address) && !TextUtils.equals(address, displayName)) {
            return new Rfc822Token(address, displayName, null).toString();
        }
        return displayName;
    }

    @Override
    protected FilterResults performFiltering(CharSequence query) {

        FilterResults filterResults = new FilterResults();
        if (!TextUtils.isEmpty(query)) {
            Cursor matchCursor = null;
            Cursor contactsCursor = null;
            try {
                matchCursor = this.adapter.getMatchesForPrefix(query, this.adapter.maxResults, null);
                // No cursor means an empty FilterResults with count 0; the finally block still
                // runs.
                if (matchCursor == null) return filterResults;
                LinkedHashMap<Long, List<CloudItem>> entriesById = new LinkedHashMap<Long, List<CloudItem>>();
                ArrayList<CloudItem> entries = new ArrayList<CloudItem>();
                HashSet<String> seen = new HashSet<String>();
                while (matchCursor.moveToNext()) {
                    SearchResult searchResult = new SearchResult(matchCursor);
                    this.adapter.addResult(searchResult, true, entriesById, entries, seen);
                }
                List contacts = null;
                // The lock stops a concurrent replaceRecipients from changing the list while it is
                // being iterated.
                synchronized (this) {
                    if (this.recipients.size() != 0) {
                        this.addMatchingRecipients(query, entries, seen);
                    }
                }
                List list = this.adapter.buildRecipients(false, entriesById, entries, seen);
                // With maxResults 10 and 7 entries seen, remaining is 3 and contacts are queried;
                // with 10 or more seen, the query is skipped and contacts stays null.
                int remaining = this.adapter.maxResults - seen.size();
                if (remaining > 0) {
                    contactsCursor = this.adapter.contentResolver.query(ContactsQuery.CONTENT_URI, ContactsQuery.PROJECTION, null, null, null);
                    contacts = this.adapter.fillResults(contactsCursor);
                }
                filterResults.values = new TrackIndex(list, entriesById, entries, seen, contacts);
                // count is 1 because all the data travels as one TrackIndex object.
                filterResults.count = 1;
                return filterResults;
            }
            finally {
                if (matchCursor != null) {
                    matchCursor.close();
                }
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
            }
        }
        // An empty query skips the search, refreshes the adapter and returns results whose values
        // is null.
        this.adapter.refreshResults();
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constaint, FilterResults results) {
        this.adapter.currentQuery = constaint;
        this.adapter.refreshResults();
        if (results.values != null) {
            TrackIndex trackIndex = (TrackIndex)results.values;
            this.adapter.matchesByKey = trackIndex.tracksByKey;
            this.adapter.secondaryMatches = trackIndex.secondaryTracks;
            this.adapter.labels = trackIndex.labels;
            // When there are no primary tracks but there is a contacts list, the adapter is
            // cleared before the update.
            if (trackIndex.primaryTracks.size() == 0 && trackIndex.items != null) {
                this.adapter.clearResults();
            }
            this.adapter.updateEntries(trackIndex.primaryTracks);
            if (trackIndex.items != null) {
                // Contacts may fill only what maxResults leaves after the labels; e.g. maxResults
                // 10 with 4 labels leaves room for 6.
                int n = this.adapter.maxResults - trackIndex.labels.size();
                this.adapter.fillRest(constaint, trackIndex.items, n);
            }
        }
    }
}
