/*
 * Runs an as-you-type search over the media library inside an overlay and opens the chosen result.
 * Each edit of the text field starts a background task that queries the library and matches the
 * term against titles, location labels and long-format dates. The task returns one flat list with
 * a header row before each non-empty section, and the main thread then swaps that list into the
 * shared results list the adapter renders. show must be called first to supply the activity and
 * dismiss listener, and finishSearch releases both. Picking a row ends the session and opens the
 * entity by its kind after a short delay.
 */
package com.altarel.IMP.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.activity.photocollageeditor.PhotoCollageDialog;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaContainer;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.viewcontroller.TileIcons;
import com.altarel.IMP.ui.viewcontroller.ViewAnimator;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class SearchView extends FrameLayout
    implements TextWatcher, TextView.OnEditorActionListener, View.OnFocusChangeListener, View.OnClickListener
{
    /**
     * Set by show and cleared by finishSearch, which notifies it when a session ends.
     */
    private SearchDismissListener listener;
    private EditText searchField;
    private ImageButton clearButton;
    private FadingProgressBar spinner;
    private View separator;
    private DrawerButton backButton;
    private RecyclerView resultsList;
    /**
     * Held only between show and finishSearch; openEntry copies it before finishSearch clears it.
     */
    private Activity activity;
    private final int captionColor;
    private final int highlightColor;
    private final String titleSectionLabel;
    private final String locationSectionLabel;
    private final String dateSectionLabel;
    /**
     * The one list the adapter reads. It is only changed on the main thread (show, clearSearch,
     * onPostExecute), while the background task builds its own list. Header rows sit in it with a
     * null mediaEntity.
     */
    private List<SearchResult> results = new ArrayList<SearchResult>();
    private SearchResultsAdapter adapter;
    /**
     * The search in flight, or null once it has finished or been cancelled; a newer search
     * replaces it.
     */
    private AsyncTask<String, Void, List<SearchResult>> searchTask;
    
    public SearchView(Context context)
    {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public SearchView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Colors and section labels are resolved once here; the search task reads the labels on
        // its background thread when it adds section headers.
        this.captionColor = context.getResources().getColor(R.color.text_caption_on_light);
        // Applied to the matched run of characters in each result label.
        this.highlightColor = Color.rgb(0x9e, 0x9e, 0x9e);
        this.titleSectionLabel = context.getString(R.string.search_suggestion_section_by_title);
        this.locationSectionLabel = context.getString(R.string.search_suggestion_section_by_location);
        this.dateSectionLabel = context.getString(R.string.search_suggestion_section_by_date);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        
        // The overlay itself listens for clicks, so a tap that reaches it outside the field and
        // list ends the search just like the back button.
        this.setOnClickListener(this);
        
        this.backButton = (DrawerButton) this.findViewById(R.id.search_overlay_back_button);
        this.backButton.setOnClickListener(this);
        
        this.searchField = (EditText) this.findViewById(R.id.search_overlay_text_field);
        // The field drives the flow: each text change starts a search, the search key opens an
        // exact match, and gaining focus raises the keyboard.
        this.searchField.addTextChangedListener(this);
        this.searchField.setOnEditorActionListener(this);
        this.searchField.setOnFocusChangeListener(this);
        
        this.clearButton = (ImageButton) this.findViewById(R.id.search_overlay_clear);
        this.clearButton.setOnClickListener(this);
        
        this.spinner = (FadingProgressBar) this.findViewById(R.id.search_overlay_spinner);
        this.spinner.setShowAnimationDuration(300);
        this.spinner.setHideAnimationDuration(300);
        
        this.separator = this.findViewById(R.id.search_overlay_separator);
        
        this.adapter = new SearchResultsAdapter();
        this.resultsList = (RecyclerView) this.findViewById(R.id.search_overlay_results_list);
        // The list's own size does not depend on its contents, so adapter changes don't re-layout
        // the overlay.
        this.resultsList.setHasFixedSize(true);
        this.resultsList.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL,
                false));
        this.resultsList.addItemDecoration(new SpacingItemDecoration(0, 0, 0));
        // The adapter has no data of its own and reads the outer results list directly.
        this.resultsList.setAdapter(this.adapter);
    }
    
    /**
     * Resets the overlay for a new session: results are emptied, the list and separator are hidden
     * and the clear button is set without animation. Focusing the field then raises the keyboard
     * through onFocusChange.
     */
    public void show(Activity activity, SearchDismissListener listener)
    {
        this.activity = activity;
        this.listener = listener;
        
        // Rows left over from an earlier session are dropped before the overlay becomes visible.
        this.results.clear();
        this.adapter.notifyDataSetChanged();
        
        this.separator.setVisibility(View.GONE);
        this.resultsList.setVisibility(View.GONE);
        this.updateClearButton(false);
        
        this.setVisibility(View.VISIBLE);
        this.searchField.requestFocus();
    }

    /**
     * Clearing the field already fires afterTextChanged; the steps after it also empty the results
     * list, so old rows are gone and not merely hidden.
     */
    private void clearSearch()
    {
        this.searchField.setText("");
        this.cancelSearch();
        this.results.clear();
        this.adapter.notifyDataSetChanged();
        this.setResultsVisible(false);
        this.setLoading(false);
    }

    /**
     * The spinner and clear button take turns: the clear button is hidden while a search runs and
     * shown again when it ends.
     */
    private void setLoading(boolean isLoading)
    {
        if (isLoading) {
            this.spinner.show();
            this.clearButton.setVisibility(View.GONE);
        } else {
            this.spinner.hide();
            this.clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * cancel(true) may interrupt the background thread. The task then gets onCancelled instead of
     * onPostExecute, so its results are never shown, and onCancelled resets searchTask.
     */
    private void cancelSearch()
    {
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
        }
    }
    
    /**
     * The separator is shown and hidden together with the list.
     */
    private void setResultsVisible(boolean isVisible)
    {
        this.resultsList.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        this.separator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /**
     * Every edit starts a new search that replaces the previous one. Input that trims to empty
     * hides the results and cancels a task that is still running.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        String term = this.getSearchTerm();
        // The clear button is updated with animation on every edit, before the search starts or
        // stops.
        this.updateClearButton(true);
        if (term.length() > 0) {
            this.startSearch(term);
        } else {
            this.cancelSearch();
            this.setResultsVisible(false);
            this.setLoading(false);
        }
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // With a key event, only ACTION_DOWN is handled, so the matching key-up doesn't act a
        // second time; a null event comes from an IME action and goes through.
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String term = this.getSearchTerm();
            // Only a row whose whole label equals the term opens. The search action is reported as
            // handled even when nothing matches.
            int index = this.adapter.indexOfEntry(term);
            if (index != -1) {
                this.openEntry(this.results.get(index));
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // The keyboard is only raised on gaining focus; losing focus leaves it as it is.
        if (hasFocus) {
            this.showKeyboard(v);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The back button and a tap on the overlay both end the session without a selection, so
        // the tracking in finishSearch runs.
        if (v == this || v == this.backButton) {
            this.finishSearch(false);
        } else if (v == this.clearButton) {
            this.clearSearch();
        }
    }

    private void updateClearButton(boolean animated)
    {
        // A duration of 0 sets the state at once, as show does for a fresh overlay.
        long duration = animated ? 180 : 0;
        if (this.getSearchTerm().length() > 0) {
            // Fades only on a change of state: in when text appears and the button is gone, and
            // out when the text empties and the button is visible.
            if (this.clearButton.getVisibility() == View.GONE) {
                ViewAnimator.fadeIn(this.clearButton, duration);
            }
        } else {
            if (this.clearButton.getVisibility() == View.VISIBLE) {
                ViewAnimator.fadeOut(this.clearButton, duration);
            }
        }
    }

    /**
     * Ends a session: hides the keyboard and list, empties the field and notifies the listener.
     * When no row was picked, it reports the term together with the first result that has an
     * entity.
     */
    private void finishSearch(boolean didSelectResult)
    {
        this.hideKeyboard();
        this.setResultsVisible(false);
        
        // The term is read before the field is emptied, because setText("") fires
        // afterTextChanged, which also cancels any running search.
        String term = this.searchField.getText().toString();
        
        this.searchField.setText("");
        
        if (this.listener != null) {
            this.listener.onSearchDismissed();
        }
        if (!didSelectResult) {
            // Header rows carry no entity, so the loop passes over them; when no row has an
            // entity, nothing is tracked.
            MediaEntity entity = null;
            if (!this.results.isEmpty()) {
                for (SearchResult result : this.results) {
                    if (result.mediaEntity != null) {
                        entity = result.mediaEntity;
                        break;
                    }
                }
            }
            if (entity != null) {
                EventTracker.getInstance().trackSearch(term, entity, 0, false);
            }
        }
        // Both references are dropped, so show must supply them again before the next session.
        this.activity = null;
        this.listener = null;
    }
    
    /**
     * Only one task runs at a time. The old task is cancelled before the new one is stored; its
     * onCancelled then sees that searchTask no longer points to it and leaves the new reference
     * alone.
     */
    private void startSearch(String term)
    {
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
        }
        // The completion runs from onPostExecute on the main thread: the spinner goes off, and the
        // list is shown only when the new results hold at least one row.
        this.searchTask = this.createSearchTask(term, new Runnable() {
            public void run()
            {
                setLoading(false);
                setResultsVisible(!results.isEmpty());
            }
        });
        this.setLoading(true);
        this.searchTask.execute(term);
    }

    /**
     * The task's work reads the captured term; completion runs after the results are installed.
     */
    private AsyncTask<String, Void, List<SearchResult>> createSearchTask(final String term,
            final Runnable completion)
    {
        return new AsyncTask<String, Void, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(String... p)
            {
                // Entities from two text queries are pooled into one list. Results of the second
                // query skip entities with any of three fixed titles.
                MediaLibrary library = MediaLibrary.getInstance();
                ArrayList<MediaEntity> data = new ArrayList<MediaEntity>();
                
                data.addAll(MediaQueryResult.toList(library
                        .queryAll(MediaQuery.queryByText(term, 3, 50, true))));
                for (MediaEntity entity : library.<MediaEntity>queryAll(
                        MediaQuery.queryByText(term, 3, 50, false))) {
                    String title = entity.getTitle();
                    if ("__MUSIC".equals(title) || "RealTimes Uploads".equals(title)
                            || "Instagram".equals(title)) {
                        continue;
                    }
                    data.add(entity);
                }
                
                // Matching in addMatches ignores case anyway, so the lowered term only changes the
                // text compared, not which entities match.
                String lowerCaseTerm = term.toLowerCase();
                // The three passes run in this order on the same pooled list, and each match
                // removes its entity from it. So every entity lands in at most one section: a
                // title match wins over a location match, and a location match wins over a date
                // match.
                ArrayList<SearchResult> nameMatches = this.matchNames(data, lowerCaseTerm);
                ArrayList<SearchResult> locationMatches = this.matchLocations(data, lowerCaseTerm);
                ArrayList<SearchResult> dateMatches = this.matchDates(data, lowerCaseTerm);
                int nameCount = nameMatches.size();
                int locationCount = locationMatches.size();
                int dateCount = dateMatches.size();
                
                // The extra 3 leaves room for one header per section.
                ArrayList<SearchResult> results =
                        new ArrayList<SearchResult>(nameCount + locationCount + dateCount + 3);
                // A section gets a header row (label only, null entity) only when it has matches.
                // For example, 2 title matches, 0 location matches and 1 date match give 5 rows:
                // header, 2 rows, header, 1 row.
                if (nameCount > 0) {
                    SearchResult header = new SearchResult();
                    header.label = titleSectionLabel;
                    results.add(header);
                    results.addAll(nameMatches);
                }
                if (locationCount > 0) {
                    SearchResult header = new SearchResult();
                    header.label = locationSectionLabel;
                    results.add(header);
                    results.addAll(locationMatches);
                }
                if (dateCount > 0) {
                    SearchResult header = new SearchResult();
                    header.label = dateSectionLabel;
                    results.add(header);
                    results.addAll(dateMatches);
                }
                
                return results;
            }
            
            // Titles are split on spaces, so the term matches the start of any word. Results sort
            // by the word position of the match, then by title.
            private ArrayList<SearchResult> matchNames(ArrayList<MediaEntity> data, String term)
            {
                Iterator<MediaEntity> iter = data.iterator();
                ArrayList<SearchResult> matches = new ArrayList<SearchResult>(data.size());
                while (iter.hasNext()) {
                    MediaEntity entity = iter.next();
                    String title = entity.getTitle();
                    if (IMPUtil.isNotEmpty(title)) {
                        this.addMatches(title, term, ' ', title, entity, iter, matches);
                    }
                }
                // This sort uses SearchResult.compareTo, which relies on the String sortKey passed
                // for titles.
                Collections.sort(matches);
                return matches;
            }
            
            // Only photos and videos are searched by location, and only MediaItem instances supply
            // a label. Anything else stays in the list for the date pass.
            private ArrayList<SearchResult> matchLocations(ArrayList<MediaEntity> data, String term)
            {
                Iterator<MediaEntity> iter = data.iterator();
                ArrayList<SearchResult> matches = new ArrayList<SearchResult>(data.size());
                while (iter.hasNext()) {
                    MediaEntity entity = iter.next();
                    if (!entity.isPhoto() && !entity.isVideo()) {
                        continue;
                    }
                    
                    String location = entity instanceof MediaItem ? ((MediaItem) entity).getLocationLabel() : null;
                    if (IMPUtil.isNotEmpty(location)) {
                        // Locations are split on commas, so the term matches the start of any
                        // comma-separated part; spaces after a comma are skipped.
                        this.addMatches(location, term, ',', location, entity, iter, matches);
                    }
                }
                Collections.sort(matches);
                
                // After sorting, results with the same full location label sit next to each other,
                // because they share both sortIndex and sortKey. Each result after the first in
                // such a run gets its title appended, or its long-format date when the title is
                // empty; the first keeps the bare label. Empty locations are never added, so the
                // empty start value matches nothing.
                String lastLocation = "";
                for (SearchResult result : matches) {
                    if (lastLocation.equals(result.sectionKey)) {
                        MediaEntity entity = result.mediaEntity;
                        String subtitle = entity.getTitle();
                        if (!IMPUtil.isNotEmpty(subtitle)) {
                            java.util.Date date = this.getEntityDate(entity);
                            subtitle = date != null ? android.text.format.DateFormat
                                    .getLongDateFormat(getContext()).format(date) : null;
                        }
                        if (IMPUtil.isNotEmpty(subtitle)) {
                            result.label = this.appendSubtitle(result.label, subtitle);
                        }
                    }
                    lastLocation = result.sectionKey;
                }
                
                return matches;
            }
            
            // Matches the term against each remaining entity's date, formatted in the device's
            // long date format and split on spaces.
            private ArrayList<SearchResult> matchDates(ArrayList<MediaEntity> data,
                    String term)
            {
                Iterator<MediaEntity> iter = data.iterator();
                ArrayList<SearchResult> matches = new ArrayList<SearchResult>(data.size());
                java.text.DateFormat dateFormat = android.text.format.DateFormat
                        .getLongDateFormat(SearchView.this.getContext());
                while (iter.hasNext()) {
                    MediaEntity entity = iter.next();
                    java.util.Date date = getEntityDate(entity);
                    // Entities with no date are skipped and stay unmatched.
                    if (date == null) {
                        continue;
                    }
                    String label = dateFormat.format(date);
                    this.addMatches(label, term, ' ', date, entity, iter, matches);
                }
                
                // Dates are ordered newest first by their Date sortKey. SearchResult.compareTo is
                // not used here because it casts sortKey to String.
                Collections.sort(matches, new Comparator<SearchResult>() {
                    public int compare(SearchResult obj1, SearchResult obj2)
                    {
                        return ((Date) obj2.sortKey).compareTo((java.util.Date) obj1.sortKey);
                    }
                });
                
                // Results that share a formatted date label are adjacent after the time sort. Each
                // later one in such a run gets its title appended, or its location label for a
                // photo or video without a title.
                String lastTitle = "";
                for (SearchResult result : matches) {
                    if (lastTitle.equals(result.sectionKey)) {
                        MediaEntity entity = result.mediaEntity;
                        String subtitle = entity.getTitle();
                        if (!IMPUtil.isNotEmpty(subtitle)
                                && (entity.isVideo() || entity.isPhoto())) {
                            subtitle = entity instanceof MediaItem ? ((MediaItem) entity).getLocationLabel() : null;
                        }
                        if (IMPUtil.isNotEmpty(subtitle)) {
                            result.label = this.appendSubtitle(result.label, subtitle);
                        }
                    }
                    lastTitle = result.sectionKey;
                }
                
                return matches;
            }
            
            // Matches the term at the start of each separator-delimited part of the label;
            // a matched entity is removed from the source list.
            private void addMatches(String label, String term, char separator, Object sortKey,
                    MediaEntity entity, Iterator<MediaEntity> iter, ArrayList<SearchResult> matches)
            {
                int labelLength = label.length();
                int termLength = term.length();
                int position = 0;

                // Walk with separator ' ', label "Summer Beach Trip" and term "be": offset 0 does
                // not match. indexOf finds the space at 6, so i becomes 7 and position 1. "Be"
                // matches there, so the entry highlights offsets 7 to 9 with sortIndex 1. Only the
                // first match per entity is kept.
                for (int i = 0; i < labelLength;) {
                    if (label.regionMatches(true, i, term, 0, termLength)) {
                        SearchResult entry = new SearchResult();
                        entry.label = this.highlightText(label, i, termLength);
                        entry.sectionKey = label;
                        // sortIndex is the part number of the match, so results matching the first
                        // part sort before results matching a later one.
                        entry.sortIndex = position;
                        entry.sortKey = sortKey;
                        entry.mediaEntity = entity;
                        matches.add(entry);
                        // Removing the entity from the shared list keeps later passes from
                        // matching it again.
                        iter.remove();
                        break;
                    } else {
                        i = label.indexOf(separator, i);
                        // With no further separator, no part is left to try, and the entity stays
                        // unmatched.
                        if (i == -1) {
                            break;
                        }
                        i++;
                        position++;
                        // Spaces after the separator are skipped, so for ' ' a run of spaces
                        // counts as one step. If the label ends here, i reaches labelLength and
                        // the loop stops.
                        while (i < labelLength && label.charAt(i) == ' ') {
                            i++;
                        }
                    }
                }
                
            }
            
            // Groups are dated by their start date and other entities by their creation date;
            // either may be null.
            private Date getEntityDate(MediaEntity entity)
            {
                return entity instanceof MediaItemGroup ? ((MediaItemGroup) entity).getStartDate()
                        : entity.getCreationDate();
            }
            
            // Only the matched range gets highlightColor; the rest takes the caption color set
            // when the row is bound.
            private CharSequence highlightText(String label, int offset, int length)
            {
                SpannableString result = new SpannableString(label);
                result.setSpan(new ForegroundColorSpan(highlightColor), offset, offset
                        + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return result;
            }
            
            // Appends " - " and the subtitle in italics, keeping any spans already on the label,
            // such as the highlight.
            private CharSequence appendSubtitle(CharSequence label, String subtitle)
            {
                SpannableStringBuilder result = new SpannableStringBuilder(label);
                result.append(" - ");
                int position = result.length();
                result.append(subtitle);
                result.setSpan(new StyleSpan(Typeface.ITALIC), position,
                        result.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                return result.subSequence(0, result.length());
            }
            
            @Override
            protected void onCancelled(List<SearchResult> list)
            {
                // Clears searchTask only if it still points at this task; after a cancel from
                // startSearch, it already holds the newer task.
                if (searchTask == this) {
                    searchTask = null;
                }
            }
            
            @Override
            protected void onPostExecute(List<SearchResult> list)
            {
                // The results are replaced in place because the adapter reads this same list.
                results.clear();
                results.addAll(list);
                adapter.notifyDataSetChanged();
                searchTask = null;
                if (completion != null) {
                    completion.run();
                }
            }
        };
    }

    /**
     * Header rows have no entity and are ignored. The results and activity are copied first
     * because finishSearch, which runs right after scheduling, clears the activity field, and show
     * clears results. The open itself runs 300 ms later.
     */
    private void openEntry(SearchResult entry)
    {
        ArrayList<SearchResult> localResults = new ArrayList<SearchResult>(results);
        Activity localActivity = this.activity;
        MediaEntity mediaEntity = entry.mediaEntity;
        final SearchResult localEntry = entry;
        if (mediaEntity != null) {
            this.postDelayed(new Runnable() {
                public void run()
                {
                    openMediaEntity(localEntry, localResults, localActivity);
                }
            }, 300);
            this.finishSearch(true);
        }
    }

    private void openMediaEntity(SearchResult entry, List<SearchResult> results, Activity activity)
    {
        final MediaEntity entity = entry.mediaEntity;
        
        EventTracker.getInstance().setOrigination(10);
        
        // The checks run in order, so an entity that fits more than one type takes the first
        // branch that fits.
        if (entity instanceof RealTimesGroup) {
            this.openRealTimesGroup((RealTimesGroup) entity);
        } else if (entity instanceof PhotoCollage) {
            this.openPhotoCollage((PhotoCollage) entity);
        } else if (entity instanceof MediaItemGroup) {
            this.openGroup((MediaItemGroup) entity, activity);
        } else {
            // Any other entity opens in the full viewer. Its set is every photo and video row from
            // the copied results, in row order.
            ArrayList<MediaEntity> items = new ArrayList<MediaEntity>(results.size());
            for (SearchResult result : results) {
                MediaEntity item = result.mediaEntity;
                if (item != null && (item.isPhoto() || item.isVideo())) {
                    items.add(item);
                }
            }
            ActionManager.getInstance().presentEntityFull(entity, items, null, null, false, false, -1, null);
        }
    }

    private void openGroup(MediaItemGroup group, Activity activity)
    {
        // The group is shown only when the activity is Home; otherwise nothing opens.
        if (activity instanceof Home) {
            ((Home) activity).showGroup(group);
        }
    }

    private void openRealTimesGroup(RealTimesGroup realTimesGroup)
    {
        ActionManager.getInstance().presentEntity(realTimesGroup, false);
    }

    private void openPhotoCollage(com.altarel.IMP.activity.photocollageeditor.PhotoCollage photoCollage)
    {
        PhotoCollageDialog dialog = new PhotoCollageDialog();
        dialog.setPhotoCollage(photoCollage);
        dialog.showModal(null);
    }
    
    private void showKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }
    
    /**
     * Uses this view's window token, so the keyboard is hidden whichever view in the window holds
     * it.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        }
    }

    /**
     * Leading and trailing spaces are trimmed, so a field of only spaces counts as empty and " be
     * " searches for "be".
     */
    private String getSearchTerm()
    {
        return this.searchField.getText().toString().trim();
    }

    /**
     * Called from finishSearch after the field has been emptied and before the activity and
     * listener are released.
     */
    public interface SearchDismissListener {
        
        void onSearchDismissed();
    }

    /**
     * One row: a header when mediaEntity is null, otherwise a match. sectionKey is the full plain
     * label used to group repeated labels; sortKey is a String for titles and locations and a Date
     * for dates.
     */
    public static final class SearchResult implements Comparable<SearchResult> {
        public MediaEntity mediaEntity;
        public int sortIndex;
        public CharSequence label;
        public Object sortKey;
        public String sectionKey;
        
        /**
         * Orders by sortIndex, then by sortKey as a String. It is only used for title and location
         * results, whose sortKey is a String.
         */
        public int compareTo(SearchResult another)
        {
            int orderBy = this.sortIndex == another.sortIndex ? 0
                    : this.sortIndex < another.sortIndex ? -1 : 1;
            if (orderBy != 0) {
                return orderBy;
            } else {
                return ((String) this.sortKey).compareTo((String) another.sortKey);
            }
        }
    }
    
    /**
     * Row kinds are told apart by whether mediaEntity is null.
     */
    private final class SearchResultsAdapter extends RecyclerView.Adapter
    {

        @Override
        public int getItemCount()
        {
            return results.size();
        }
        
        @Override
        public int getItemViewType(int position)
        {
            // The layout resource ids double as view types, so onCreateViewHolder inflates the
            // type directly.
            return results.get(position).mediaEntity != null ?
                    R.layout.search_overlay_result_item_layout :
                    R.layout.search_overlay_result_header_layout;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowView = inflater.inflate(viewType, parent, false);
            
            RecyclerView.ViewHolder rowViewHolder;
            
            if (viewType == R.layout.search_overlay_result_item_layout) {
                ResultViewHolder resultHolder = new ResultViewHolder(rowView);
                resultHolder.artwork = (ImageView) rowView.findViewById(R.id.artwork);
                resultHolder.title = (TextView) rowView.findViewById(R.id.title);
                resultHolder.icon = (android.widget.ImageView)rowView.findViewById(R.id.icon);
                rowViewHolder = resultHolder;
                
                // The click reads its holder from the view tag set below, and the holder's entry
                // is filled in by onBindViewHolder.
                rowView.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v)
                    {
                        ResultViewHolder viewHolder = (ResultViewHolder) v.getTag();
                        openEntry(viewHolder.entry);
                    }
                });
            } else if (viewType == R.layout.search_overlay_result_header_layout) {
                HeaderViewHolder headerHolder = new HeaderViewHolder(rowView);
                headerHolder.titleView = (TextView) rowView.findViewById(R.id.title);
                rowViewHolder = headerHolder;
            } else {
                // getItemViewType returns only these two layouts.
                throw new AssertionError();
            }

            rowView.setTag(rowViewHolder);
            
            return rowViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            SearchResult entry = results.get(position);
            MediaEntity entity = entry.mediaEntity;
            
            if (holder instanceof ResultViewHolder) {
                ResultViewHolder resultHolder = (ResultViewHolder) holder;
                
                android.widget.ImageView iconView = resultHolder.icon;
                
                URL artworkURL;
                // Photos and videos are cast to MediaItem, RealTimes entities to MediaContainer,
                // and everything else is taken as a MediaItemGroup. A container or group with no
                // artwork falls back to its first thumbnail URL; artworkURL stays null when there
                // is none.
                if (entity.isPhoto() || entity.isVideo()) {
                    artworkURL = ((MediaItem) entity).getThumbnailURL();
                    Bitmap iconBitmap = TileIcons.getIcon(entity, 1);
                    iconView.setImageBitmap(iconBitmap);
                } else if (entity.isRealTimes()) {
                    MediaContainer container = (MediaContainer) entity;
                    artworkURL = container.getArtworkURL();
                    if (artworkURL == null) {
                        List<URL> urlList = container.getThumbnailURLs(1);
                        if (urlList.size() > 0) {
                            artworkURL = urlList.get(0);
                        }
                    }
                    iconView.setImageResource(R.drawable.icon_rt_bg_small);
                } else {
                    MediaItemGroup group = (MediaItemGroup) entity;
                    artworkURL = group.getArtworkURL();
                    if (artworkURL == null) {
                        List<URL> urlList = group.getThumbnailURLs(1);
                        if (urlList.size() > 0) {
                            artworkURL = urlList.get(0);
                        }
                    }
                    if (entity.isCollection()) {
                        iconView.setImageResource(R.drawable.icn_collection);
                    } else {
                        iconView.setImageResource(R.drawable.icn_folder);
                    }
                }
                
                resultHolder.artwork.setImageURL(artworkURL);
                resultHolder.title.setText(entry.label);
                // The color is set on every bind because rows are recycled.
                resultHolder.title.setTextColor(captionColor);
                resultHolder.entry = entry;
            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.titleView.setText(entry.label);
                headerHolder.entry = entry;
            } else {
                throw new AssertionError();
            }
        }
        
        /**
         * Returns the first result row whose whole label text equals the term, trying a
         * case-sensitive pass first and then ignoring case, or -1. Header rows are skipped, and an
         * appended subtitle is part of the label text.
         */
        public int indexOfEntry(String term)
        {
            int count = results.size();
            for (int i = 0; i < count; i++) {
                SearchResult entry = results.get(i);
                if (entry.mediaEntity != null) {
                    if (term.compareTo(entry.label.toString()) == 0) {
                        return i;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                SearchResult entry = results.get(i);
                if (entry.mediaEntity != null) {
                    if (term.compareToIgnoreCase(entry.label.toString()) == 0) {
                        return i;
                    }
                }
            }
            return -1;
        }
        
    }
    
    /**
     * Holder for a result row; entry is replaced on each bind, so a click opens the row's current
     * result.
     */
    private final class ResultViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView artwork;
        public TextView title;
        public android.widget.ImageView icon;
        public SearchResult entry;
        
        public ResultViewHolder(View itemView)
        {
            super(itemView);
        }
        
    }
    
    /**
     * Holder for a section header row; the bound entry has a null mediaEntity.
     */
    private final class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public TextView titleView;
        public SearchResult entry;
        
        public HeaderViewHolder(View itemView)
        {
            super(itemView);
        }
    }

}
