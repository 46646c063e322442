/*
 * Holds one search row's views so recycled rows skip lookups.
 */
package unnamed;

import android.widget.TextView;

import com.altarel.IMP.ui.view.ImageView;

class ViewHolder {
    public ImageView artwork;
    public android.widget.ImageView icon;
    public TextView title;
}
