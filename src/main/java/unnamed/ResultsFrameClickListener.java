/*
 * Closes the search controller, collapsing its view, whenever the results frame is clicked.
 */
package unnamed;

import android.view.View;

class ResultsFrameClickListener implements View.OnClickListener {
    final SearchViewController controller;

    ResultsFrameClickListener(SearchViewController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        controller.close(true);
    }
}
