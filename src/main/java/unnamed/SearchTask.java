/*
 * Background title search for SearchResultsAdapter. doInBackground queries the library for the
 * stored term. onPostExecute runs on the UI thread, tells the listener, swaps the adapter's
 * results and notifies its observers.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

class SearchTask extends AsyncTask {
    final SearchResultsAdapter adapter;
    final SearchResultsListener callback;
    final String query;

    SearchTask(SearchResultsAdapter adapter, String query, SearchResultsListener callback) {
        this.adapter = adapter;
        this.query = query;
        this.callback = callback;
    }

    protected List<MediaLibraryItem> runQuery(String... args) {
        // Terms of one or two characters pass 3 as the second argument and longer terms pass 2:
        // "ab" uses 3, "abc" uses 2.
        LibraryQuery q = LibraryQuery.forTitleWithColor(query, query.length() <= 2 ? 3 : 2, 2000);
        return MediaLibrary.getInstance().queryEntities(q);
    }

    protected void deliverResults(List<MediaLibraryItem> results) {
        // The callback runs before the swap, so the adapter still holds the previous results
        // during it; the count comes from the new list.
        if (callback != null) {
            callback.onSearchDone(adapter, results.size());
        }
        adapter.results.clear();
        adapter.results.addAll(results);
        adapter.observers.notifyChanged();
        adapter.currentTask = null;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return runQuery((String[]) args);
    }

    @Override
    protected void onPostExecute(Object results) {
        deliverResults((List) results);
    }
}
