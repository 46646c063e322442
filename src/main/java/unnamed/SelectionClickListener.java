/*
 * Routes clicks from a group of bound views to one SelectionListener. It remembers the id of the
 * last selected view so each click can report whether it hit the view that was already selected.
 */
package unnamed;

import android.view.View;

public class SelectionClickListener implements View.OnClickListener
{
    private SelectionListener listener;
    /**
     * -1 means nothing selected yet, but a view without an id also has getId() of -1 and so
     * compares equal to it.
     */
    private int selectedId = -1;

    public SelectionClickListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void bindSelectionListener(View view) {
        bindSelectionListener(view, false);
    }

    public void bindSelectionListener(View view, boolean selected) {
        if (selected) {
            this.selectedId = view.getId();
        }

        view.setOnClickListener(this);
    }

    public void onClick(View view)
    {
        int previousId = this.selectedId;
        this.selectedId = view.getId();

        // 1 when the same id is clicked twice in a row, otherwise 0; different views sharing an id
        // count as the same view.
        int reselected = previousId == this.selectedId ? 1 : 0;
        this.listener.onSelectionChanged(view, reselected);
    }
}
