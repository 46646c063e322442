/*
 * Receives clicks from SelectionClickListener; selected is 1 for a repeat click on the selected
 * view, else 0.
 */
package unnamed;

import android.view.View;

public interface SelectionListener
{
    void onSelectionChanged(View view, int selected);
}
