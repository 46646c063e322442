package com.altarel.IMP.ui.viewcontroller.search;

public interface SearchResultListener {
    /**
     * count is the number of rows the finished lookup gave, section headers included.
     */
    void onSuggestionsLoaded(SearchSuggestionAdapter adapter, int count);
}
