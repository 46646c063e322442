/*
 * Drives an inline search UI. Each non-blank text change on the SearchView starts an adapter
 * search, and SearchCompletionListener updates the progress bar and no-results text when a search
 * finishes. Tapping a result or the results frame closes the UI. close hides the views, clears the
 * query, notifies the callback once, then drops searchView and listener. The anchor view must
 * contain all five looked-up ids.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

public class SearchViewController implements AdapterView.OnItemClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener
{
    private SimpleCallback listener;
    private ListView resultsList;
    private SearchResultsAdapter adapter;
    private TextView noResultsText;
    private FadingProgressBar progressBar;
    private SearchView searchView;
    private ViewGroup resultsFrame;

    /**
     * Listeners are attached here, so the SearchView reports to this controller from construction
     * on.
     */
    public SearchViewController(View anchor, SearchView searchView, SimpleCallback callback) {
        listener = callback;
        this.searchView = searchView;
        bindViews(anchor);
    }

    private void bindViews(View anchor) {
        resultsFrame = (ViewGroup) anchor.findViewById(R.id.search_results_frame);
        resultsFrame.setOnClickListener(new ResultsFrameClickListener(this));
        resultsList = (ListView) anchor.findViewById(R.id.search_results_list);
        resultsList.setOnItemClickListener(this);
        noResultsText = (TextView) anchor.findViewById(R.id.no_results_text);
        progressBar = (FadingProgressBar) anchor.findViewById(R.id.search_progress);
        progressBar.setShowAnimationDuration(300);
        progressBar.setHideAnimationDuration(300);
        searchView.setOnCloseListener(this);
        searchView.setOnQueryTextListener(this);
        adapter = new SearchResultsAdapter();
        resultsList.setAdapter(adapter);
    }

    private void search(String query) {
        setProgressVisible(true);
        adapter.search(query, new SearchCompletionListener(this));
    }

    void close(boolean collapseView) {
        setResultsVisible(false);
        resultsFrame.setVisibility(View.GONE);
        // Clears the text without submitting it.
        searchView.setQuery("", false);
        // onClose passes false while the SearchView handles its own close; every other path passes
        // true.
        if (collapseView) {
            searchView.onActionViewCollapsed();
        }
        if (listener != null) {
            listener.onCallback();
        }
        searchView = null;
        listener = null;
    }

    final void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.show();
        } else {
            progressBar.hide();
        }
    }

    final void setNoResultsVisible(boolean visible) {
        noResultsText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setResultsVisible(boolean visible) {
        resultsList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void dismiss() {
        close(true);
    }

    public void showResultsFrame() {
        resultsFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onClose() {
        close(false);
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MediaLibraryItem selectedItem = (MediaLibraryItem) adapterView.getItemAtPosition(position);
        // Only media items open the details screen, after trigger source 10 is recorded; every
        // click closes the search.
        if (selectedItem != null && (selectedItem instanceof MediaItem)) {
            MediaAnalytics.getInstance().setTriggerSource(10);
            new MediaDetailsFragment().show((MediaItem) selectedItem, null);
        }
        close(true);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean handled;
        // Whitespace-only text counts as empty: "  " trims to "" and hides the results, progress
        // bar and no-results text, while " cat " searches for "cat".
        String trimmed = newText.trim();
        if (trimmed.length() > 0) {
            setResultsVisible(true);
            // Runs on each keystroke; the adapter cancels the previous search, so only the latest
            // term's results land.
            search(trimmed);
            handled = true;
        } else {
            setResultsVisible(false);
            setProgressVisible(false);
            setNoResultsVisible(false);
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }
}
