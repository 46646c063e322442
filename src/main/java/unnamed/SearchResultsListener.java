/*
 * Receives the finished search's adapter and its result count.
 */
package unnamed;

public interface SearchResultsListener {
    void onSearchDone(SearchResultsAdapter searchResultsAdapter, int i);
}
