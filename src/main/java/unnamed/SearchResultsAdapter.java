/*
 * List adapter for library search results. search cancels any running SearchTask and starts a new
 * one for the term. The task replaces results and signals observers on the UI thread, and getView
 * draws each result as artwork, title and overlay icon. The fields are package-visible because
 * SearchTask writes results, observers and currentTask directly.
 */
package unnamed;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends BaseAdapter
{
    /**
     * Null before the first search and after a task has delivered its results.
     */
    AsyncTask<String, Void, List<MediaLibraryItem>> currentTask;

    List<MediaLibraryItem> results = new ArrayList();

    /**
     * The register overrides below make this the only observer list, so change notices must go
     * through it, as SearchTask's notifyChanged call does.
     */
    final DataSetObservable observers = new DataSetObservable();

    private LayoutInflater inflater;

    public SearchResultsAdapter() {
        inflater = LayoutInflater.from(App.getInstance());
    }

    private AsyncTask<String, Void, List<MediaLibraryItem>> createSearchTask(String term, SearchResultsListener delegate) {
        return new SearchTask(this, term, delegate);
    }

    public void search(String term, SearchResultsListener delegate) {
        if (currentTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so an older query that is still
            // running cannot overwrite a newer query's results.
            currentTask.cancel(true);
        }
        currentTask = createSearchTask(term, delegate);
        currentTask.execute(term);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift whenever results are replaced.
        return (long) position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated and their views cached in a ViewHolder tag. Recycled rows reuse
        // the tag, so every holder field is set again on each call.
        if (view == null) {
            view = inflater.inflate(R.layout.search_item, null);
            holder = new ViewHolder();
            holder.artwork = (ImageView) view.findViewById(R.id.artwork);
            holder.artwork.setPlaceholderImage(ThumbnailOverlays.getMissingVideoBitmap(-1));
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.icon = (android.widget.ImageView) view.findViewById(R.id.icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MediaLibraryItem result = results.get(position);
        if (result instanceof MediaItem) {
            MediaItem item = (MediaItem) result;
            holder.artwork.setImageURL(item.getArtworkUrl());
            holder.title.setText(item.getTitle());
            holder.icon.setImageBitmap(ThumbnailOverlays.getOverlayBitmap(item, 1));
        } else {
            // Clearing the artwork and icon keeps a recycled row from showing a previous item's
            // images; the title comes from titleKey.
            holder.artwork.setImageURL(null);
            holder.title.setText((CharSequence) result.getProperty(MediaLibraryItem.titleKey));
            holder.icon.setImageBitmap(null);
        }
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }
}
