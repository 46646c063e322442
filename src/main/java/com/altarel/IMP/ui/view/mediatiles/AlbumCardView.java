package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.util.List;

/**
 * Card for one Album that shows a stacked thumbnail, the title and the item count. Tapping the
 * panel goes to the content listener normally and to the select listener while the card is
 * selectable.
 */
public final class AlbumCardView extends CardView implements ImageCancelable {
    private Album album;
    private ImageButton selectButton;
    /**
     * Index 0 is the front view, 1 the middle and 2 the back, all set in onFinishInflate. The
     * array length also caps how many thumbnail URLs are requested.
     */
    private ImageView[] thumbnails = new ImageView[3];
    private TextView title;
    private TextView info;
    private View.OnClickListener selectClickListener;
    private View.OnClickListener contentClickListener;
    private View.OnLongClickListener contentLongClickListener;

    public AlbumCardView(final Context context) {
        this(context, null);
    }

    private void bindAlbum(final Album album) {
        // Resources
        final Resources resources = getResources();

        // Set the thumbnails
        final int numItems = album.getItemCount();
        // The returned list may hold fewer than three URLs, or none, so its size is checked before
        // any get.
        final List<URL> itemURLs = album.getThumbnailURLs(thumbnails.length);
        final int numItemURLs = itemURLs.size();
        for (int i = 0; i < thumbnails.length; i++) {
            // Each view shows the item URL at its index;
            // views with no URL are cleared.
            URL thumbnailURL = null;
            // Every view is given a URL on each bind, null where the list has none, so no image from
            // an earlier album stays in the middle or back view.
            if (i < numItemURLs) {
                thumbnailURL = itemURLs.get(i);
            }

            // Set the thumbnail
            final ImageView thumbnail = thumbnails[i];
            thumbnail.setImageURL(thumbnailURL);
        }

        // Set the album title
        final String newTitle = album.getTitle();
        title.setText(newTitle);

        // Set the item count
        int fID = numItems == 1 ? R.string.cv_group_item : R.string.cv_group_items;
        // One item uses the singular string and any other count, including 0, uses the plural. For
        // example 1 gives cv_group_item and 5 gives cv_group_items, with the count filled into the
        // format.
        final String infoText = String.format(resources.getString(fID), numItems);
        info.setText(infoText);

    }

    /**
     * Must run again whenever the selectable state or the long-click listener changes. Only the
     * setters and onSelectableChanged call it.
     */
    private void updateLongClickListener() {
        // Set the long-click listener on the card if this view can be long-clicked
        // Long-clicking is disabled when the album is in select mode
        final boolean selectable = isSelectable();
        getPanelView(4).setOnLongClickListener(
                (!selectable) ? contentLongClickListener : null);
    }

    /**
     * Clears every bound field so a null album leaves no text or image from the previous binding.
     * The select button is hidden as well.
     */
    private void onBindToNull() {
        selectButton.setVisibility(View.GONE);
        title.setText("");
        info.setText("");
        thumbnails[0].setImageURL(null);
        thumbnails[1].setImageURL(null);
        thumbnails[2].setImageURL(null);
    }

    @Override
    public void cancelImageLoading() {
        // Cancel image loading
        for (int i = 0; i < thumbnails.length; i++ ) {
            thumbnails[i].cancelImageLoading();
        }
    }

    public Album getAlbum() {
        return album;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setAlbum and the listener setters dereference these fields, so they must not be called
        // before inflation finishes.
        selectButton = (ImageButton) findViewById(R.id.select_button);
        title = (TextView) findViewById(com.facebook.core.R.id.title);
        info = (TextView) findViewById(com.facebook.core.R.id.info);
        thumbnails[0] = (ImageView) findViewById(R.id.album_thumbnail_front);
        thumbnails[1] = (ImageView) findViewById(R.id.album_thumbnail_middle);
        thumbnails[2] = (ImageView) findViewById(R.id.album_thumbnail_back);
    }

    @Override
    protected void onSelectableChanged(boolean isSelectable) {
        // Visibility of the select button changes based on selectable state
        selectButton.setVisibility(isSelectable ? View.VISIBLE : View.GONE);

        // The long-click listener is active if this card is not selectable, and
        // inactive otherwise
        updateLongClickListener();

        // Modify the click listener on the card based on selectable state
        updateClickListener();
    }

    @Override
    protected void onSelectedChanged(boolean isSelected) {
        selectButton.setSelected(isSelected);
    }

    /**
     * The album is stored before binding, so getAlbum returns it even when it is null.
     */
    public void setAlbum(final Album album) {
        this.album = album;
        if (this.album == null) {
            onBindToNull();
        } else {
            bindAlbum(this.album);
        }
    }

    public void setOnContentClickListener(final View.OnClickListener listener) {
        contentClickListener = listener;
        updateClickListener();
    }

    public void setOnContentLongClickListener(final View.OnLongClickListener listener) {
        contentLongClickListener = listener;
        updateLongClickListener();
    }

    /**
     * The select button always gets this listener. The card panel gets it only while selectable,
     * through updateClickListener.
     */
    public void setOnSelectClickListener(final View.OnClickListener listener) {
        selectClickListener = listener;
        selectButton.setOnClickListener(selectClickListener);

        // In select mode the card itself also uses the select click listener
        updateClickListener();
    }

    public AlbumCardView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumCardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * While selectable, a tap anywhere on the panel acts like the select button. Otherwise it goes
     * to the content listener.
     */
    private void updateClickListener() {
        final boolean selectable = isSelectable();
        getPanelView(4).setOnClickListener(
                selectable ? selectClickListener : contentClickListener);
    }
}
