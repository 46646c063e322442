package com.altarel.IMP.ui.viewcontroller.search;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for search suggestions: the library entities whose title, details or date match
 * the typed text, in up to three sections with a header each. At most one lookup runs at a time.
 */
public class SearchSuggestionAdapter extends BaseAdapter
{
    final Context context;
    final String titleSectionLabel;
    final String detailSectionLabel;
    final String dateSectionLabel;
    /** Colour of the matched part of each suggestion. */
    final int highlightColor;

    /** Refilled in place by the lookup task when it completes. */
    final List results = new ArrayList();

    /**
     * Observers are kept here instead of in BaseAdapter, so notifyChanged on this object is what
     * refreshes the list.
     */
    final DataSetObservable dataSetObservers = new DataSetObservable();

    /** The lookup in flight; cleared by the task when it ends or is cancelled. */
    AsyncTask loadingTask;

    private final LayoutInflater inflater;

    public SearchSuggestionAdapter(Context context)
    {
        this.context = context;
        this.titleSectionLabel = context.getString(R.string.search_suggestion_section_by_title);
        this.detailSectionLabel = context.getString(R.string.search_suggestion_section_by_location);
        this.dateSectionLabel = context.getString(R.string.search_suggestion_section_by_date);
        this.highlightColor = Color.rgb(0x9e, 0x9e, 0x9e);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Starts a lookup for query, cancelling the previous one so its results never arrive. listener
     * (may be null) hears how many rows, headers included, the lookup gave.
     */
    public void loadSuggestions(String query, SearchResultListener listener)
    {
        if (this.loadingTask != null) {
            this.loadingTask.cancel(true);
        }
        this.loadingTask = new SuggestionLoadTask(this, query, listener);
        this.loadingTask.execute(new String[] { query });
    }

    @Override
    public int getCount()
    {
        return this.results.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.results.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /** 0 for a section header (it has no entity), 1 for a suggestion. */
    @Override
    public int getItemViewType(int position)
    {
        return ((SuggestionItem) this.results.get(position)).entity == null ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return this.getItemViewType(position) == 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        SuggestionItem item = (SuggestionItem) this.results.get(position);
        if (view == null) {
            view = this.inflater.inflate(item.entity == null ? R.layout.search_overlay_result_header_layout
                    : R.layout.search_overlay_result_item_layout, parent, false);
        }
        ((TextView) view.findViewById(R.id.title)).setText(item.text);
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        this.dataSetObservers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        this.dataSetObservers.unregisterObserver(observer);
    }
}
