/*
 * Shows a media item group as a header card with one thumbnail, the title, a singular or plural
 * item count, a play action only when the group has items, and social info only when a share event
 * was supplied. setAlbum is the entry point: a null group blanks the card through onBindToNull,
 * and anything else is drawn by bindAlbum. setSocialContext only stores the event, so it has to be
 * called before setAlbum for the social view to show it. Click and long-click listeners go on the
 * view returned by getPanelView(4).
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.SocialView;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.util.List;

public final class AlbumHeaderCardView extends CardView implements ImageCancelable {
    private MediaItemGroup album;
    /**
     * Stored by setSocialContext and read only in bindAlbum; null makes bindAlbum hide and clear
     * the social view.
     */
    private ShareEvent shareEvent;
    private TextView title;
    private TextView itemCount;
    private TextView action;
    private SocialView socialView;
    private ImageView thumbnail;
    private View.OnClickListener contentClickListener;
    private View.OnLongClickListener contentLongClickListener;

    public AlbumHeaderCardView(final Context context) {
        this(context, null);
    }

    private void bindAlbum(final MediaItemGroup album) {
        // Resources
        final int numItems = album.getItemCount();
        // Only one thumbnail is asked for; an empty list makes the next step pass null, which
        // clears any image from an earlier group.
        final List<URL> itemURLs = album.getThumbnailURLs(1);
        final Resources resources = getResources();

        // Set thumbnail
        thumbnail.setImageURL(itemURLs.isEmpty() ? null : itemURLs.get(0));

        // Set the album title
        final String newTitle = album.getTitle();
        title.setText(newTitle);

        // Set the item count
        final String itemCountText = numItems == 1 ? resources.getString(R.string.cv_group_item, numItems) :
                resources.getString(R.string.cv_group_items, numItems);
        // For example 1 item uses the cv_group_item format and 0 or 5 items use cv_group_items,
        // each formatted with the count.
        itemCount.setText(itemCountText);

        // Set the action
        if (numItems > 0) {
            // A group with items offers the play action; an empty group has nothing to play.
            action.setText(R.string.rt_play_realtime);
            action.setVisibility(View.VISIBLE);
        } else {
            action.setText("");
            // INVISIBLE rather than GONE keeps the action's space in the layout, so the card does
            // not shift between empty and non-empty groups.
            action.setVisibility(View.INVISIBLE);
        }

        // Set the social context
        if (shareEvent != null) {
            socialView.setSocialInfo(album, shareEvent);
            socialView.setVisibility(View.VISIBLE);
        } else {
            socialView.setVisibility(View.INVISIBLE);
            // Passing nulls drops the group and event from the previous bind, so a reused card
            // shows no stale social info.
            socialView.setSocialInfo(null, null);
        }
    }

    /**
     * This class does not react to selectable changes, so both listeners reflect isSelectable only
     * as of the last setter call.
     */
    private void updateLongClickListener() {
        // Set the long-click listener on the card if this view can be long-clicked
        // Long-clicking is disabled when the album is in select mode
        final boolean selectable = isSelectable();
        getPanelView(4).setOnLongClickListener(
                (!selectable) ? contentLongClickListener : null);
    }

    /**
     * The thumbnail is made visible and its badge removed so that a later bind starts from a plain
     * thumbnail.
     */
    private void onBindToNull() {
        title.setText("");
        itemCount.setText("");
        action.setVisibility(View.INVISIBLE);
        socialView.setVisibility(View.INVISIBLE);
        thumbnail.setImageURL(null);
        thumbnail.setVisibility(View.VISIBLE);
        thumbnail.setBadge(null);
    }

    @Override
    public void cancelImageLoading() {
        thumbnail.cancelImageLoading();
    }

    public MediaItemGroup getAlbum() {
        return album;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(com.facebook.core.R.id.title);
        itemCount = (TextView) findViewById(R.id.itemCount);
        action = (TextView) findViewById(R.id.action);
        socialView = (SocialView) findViewById(R.id.social);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        thumbnail.setBadgeLocation(4);
    }

    /**
     * Keeps the group for getAlbum before drawing; shareEvent must already be set for the social
     * view to use it.
     */
    public void setAlbum(final MediaItemGroup album) {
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

    public void setSocialContext(final ShareEvent event) {
        shareEvent = event;
    }

    public AlbumHeaderCardView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumHeaderCardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * In select mode the card gets no content click listener at all, so taps on it are not handled
     * by this class.
     */
    private void updateClickListener() {
        final boolean selectable = isSelectable();
        getPanelView(4).setOnClickListener(
                selectable ? null : contentClickListener);
    }
}
