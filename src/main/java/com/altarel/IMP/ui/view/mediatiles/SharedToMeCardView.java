package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import backend.app.cloud.social.SocialInfo;
import backend.app.cloud.social.SocialInfoChange;
import backend.app.cloud.social.SocialInfoManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.TileIcons;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.URL;

import java.util.Calendar;
import java.util.List;

/**
 * Card tile for a MediaEntity that was shared with the user.
 */
public final class SharedToMeCardView extends CardView implements ImageCancelable, NotificationListener {

    /**
     * Set only while observing, so addObserver and removeObserver stay paired across attach and
     * detach.
     */
    private boolean registered;
    /**
     * Last like count shown. Binding null resets it with the label.
     */
    private int likeCount;

    private Calendar calendar;

    private MediaEntity mediaEntity;

    private ImageView personIconView;
    private ImageView thumbnailView;
    /**
     * Front, middle and back frames at indexes 0, 1 and 2, sized to match getThumbnailURLs(3).
     */
    private ImageView[] albumThumbnails = new ImageView[3];

    private TextView descriptionView;
    private TextView likesView;
    private TextView sharerNameView;
    private TextView shareDateView;

    private ImageButton selectButton;

    private FrameLayout albumThumbnailContainer;
    private CardProgressView progressView;

    private OnClickListener selectClickListener;
    private OnClickListener contentClickListener;
    private OnLongClickListener contentLongClickListener;


    /**
     * Constructs a new instance of {@code SharedToMeCardView} with the given context.
     *
     * @param context The context to which this view belongs.
     */
    public SharedToMeCardView(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new instance of {@code SharedToMeCardView} with the given context and attributes.
     *
     * @param context The context to which this view belongs.
     * @param attributes The attributes to apply to this instance.
     */
    public SharedToMeCardView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    /**
     * Constructs a new instance of {@code SharedToMeCardView} with the given context, attributes, and default style.
     *
     * @param context The context to which this view belongs.
     * @param attributes The attributes to apply to this instance.
     * @param defStyleAttr The default style to apply to the attributes.
     */
    public SharedToMeCardView(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
    }

    /**
     * Long clicks are dropped while selectable and restored from contentLongClickListener
     * otherwise.
     */
    private void updateLongClickListener() {
        boolean selectable = isSelectable();
        getPanelView(4).setOnLongClickListener(selectable ? null : contentLongClickListener);
    }

    /**
     * Reached only from the MediaItem branch of bindEntity, which is what makes the cast hold
     * there.
     */
    private Bitmap getCurrentPlayIcon() {
        if (mediaEntity != null && mediaEntity.isSelectable()) {
            return (((MediaItem) mediaEntity).getFlags() & 0x100) != 0 ? TileIcons.getAlternatePlayBadge(true) : TileIcons.getPlayBadge(true);
        }

        return null;
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        selectButton.setVisibility(selectable ? VISIBLE : GONE);
        updateLongClickListener();
        updateClickListener();
    }

    @Override
    protected void onSelectedChanged(boolean selected) {
        selectButton.setSelected(selected);
    }

    /**
     * Cancels loading any pending images.
     */
    @Override
    public void cancelImageLoading() {
        thumbnailView.cancelImageLoading();

        for (int i = 0; i < albumThumbnails.length; i++) {
            albumThumbnails[i].cancelImageLoading();
        }
    }

    /**
     * Returns the {@link MediaEntity} associated with this view.
     *
     * @return The {@link MediaEntity} that was last assigned to this view or {@code null}
     *         if no entity was assigned.
     * @see #setMediaEntity(MediaEntity)
     */
    public MediaEntity getMediaEntity() {
        return mediaEntity;
    }

    /**
     * Clears all data, resetting the view and showing default placeholder images.
     */
    private void onBindToNull() {
        // Unlike the other card, this one also clears the person icon and hides progress with
        // GONE.
        personIconView.setImageURL(null);

        sharerNameView.setText("");
        descriptionView.setText("");
        likesView.setText("");
        likeCount = 0;
        shareDateView.setText("");

        progressView.setMediaEntity(null);
        progressView.setVisibility(GONE);
        selectButton.setVisibility(GONE);

        thumbnailView.setImageURL(null);
        thumbnailView.setVisibility(View.VISIBLE);

        albumThumbnailContainer.setVisibility(View.INVISIBLE);
        albumThumbnails[0].setImageURL(null);
        albumThumbnails[1].setImageURL(null);
        albumThumbnails[2].setImageURL(null);

        thumbnailView.setBadge(null);
    }

    @Override
    public void handleNotification(String key, final Object sender, Object args) {
        if (key == "sm.socialinfo.changed") {
            // Posted so the views are touched on the UI thread, using whichever entity is bound
            // when the runnable runs.
            post(new Runnable() {
                @Override
                public void run() {
                    // Failures, including a null mediaEntity, are logged and go no further.
                    try {
                        SocialInfoChange change = (SocialInfoChange) sender;
                        if (change.affects(mediaEntity, mediaEntity.getGlobalId())) {
                            onLikeStateChanged(change.getChangeMask());
                        }
                    } catch (Exception e) {
                        Logger.error("RP-Application", "Like state failure of update", e);
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Layout rendering should not register for notifications because they will
        // never be unregistered due to the fact that onDetachedFromWindow() will not
        // be called.
        if (isInEditMode()) {
            return;
        }

        // The flag guards against adding the same observer twice on repeated attaches.
        if (!registered) {
            registered = true;
            NotificationCenter nc = NotificationCenter.getDefault();
            nc.addObserver(this, "sm.socialinfo.changed");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering happens before super so the listener is gone before detach completes.
        if (registered) {
            NotificationCenter nc = NotificationCenter.getDefault();
            nc.removeObserver(this, "sm.socialinfo.changed");
            registered = false;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // All fields are resolved from the inflated layout. Setters and binding require this to
        // have run.
        personIconView = (ImageView) findViewById(R.id.person_icon);

        sharerNameView = (TextView) findViewById(R.id.sharer_name);

        descriptionView = (TextView) findViewById(R.id.description);
        likesView = (TextView) findViewById(R.id.likes);
        shareDateView = (TextView) findViewById(R.id.share_date);

        progressView = (CardProgressView) findViewById(R.id.progress);
        selectButton = (ImageButton) findViewById(R.id.select_button);
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        albumThumbnailContainer = (FrameLayout) findViewById(R.id.album_thumbnail);
        albumThumbnails[0] = (ImageView) findViewById(R.id.album_thumbnail_front);
        albumThumbnails[1] = (ImageView) findViewById(R.id.album_thumbnail_middle);
        albumThumbnails[2] = (ImageView) findViewById(R.id.album_thumbnail_back);

        // The person icon and the thumbnail carry their badges in different locations.
        personIconView.setBadgeLocation(2);
        thumbnailView.setBadgeLocation(4);
        likesView.setText("");
        shareDateView.setText("");

        getTouchOverlay().addTouchTarget(progressView.getCancelButton(), 60);
        // The share date is hidden exactly while the progress view is VISIBLE.
        progressView.setOnVisibilityChangedObserver(new CardProgressView.VisibilityObserver() {
            @Override
            public void onVisibilityChanged(CardProgressView view, int visibility) {
                shareDateView.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Sets the calendar to use to display dates.
     *
     * @param calendar The calendar to use or {@code null} to reset.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Assigns a {@link MediaEntity} to this view, overriding any associated {@link MediaEntity}
     * that was previously assigned.
     *
     * @param arg The {@link MediaEntity} to assign to the view or {@code null} to clear
     *            any previously associated {@link MediaEntity}.
     */
    public void setMediaEntity(MediaEntity arg) {
        // Assigned before binding because helpers read the field, not the argument.
        mediaEntity = arg;

        if (mediaEntity == null) {
            onBindToNull();
            return;
        }

        bindEntity(mediaEntity);
    }

    /**
     * Assigns a listener to invoke when the cancel button is clicked.
     *
     * @param listener The listener or {@code null} if no listener should be assigned and no
     *            events raised.
     */
    public void setOnCancelTransferClickListener(android.view.View.OnClickListener listener) {
        progressView.setOnCancelClickListener(listener);
    }

    /**
     * Assigns a listener to invoke when the main view content is clicked.
     *
     * @param listener The listener or {@code null} if no listener should be assigned and no
     *            events raised.
     */
    public void setOnContentClickListener(android.view.View.OnClickListener listener) {
        contentClickListener = listener;
        updateClickListener();
    }

    /**
     * Assigns a listener to invoke when the main view content is long clicked.
     *
     * @param listener The listener or {@code null} if no listener should be assigned and no
     *            events raised.
     */
    public void setOnContentLongClickListener(OnLongClickListener listener) {
        contentLongClickListener = listener;
        updateLongClickListener();

    }

    /**
     * Assigns a listener to invoke when the select button is clicked.
     *
     * @param listener The listener or {@code null} if no listener should be assigned and no
     *            events raised.
     */
    public void setOnSelectClickListener(android.view.View.OnClickListener listener) {
        selectClickListener = listener;

        // One listener is shared by the select button and the panel in selection mode.
        selectButton.setOnClickListener(listener);
        updateClickListener();
    }

    /**
     * Binds arbitrary non-null data to this view.
     *
     * @param entity The entity to which to bind.
     */
    private void bindEntity(MediaEntity entity) {
        // Requires a non-null entity. Non-MediaItem entities are treated as MediaItemGroup.
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        boolean isItem = (entity instanceof MediaItem);
        List<ShareParticipant> participants = entity.getShareParticipants();
        // Only the first share participant is shown. An empty list means null here.
        ShareParticipant participant = participants.isEmpty() ? null : participants.get(0);

        // Set the main thumbnails.
        if (!isItem) {
            albumThumbnailContainer.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.INVISIBLE);

            List<URL> thumbnailUrls = ((MediaItemGroup) entity).getThumbnailURLs(3);
            int thumbnailUrlCount = thumbnailUrls.size();

            for (int i = 0; i < 3; i++) {
                URL thumbnailUrl = (i < thumbnailUrlCount) ? thumbnailUrls.get(i) : null;

                // Set the source frame thumbnail image.
                albumThumbnails[i].setImageURL(thumbnailUrl);
            }
        }
        else {
            albumThumbnailContainer.setVisibility(View.INVISIBLE);
            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.setImageURL(((MediaItem) entity).getThumbnailURL());
            thumbnailView.setBadge(getCurrentPlayIcon());
        }

        // Set the person icon.
        if (participant != null) {
            personIconView.setImageURL(participant.getImageUrl());
            personIconView.setPlaceholderImage(PlaceholderImages.getPlaceholderImage(participant));
        }
        else {
            personIconView.setImageURL(null);
            personIconView.setPlaceholderImage(PlaceholderImages.getDefaultPlaceholderImage());
        }

        // Set the sharer's name.
        if (participant != null) {
            sharerNameView.setText(participant.getDisplayName());
            sharerNameView.setVisibility(View.VISIBLE);
        }
        else {
            sharerNameView.setText("");
            sharerNameView.setVisibility(View.GONE);
        }

        // The description here is the entity title, not a composed share sentence.
        descriptionView.setText(entity.getTitle());

        // Reads mediaEntity, so setMediaEntity must have assigned it first.
        updateLikeCount(false);

        shareDateView.setText(getShareDateText(entity));

        // Progress is tracked only for items and cleared for groups.
        if (isItem) {
            progressView.setMediaEntity(entity);
        }
        else {
            progressView.setMediaEntity(null);
        }

        int dx, dy;

        // dp values are converted to whole pixels, for example 22 dp at density 2.0 gives 44 px.
        if (isItem) {
            dx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
            dy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        } else {
            dx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, metrics);
            dy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
        }

        // Only the top and right padding change.
        selectButton.setPadding(selectButton.getPaddingLeft(), dy, dx, selectButton.getPaddingBottom());

        // The background changes depending on activeness...
        if (entity.isShareActive()) {
            setBackgroundDrawable(TileIcons.getActiveCardBackground());
        }
        else {
            setBackgroundDrawable(TileIcons.getInactiveCardBackground());
        }
    }

    /**
     * Refreshes the display of the date when the item was shared.
     */
    public void refreshShareDate() {
        if (mediaEntity != null) {
            shareDateView.setText(getShareDateText(mediaEntity));
        }
    }

    /**
     * Creates the text to display for the item's last shared date.
     *
     * @param entity The entity for which to create the text.
     * @return The text to display for the entity's shared date.
     */
    private String getShareDateText(MediaEntity entity) {
        return PlaceholderImages.formatDate(entity.getSharedDate(), calendar, false, getResources());
    }

    /**
     * Updates the label indicating the number of likes for the item.
     *
     * @param animate Not used by the current implementation.
     */
    private void updateLikeCount(boolean animate) {
        // Needs a bound entity, because getGlobalId is called on mediaEntity.
        SocialInfo socialInfo = SocialInfoManager.getInstance().getSocialInfo(mediaEntity, mediaEntity.getGlobalId());
        Resources resources = getResources();
        int currentLikeCount = socialInfo.getLikeCount();

        // The text changes only when the count differs from the recorded one.
        if (currentLikeCount != likeCount) {
            likeCount = currentLikeCount;

            if (currentLikeCount == 0) {
                likesView.setText("");
            }
            else {
                String likesText;

                // The plural format is used above 1. Exactly 1 uses one_like.
                if (currentLikeCount > 1) {
                    likesText = resources.getString(R.string.n_likes, currentLikeCount);
                }
                else {
                    likesText = resources.getString(R.string.one_like);
                }

                likesView.setText(likesText);
            }
        }
    }

    /**
     * Handles a change in the like state.
     *
     * @param likeStatusMask The current like status mask.
     */
    private void onLikeStateChanged(int likeStatusMask) {
        // Bit 2 flags a change in the like state.
        if ((likeStatusMask & 2) != 0) {
            updateLikeCount(true);
        }
    }

    /**
     * Updates the tile click listener.
     */
    private void updateClickListener() {
        // A panel tap selects in selection mode and opens content otherwise.
        boolean selectable = isSelectable();
        getPanelView(4).setOnClickListener(selectable ? selectClickListener : contentClickListener);
    }
}
