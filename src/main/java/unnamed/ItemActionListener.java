/*
 * Callbacks reporting a tapped or long-pressed view with its position.
 */
package unnamed;

import android.view.View;

public interface ItemActionListener {
   void onItemSelected(View view, int position);
   void onItemLongPressed(View view, int position);
}
