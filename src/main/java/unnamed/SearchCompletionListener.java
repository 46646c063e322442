/*
 * When a search finishes, hides the progress bar, and shows the no-results text only when the
 * count is zero.
 */
package unnamed;

class SearchCompletionListener implements SearchResultsListener {
    final SearchViewController controller;

    SearchCompletionListener(SearchViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onSearchDone(SearchResultsAdapter searchResultsAdapter, int resultsCount) {
        controller.setProgressVisible(false);
        controller.setNoResultsVisible(resultsCount == 0);
    }
}
