/*
 * Groups the thumbnail, title, subtitle and badge views of one menu row with its MenuItem and
 * owning MenuPresenter.
 */
package unnamed;

import android.widget.TextView;

import com.altarel.IMP.ui.view.ImageView;

class ItemViewHolder {

    final MenuPresenter owner;

    MenuItem menuItem;
    ImageView thumbnail;

    TextView title;

    TextView subtitle;

    android.widget.ImageView badge;

    ItemViewHolder(MenuPresenter presenter) {
        this.owner = presenter;
    }

}
