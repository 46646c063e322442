/*
 * Loads search suggestions in the background: queries the media library twice for the query text,
 * drops three titled entities from the first result, and matches the combined entities by title,
 * then by details, then by formatted date. Each match removes its entity from the shared list, so
 * an entity yields at most one suggestion and an earlier pass wins. Non-empty sections are emitted
 * in that order, each headed by an item carrying the adapter's section label. Cancellation only
 * clears the adapter's loading task.
 */
package com.altarel.IMP.ui.viewcontroller.search;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the sectioned suggestion list for the query off the UI thread and hands it to the adapter
 * when done.
 */
class SuggestionLoadTask extends AsyncTask {
    /**
     * Supplies section labels, highlight color and the context for date formatting, and receives
     * the results.
     */
    final SearchSuggestionAdapter adapter;
    /**
     * May be null, in which case no callback is made after delivery.
     */
    final SearchResultListener listener;
    final String query;

    SuggestionLoadTask(SearchSuggestionAdapter adapter, String query, SearchResultListener listener) {
        super();
        this.adapter = adapter;
        this.query = query;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] parameters) {
        // The query comes from the query field; the passed parameters are not read.
        return querySuggestions((String[])parameters);
    }

    @Override
    protected void onCancelled(Object result) {
        clearLoading((List)result);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResults((List)result);
    }

    protected List querySuggestions(String... params) {
        // Get matching entities
        MediaLibrary library = MediaLibrary.getInstance();
        List media = library.query(MediaQuery.createSearchQuery(this.query, 3, 50, false));
        // Entities with these three exact titles are removed from the first query only; the second
        // query's results are kept as returned.
        for (Iterator it = media.iterator(); it.hasNext();) {
            MediaEntity entity = (MediaEntity) it.next();
            String title = entity.getTitle();
            if (("__MUSIC".equals(title)) || ("RealTimes Uploads".equals(title)) || ("Instagram".equals(title)))
                it.remove();
        }
        List others = library.query(MediaQuery.createSearchQuery(this.query, 3, 50, true));
        ArrayList entities = new ArrayList(media.size() + others.size());
        // Entities from the second query come first, so within each pass they are matched and
        // removed before those of the first.
        entities.addAll(others);
        entities.addAll(media);
        // Collect matching items
        String qLwr = this.query.toLowerCase();
        ArrayList titleResults = this.matchByTitle(entities, qLwr);
        ArrayList detailResults = this.matchByDetail(entities, qLwr);
        ArrayList dateResults = this.matchByDate(entities, qLwr);
        // Build results array
        int titleCount = titleResults.size();
        int detailCount = detailResults.size();
        int dateCount = dateResults.size();
        // Room for every match plus up to three section header items.
        ArrayList results = new ArrayList(titleCount + detailCount + dateCount + 3);
        if (titleCount > 0) {
            SuggestionItem titleItem = new SuggestionItem();
            titleItem.text = this.adapter.titleSectionLabel;
            results.add(titleItem);
            results.addAll(titleResults);
        }
        if (detailCount > 0) {
            SuggestionItem detailItem = new SuggestionItem();
            detailItem.text = this.adapter.detailSectionLabel;
            results.add(detailItem);
            results.addAll(detailResults);
        }
        if (dateCount > 0) {
            SuggestionItem dateItem = new SuggestionItem();
            dateItem.text = this.adapter.dateSectionLabel;
            results.add(dateItem);
            results.addAll(dateResults);
        }
        return results;
    }

    private ArrayList matchByTitle(ArrayList entities, String queryLowered) {
        ArrayList outItems;
        Iterator iter;
        outItems = new ArrayList(entities.size());
        iter = entities.iterator();
        while (true) {
            if (!iter.hasNext()) {
                Collections.sort(outItems);
                return outItems;
            }
            MediaEntity entity = (MediaEntity) iter.next();
            String title = entity.getTitle();
            if (IMPUtil.isNotEmpty(title)) {
                // Title words are split on spaces, so the query can match at the start of the
                // title or of any word in it.
                this.collectMatches(title, queryLowered, ' ', title, entity, iter, outItems);
            }
        }
    }

    private ArrayList matchByDetail(ArrayList entities, String queryLowered) {
        ArrayList outItems;
        Iterator iter;
        outItems = new ArrayList(entities.size());
        iter = entities.iterator();
        while (true) {
            if (!iter.hasNext()) {
                // After sorting, an item whose matched text equals the previous item's gets a
                // suffix so otherwise identical suggestions can be told apart; the first item of
                // each run keeps its plain text.
                Collections.sort(outItems);
                String lastMatch = "";
                Iterator outIter = outItems.iterator();
                while (outIter.hasNext()) {
                    SuggestionItem outItem = (SuggestionItem) outIter.next();
                    if (lastMatch.equals(outItem.matchedText)) {
                        MediaEntity entity = outItem.entity;
                        String title = entity.getTitle();
                        // Untitled entities fall back to their long-format date, and get no suffix
                        // if they have no date either.
                        if (!IMPUtil.isNotEmpty(title)) {
                            Date date = this.getEntityDate(entity);
                            if (date != null) {
                                title = android.text.format.DateFormat.getLongDateFormat(this.adapter.context).format(date);
                            } else {
                                title = null;
                            }
                        }
                        if (IMPUtil.isNotEmpty(title)) {
                            outItem.text = this.appendSuffix(outItem.text, title);
                        }
                    }
                    lastMatch = outItem.matchedText;
                }
                return outItems;
            }
            MediaEntity entity = (MediaEntity) iter.next();
            if ((entity.isVideo()) || (entity.isPhoto())) {
                String details = entity.getDetails();
                // Only photos and videos are matched by details, which are split on commas;
                // collectMatches skips the spaces after each comma.
                if (IMPUtil.isNotEmpty(details))
                    this.collectMatches(details, queryLowered, ',', details, entity, iter, outItems);
            }
        }
    }

    private ArrayList matchByDate(ArrayList entities, String queryLowered) {
        ArrayList outItems;
        Iterator iter;
        outItems = new ArrayList(entities.size());
        iter = entities.iterator();
        // Dates are matched in the locale's long date format, the same format used for detail
        // suffixes.
        java.text.DateFormat format = android.text.format.DateFormat.getLongDateFormat(this.adapter.context);
        while (true) {
            if (!iter.hasNext()) {
                // Uses SuggestionComparator instead of the natural order; the loop below treats
                // adjacent items with equal date text as duplicates and labels them with the
                // title, or for untitled photos and videos with their details.
                Collections.sort(outItems, new SuggestionComparator(this));
                String lastMatch = "";
                Iterator outIter = outItems.iterator();
                while (outIter.hasNext()) {
                    SuggestionItem outItem = (SuggestionItem) outIter.next();
                    if (lastMatch.equals(outItem.matchedText)) {
                        MediaEntity entity = outItem.entity;
                        String title = entity.getTitle();
                        if (!IMPUtil.isNotEmpty(title))
                            if ((entity.isPhoto()) || (entity.isVideo())) {
                                title = entity.getDetails();
                            }
                        if (IMPUtil.isNotEmpty(title)) {
                            outItem.text = this.appendSuffix(outItem.text, title);
                        }
                    }
                    lastMatch = outItem.matchedText;
                }
                return outItems;
            }
            MediaEntity entity = (MediaEntity) iter.next();
            java.util.Date date = this.getEntityDate(entity);
            if (date != null) {
                String formattedDate = format.format(date);
                // The Date itself is stored as the item's data, while matching runs on its
                // formatted text.
                this.collectMatches(formattedDate, queryLowered, ' ', date, entity, iter, outItems);
            }
        }
    }

    /**
     * Finds the first word start where the query matches case-insensitively: for text Summer at
     * the beach and query the, offset 0 fails, the first space moves to offset 7 (word 1), the
     * next to offset 10 (word 2), where characters 10 to 12 match and are highlighted. An empty
     * query matches at offset 0 of any non-empty text.
     */
    private void collectMatches(String matchableText, String queryLowered, char separator, Object data, MediaEntity entity, Iterator entityIterator, ArrayList outItems) {
        int textLength = matchableText.length();
        int queryLength = queryLowered.length();
        int offset;
        int wordIdx;
        offset = 0;
        wordIdx = 0;
        while (offset < textLength) {
            if (matchableText.regionMatches(true, offset, queryLowered, 0, queryLength)) {
                SuggestionItem item = new SuggestionItem();
                item.text = this.highlightMatch(matchableText, offset, queryLength);
                item.matchedText = matchableText;
                item.wordIndex = wordIdx;
                item.data = data;
                item.entity = entity;
                outItems.add(item);
                // Removing through the caller's iterator drops the entity from the shared list
                // while that iterator is still looping over it, so later passes never see it.
                entityIterator.remove();
                return;
            } else {
                offset = matchableText.indexOf(separator, offset);
                // No further separator means no further word start, so the entity is left for
                // later passes.
                if (offset == -1)
                    return;
                offset++;
                wordIdx++;
                // Skips runs of spaces after the separator so the next word's first letter is
                // compared.
                while ((offset < textLength) && (matchableText.charAt(offset) == ' ')) {
                    offset++;
                }
            }
        }
    }

    private CharSequence appendSuffix(CharSequence charSequence, String suffix) {
        SpannableStringBuilder builder;
        builder = new SpannableStringBuilder(charSequence);
        builder.append(" - ");
        int start = builder.length();
        builder.append(suffix);
        // Style 2 is italic
        builder.setSpan(new StyleSpan(Typeface.ITALIC), start, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The result reads text - suffix, with the original spans kept and only the suffix in
        // italics.
        return builder.subSequence(0, builder.length());
    }

    private CharSequence highlightMatch(String text, int start, int length) {
        SpannableString result = new SpannableString(text);
        // Colors exactly the matched characters with the adapter's highlight color.
        result.setSpan(new ForegroundColorSpan(this.adapter.highlightColor), start, start + length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return result;
    }

    private java.util.Date getEntityDate(MediaEntity entity) {
        java.util.Date date;
        // Groups use their start date unless marked undated, in which case there is no date; other
        // entities use their creation date.
        if ((entity instanceof MediaItemGroup)) {
            if (!entity.isUndated())
                date = entity.getStartDate();
            else
                date = null;
        }
        else
            date = entity.getCreationDate();
        return date;
    }

    protected void deliverResults(List results) {
        // Clears and refills the adapter's own list instead of replacing it, then notifies its
        // observers.
        this.adapter.results.clear();
        this.adapter.results.addAll(results);
        this.adapter.dataSetObservers.notifyChanged();
        // loadingTask is reset to null both here and on cancellation.
        this.adapter.loadingTask = null;
        if (this.listener != null) {
            // The reported count includes section header items.
            this.listener.onSuggestionsLoaded(this.adapter, results.size());
        }
    }

    protected void clearLoading(List results) {
        // The partial result of a cancelled task is discarded.
        this.adapter.loadingTask = null;
    }
}
