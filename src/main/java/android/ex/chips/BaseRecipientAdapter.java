/*
 * Suggests recipients for a typed prefix. query first takes recent recipients whose name or
 * address starts with the text, then fills up to the limit from the contacts provider's e-mail or
 * phone table, chosen by the query type given at construction. The Filter from getFilter runs
 * query with a limit of 10 and hands the list to publishResults, which swaps it into entries.
 * getCount, getItem and getView read only entries, and a picked suggestion converts to its
 * destination string.
 */
package android.ex.chips;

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
import java.util.List;

/**
 * Small replacement for the chips library's recipient adapter: suggests address book entries
 * (e-mail or phone, by entry type) whose name or address starts with the typed text, read from
 * the contacts provider.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
    public static final int QUERY_TYPE_EMAIL = 0;
    public static final int QUERY_TYPE_PHONE = 1;

    /**
     * query reads these columns by index: 0 name, 1 address, 2 contact id, 3 data row id, 4
     * thumbnail URI, 5 name source. Reordering them breaks that mapping.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data._ID,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.DISPLAY_NAME_SOURCE
    };

    private final Context context;
    private final int queryType;
    /**
     * publishResults replaces this list whole and never edits it in place, so the adapter always
     * shows one complete filter result.
     */
    private List<RecipientEntry> entries = new ArrayList<RecipientEntry>();
    private List<RecipientEntry> recentRecipients = new ArrayList<RecipientEntry>();

    public BaseRecipientAdapter(int queryType, Context context) {
        this.queryType = queryType;
        this.context = context;
    }

    public BaseRecipientAdapter(Context context) {
        this(QUERY_TYPE_EMAIL, context);
    }

    public int getQueryType() {
        return queryType;
    }

    /** Recent recipients, offered ahead of the address book when they match the typed text. */
    public void setRecentRecipients(List<RecipientEntry> recent) {
        // Copying means later changes to the caller's list do not reach the suggestions.
        recentRecipients = new ArrayList<RecipientEntry>(recent);
    }

    /** Entries matching the text, at most limit: matching recent recipients first. */
    public List<RecipientEntry> query(CharSequence text, int limit) {
        List<RecipientEntry> result = new ArrayList<RecipientEntry>();
        // Null or empty text matches nothing, and the provider is not queried at all.
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        // Both sides are lowercased, so typing "an" matches "Anna". The limit test comes first in
        // the condition, so once the list is full the remaining recent entries are skipped without
        // any string work.
        String typed = text.toString().toLowerCase();
        for (RecipientEntry recent : recentRecipients) {
            String name = recent.getDisplayName();
            String destination = recent.getDestination();
            if (result.size() < limit && ((name != null && name.toLowerCase().startsWith(typed))
                    || (destination != null && destination.toLowerCase().startsWith(typed)))) {
                result.add(recent);
            }
        }
        // QUERY_TYPE_PHONE reads the phone table; any other value, including QUERY_TYPE_EMAIL,
        // reads the e-mail table.
        Uri uri = queryType == QUERY_TYPE_PHONE ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                : ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String prefix = text.toString() + "%";
        Cursor c = context.getContentResolver().query(uri, PROJECTION,
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?",
                new String[] {prefix, prefix}, null);
        // A null cursor leaves just the recent matches.
        if (c == null) {
            return result;
        }
        try {
            // Stops at the limit: with limit 10 and 3 recent matches, at most 7 contact rows are
            // added.
            while (c.moveToNext() && result.size() < limit) {
                // Builds each entry from the row's columns, with the name source column passed
                // second.
                result.add(RecipientEntry.constructTopLevelEntry(c.getString(0), c.getInt(5), c.getString(1), c.getLong(2),
                        c.getLong(3), c.getString(4), false));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            c.close();
        }
        return result;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across filter results.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given, otherwise inflates the platform two-line
        // item: the name goes on the first line and the address on the second.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        RecipientEntry entry = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDestination());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<RecipientEntry> list = query(constraint, 10);
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. A null value becomes an empty list, so getCount never
                // sees null.
                entries = results.values == null ? new ArrayList<RecipientEntry>() : (List<RecipientEntry>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A picked row is converted to its address, not its name.
                RecipientEntry entry = (RecipientEntry) resultValue;
                return entry.getDestination();
            }
        };
    }
}
