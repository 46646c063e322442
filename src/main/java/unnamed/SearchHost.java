/*
 * Backs a filterable recipient field as a list adapter. Matches are filed with addResult, either
 * into contact groups or into a flat list, and are deduplicated by address. buildResults then
 * merges them, and updateEntries swaps the shown list and notifies observers. fillRest carries on
 * from matchesByKey, secondaryMatches and labels when these are set, and starts one CursorFilter
 * per other directory. pendingSourceCount holds how many directories were searched, and
 * LoadScheduler defers their display through UpdateHandler.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The suggestion source of the recipient field: address book e-mail entries whose name or address
 * starts with the typed text (RecipientFilter), plus the recent recipients set with setItems, and
 * results of other contacts directories as they arrive (CursorFilter, UpdateHandler). Entries of one
 * contact are grouped together.
 */
public class SearchHost extends BaseAdapter implements Filterable {
    /** Shows pending directory results after a pause unless newer ones arrive first. */
    final class LoadScheduler {
        void schedulePending() {
            // fillRest calls this only when at least one directory search was started.
            updateHandler.scheduleUpdate();
        }

        void cancelPending() {
            // Called by refreshResults; the cancelling itself is done by UpdateHandler.
            updateHandler.cancelUpdate();
        }
    }

    /**
     * Same columns in the same order as RecipientLookup's projection, where index 0 is the name, 1
     * the address and 4 the contact id.
     */
    private static final String[] PROJECTION = {"display_name", "data1", "data2", "data3", "contact_id", "_id", "photo_thumb_uri",
            "display_name_source"};

    final Context context;
    final ContentResolver contentResolver;
    /**
     * Caps buildResults unless all is true; from 12 candidates only the first 10 are kept.
     */
    final int maxResults = 10;
    final UpdateHandler updateHandler;
    final LoadScheduler loadScheduler;
    private final RecipientFilter filter;
    /**
     * What the adapter shows; this class replaces it whole rather than editing it.
     */
    private List<CloudItem> entries = new ArrayList<CloudItem>();

    CharSequence currentQuery;
    /**
     * Working state of the current query (contact groups, ungrouped matches and addresses already
     * seen), which buildQuery merges.
     */
    LinkedHashMap<Long, List<CloudItem>> entryGroups = new LinkedHashMap<Long, List<CloudItem>>();
    List<CloudItem> entryList = new ArrayList<CloudItem>();
    Set<String> knownEntries = new java.util.HashSet<String>();
    LinkedHashMap<Long, List<CloudItem>> matchesByKey;
    List<CloudItem> secondaryMatches;
    Set<String> labels;
    int pendingSourceCount;
    int pendingCount;
    int startIndex;
    int queryType;
    ItemInfo params;

    public SearchHost(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.updateHandler = new UpdateHandler(this);
        this.loadScheduler = new LoadScheduler();
        this.filter = new RecipientFilter(this);
    }

    /** The recent recipients, matched besides the address book. */
    public void setItems(ArrayList<CloudItem> items) {
        filter.replaceRecipients(items);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /** Address book e-mail rows whose name or address starts with the prefix. */
    Cursor getMatchesForPrefix(CharSequence prefix, int limit, Long directoryId) {
        // A null directory id becomes 0, the default directory's id, so query leaves the URI
        // unchanged.
        return query(this, prefix, limit, directoryId == null ? 0 : directoryId);
    }

    static Cursor query(SearchHost host, CharSequence prefix, int limit, long directoryId) {
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        if (directoryId != 0) {
            // Any other directory is reached through the directory parameter on the same e-mail
            // URI.
            uri = uri.buildUpon().appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId)).build();
        }
        // The prefix is used as typed, so "an" becomes "an%"; a typed % or _ acts as a wildcard.
        String like = prefix + "%";
        // The limit is appended to the sort order, giving "display_name LIMIT 10" for a limit of
        // 10.
        return host.contentResolver.query(uri, PROJECTION, "display_name LIKE ? OR data1 LIKE ?", new String[] {like, like},
                "display_name LIMIT " + limit);
    }

    /** Files the match under its contact; the first address of each contact leads its group. */
    void addResult(SearchResult result, boolean primary, LinkedHashMap<Long, List<CloudItem>> groups, List<CloudItem> list,
            Set<String> seen) {
        // Matches without an address, or with one already filed, are dropped, so the first source
        // to report an address wins.
        if (result.destination == null || seen.contains(result.destination)) {
            return;
        }
        seen.add(result.destination);
        CloudItem item = result.toCloudItem();
        // Non-primary matches go to the flat list, which buildResults places after every group.
        if (!primary) {
            list.add(item);
            return;
        }
        // Grouping by contact id keeps a contact's addresses together, and LinkedHashMap keeps
        // contacts in first-seen order.
        List<CloudItem> group = groups.get(result.contactId);
        if (group == null) {
            group = new ArrayList<CloudItem>();
            groups.put(result.contactId, group);
        }
        group.add(item);
    }

    /** The grouped entries first, then the others, at most maxResults. */
    List<CloudItem> buildResults(boolean all, LinkedHashMap<Long, List<CloudItem>> groups, List<CloudItem> list, Set<String> seen) {
        List<CloudItem> out = new ArrayList<CloudItem>();
        for (List<CloudItem> group : groups.values()) {
            for (CloudItem item : group) {
                // The cap is checked per item, so a group can be cut partway through; with all
                // true nothing is dropped.
                if (all || out.size() < maxResults) {
                    out.add(item);
                }
            }
        }
        for (CloudItem item : list) {
            if (all || out.size() < maxResults) {
                out.add(item);
            }
        }
        return out;
    }

    List<CloudItem> buildRecipients(boolean all, LinkedHashMap<Long, List<CloudItem>> groups, List<CloudItem> list, Set<String> seen) {
        return buildResults(all, groups, list, seen);
    }

    List<CloudItem> buildQuery(boolean all, int start, int type, ItemInfo info) {
        List<CloudItem> out = buildResults(all, entryGroups, entryList, knownEntries);
        // Skips the first start entries; a start past the end yields an empty list instead of an
        // exception.
        return out.subList(Math.min(start, out.size()), out.size());
    }

    /** The other contacts directories, each to be searched with its own CursorFilter. */
    List<ItemInfo> fillResults(Cursor directories) {
        List<ItemInfo> infos = new ArrayList<ItemInfo>();
        if (directories == null) {
            return infos;
        }
        while (directories.moveToNext()) {
            long id = directories.getLong(0);
            // The default and hidden local directories are skipped, so only other directories get
            // a search of their own.
            if (id == ContactsContract.Directory.DEFAULT || id == ContactsContract.Directory.LOCAL_INVISIBLE) {
                continue;
            }
            ItemInfo info = new ItemInfo();
            info.sourceId = id;
            // The name and label come from columns 3 and 1, so the directory cursor's projection
            // must put them there.
            info.name = directories.getString(3);
            info.label = directories.getString(1);
            infos.add(info);
        }
        return infos;
    }

    /** Searches the other directories for the rest of the results. */
    void fillRest(CharSequence query, List<ItemInfo> directories, int remaining) {
        pendingSourceCount = directories.size();
        // Reusing the earlier collections when set merges directory results with the earlier
        // matches and deduplicates them together.
        entryGroups = matchesByKey != null ? matchesByKey : new LinkedHashMap<Long, List<CloudItem>>();
        entryList = secondaryMatches != null ? secondaryMatches : new ArrayList<CloudItem>();
        knownEntries = labels != null ? labels : new java.util.HashSet<String>();
        for (ItemInfo info : directories) {
            // Each directory's CursorFilter is created once and then reused for later queries.
            if (info.filter == null) {
                info.filter = new CursorFilter(this, info);
            }
            info.filter.setQueryType(remaining);
            info.filter.filter(query);
        }
        // With no other directories, nothing is scheduled.
        if (pendingSourceCount > 0) {
            loadScheduler.schedulePending();
        }
    }

    void updateEntries(List<CloudItem> list) {
        entries = list;
        notifyDataSetChanged();
    }

    void clearResults() {
        entries = new ArrayList<CloudItem>();
        notifyDataSetChanged();
    }

    void clearPendingResults() {
        pendingCount = 0;
    }

    void refreshResults() {
        loadScheduler.cancelPending();
    }

    static void swapCursor(SearchHost host, List<CloudItem> list) {
        host.updateEntries(list);
    }

    static void applyResults(SearchHost host, List<CloudItem> list) {
        host.updateEntries(list);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public CloudItem getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not follow an item when the results change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, otherwise inflates the platform's two-line
        // item.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        CloudItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(TextUtils.isEmpty(item.getAddress()) ? "" : item.getAddress());
        return view;
    }
}
