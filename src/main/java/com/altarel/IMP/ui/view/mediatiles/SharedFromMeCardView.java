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
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.util.URL;

import java.util.Calendar;
import java.util.List;

/**
 * Card tile for a MediaEntity that the user shared with others.
 */
public final class SharedFromMeCardView extends CardView implements ImageCancelable, NotificationListener {

    /**
     * True only between addObserver and removeObserver, so attach and detach never register or
     * unregister twice.
     */
    private boolean registered;
    /**
     * Like count last written to likesView. It starts at 0, so a first bind that finds 0 likes
     * leaves the label as it is.
     */
    private int likeCount;

    private Calendar calendar;

    private MediaEntity mediaEntity;

    private TextView likesView;
    private TextView descriptionView;
    private TextView shareDateView;

    private TextView sharerNameView;
    private ImageButton selectButton;

    private ImageView thumbnailView;
    /**
     * Index 0 is the front frame, 1 the middle and 2 the back, as looked up in onFinishInflate.
     * The length of 3 matches getThumbnailURLs(3) and the loop in bindEntity.
     */
    private ImageView[] albumThumbnails = new ImageView[3];
    private FrameLayout albumThumbnailContainer;
    private CardProgressView progressView;

    private OnClickListener selectClickListener;
    private OnClickListener contentClickListener;
    private OnLongClickListener contentLongClickListener;


    /**
     * Constructs a new instance of {@code SharedFromMeCardView} with the given context.
     *
     * @param context The context to which this view belongs.
     */
    public SharedFromMeCardView(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new instance of {@code SharedFromMeCardView} with the given context and attributes.
     *
     * @param context The context to which this view belongs.
     * @param attributes The attributes to apply to this instance.
     */
    public SharedFromMeCardView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    /**
     * Constructs a new instance of {@code SharedFromMeCardView} with the given context, attributes, and default style.
     *
     * @param context The context to which this view belongs.
     * @param attributes The attributes to apply to this instance.
     * @param defStyleAttr The default style to apply to the attributes.
     */
    public SharedFromMeCardView(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
    }

    /**
     * In selection mode long presses are removed from the panel rather than sent to the content
     * listener.
     */
    private void updateLongClickListener() {
        boolean selectable = isSelectable();
        getPanelView(4).setOnLongClickListener(selectable ? null : contentLongClickListener);
    }

    /**
     * Called only from the MediaItem branch of bindEntity, after mediaEntity is assigned, so the
     * cast holds there. Returns null, which means no badge, when there is no entity or it is not
     * selectable.
     */
    private Bitmap getCurrentPlayIcon() {
        if (mediaEntity != null && mediaEntity.isSelectable()) {
            return (((MediaItem) mediaEntity).getFlags() & 0x100) != 0 ? TileIcons.getAlternatePlayBadge(true) : TileIcons.getPlayBadge(true);
        }

        return null;
    }

    /**
     * Both panel listeners depend on isSelectable(), so both are re-evaluated whenever it changes.
     */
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
        // Requires onFinishInflate to have run, because the image views are null until then.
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
        sharerNameView.setText("");
        descriptionView.setText("");
        likesView.setText("");
        likeCount = 0;
        shareDateView.setText("");

        // The progress view's entity is cleared as well as hidden, so it stops tracking the old
        // entity.
        progressView.setMediaEntity(null);
        progressView.setVisibility(View.INVISIBLE);
        selectButton.setVisibility(GONE);

        thumbnailView.setImageURL(null);
        thumbnailView.setVisibility(View.VISIBLE);

        // The album stack is hidden and its URLs cleared, and the single thumbnail stays visible,
        // so an empty tile shows one placeholder.
        albumThumbnailContainer.setVisibility(View.INVISIBLE);
        albumThumbnails[0].setImageURL(null);
        albumThumbnails[1].setImageURL(null);
        albumThumbnails[2].setImageURL(null);

        thumbnailView.setBadge(null);
    }

    @Override
    public void handleNotification(String key, final Object sender, Object args) {
        if (key == "sm.socialinfo.changed") {
            // The work is posted so the view changes run on the UI thread. mediaEntity is read
            // when the runnable runs, not when the notification arrived, so it checks whatever
            // entity is bound at that moment.
            post(new Runnable() {
                @Override
                public void run() {
                    // Any failure is logged rather than thrown out of the posted runnable. This
                    // includes a cast failure or no bound entity, where getGlobalId is called on
                    // null.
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

        // The flag keeps one registration per attach, even if the view is attached again without a
        // detach in between.
        if (!registered) {
            registered = true;
            NotificationCenter nc = NotificationCenter.getDefault();
            nc.addObserver(this, "sm.socialinfo.changed");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The observer is removed before super runs, so no notification is handled for a view that
        // has left the window.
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

        // Every child view is resolved here. The layout must contain all these ids, and every
        // method that touches these fields needs inflation to have finished first.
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

        thumbnailView.setBadgeLocation(4);
        likesView.setText("");
        shareDateView.setText("");

        getTouchOverlay().addTouchTarget(progressView.getCancelButton(), 60);
        // The share date and the progress view are never visible together. The date comes back
        // when progress becomes INVISIBLE or GONE.
        progressView.setOnVisibilityChangedObserver(new CardProgressView.VisibilityObserver() {
            @Override
            public void onVisibilityChanged(CardProgressView view, int visibility) {
                shareDateView.setVisibility(visibility == View.VISIBLE ?
                    View.INVISIBLE : View.VISIBLE);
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
        // The field is set before binding because getCurrentPlayIcon and updateLikeCount read
        // mediaEntity, not the argument.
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
    public void setOnCancelTransferClickListener(final android.view.View.OnClickListener listener) {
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

        // The same listener serves the select button directly and, in selection mode, the whole
        // panel through updateClickListener.
        selectButton.setOnClickListener(listener);
        updateClickListener();
    }

    /**
     * Binds arbitrary non-null data to this view.
     *
     * @param entity The entity to which to bind.
     */
    private void bindEntity(MediaEntity entity) {
        // Requires a non-null entity. Any entity that is not a MediaItem is cast to MediaItemGroup
        // below.
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        boolean isItem = (entity instanceof MediaItem);
        List<ShareParticipant> participants = entity.getOtherParticipants();
        ShareParticipant participant = PlaceholderImages.getPrimaryParticipant(participants);
        // The count covers all other participants, including the primary one picked above.
        int participantCount = participants.size();
        String participantName = participant != null ? participant.getDisplayName() : null;
        boolean hasParticipantName = IMPUtil.isNotEmpty(participantName);

        // Set the main thumbnails.
        if (!isItem) {
            albumThumbnailContainer.setVisibility(View.VISIBLE);
            thumbnailView.setVisibility(View.INVISIBLE);

            List<URL> thumbnailUrls = ((MediaItemGroup) entity).getThumbnailURLs(3);
            int thumbnailUrlCount = thumbnailUrls.size();

            for (int i = 0; i < 3; i++) {
                // Entries beyond what getThumbnailURLs returned get null, so a group with no URLs
                // shows placeholders in all three frames.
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

        String shareText = getShareText(entity, hasParticipantName, resources);
        descriptionView.setText(shareText);

        // Set the display name.
        if (participantCount > 1) {
            shareText = resources.getString(R.string.svc_multiple_recipients, participantName, participantCount - 1);
        }
        else {
            shareText = participantName;
        }

        sharerNameView.setText(shareText);

        // Must run after mediaEntity is assigned, since the social info lookup reads the field.
        updateLikeCount(false);

        shareDateView.setText(getShareDateText(entity));

        // Only items get transfer progress. Groups clear it so a recycled tile does not keep
        // showing an earlier item's progress.
        if (isItem) {
            progressView.setMediaEntity(entity);
        }
        else {
            progressView.setMediaEntity(null);
        }

        int dx, dy;

        // Converts dp to pixels, with the int cast truncating. For example, 16 dp at density 1.5
        // gives 24 px, and 12 dp at density 1.33 gives 15.96, which becomes 15 px.
        if (isItem) {
            dx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
            dy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        } else {
            dx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, metrics);
            dy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, metrics);
        }

        // Only the top and right padding change. The left and bottom padding keep their current
        // values.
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
     * Creates the main body text for this tile.
     *
     * @param entity The entity for which to create the text.
     * @param hasParticipantName Whether the participant associated with the share has a name.
     * @param resources The resources instance to use.
     * @return The text to display in the tile.
     */
    private String getShareText(MediaEntity entity, boolean hasParticipantName, Resources resources) {
        // The checks run in order and the first match wins, so an entity that passes several of
        // them gets the earliest text.
        String shareText;

        if (entity.isPurchased()) {
            shareText = resources.getString(hasParticipantName ? R.string.svc_you_shared_with_photo : R.string.svc_you_shared_photo);
        }
        else if (entity.isRemote()) {
            shareText = resources.getString(hasParticipantName ? R.string.svc_you_shared_with_story : R.string.svc_you_shared_story);
        }
        else if (entity.isSelectable()) {
            shareText = resources.getString(hasParticipantName ? R.string.svc_you_shared_with_video : R.string.svc_you_shared_video);
        }
        else if (entity.isFavorite()) {
            shareText = resources.getString(hasParticipantName ? R.string.svc_you_shared_with_album : R.string.svc_you_shared_album);
        }
        else if (entity instanceof MediaItemGroup) {
            // Exactly 1 uses the singular string. Every other count, 0 included, uses the count_n
            // format with the number.
            int photoCount = ((MediaItemGroup) entity).getItemCount();

            if (photoCount == 1) {
                shareText = resources.getString(hasParticipantName ? R.string.svc_you_shared_with_count_1 : R.string.svc_you_shared_count_1);
            }
            else {
                shareText = hasParticipantName ? resources .getString(R.string.svc_you_shared_with_count_n, photoCount) : resources .getString(R.string.svc_you_shared_count_n, photoCount);
            }
        }
        else {
            // An entity that matches none of the checks gets an empty description.
            shareText = "";
        }

        return shareText;
    }

    /**
     * Creates the text to display for the item's last shared date.
     *
     * @param entity The entity for which to create the text.
     * @return The text to display for the entity's shared date.
     */
    private String getShareDateText(MediaEntity entity) {
        // calendar may be null when none was set, and it is passed through unchanged.
        return PlaceholderImages.formatDate(entity.getSharedDate(), calendar, false, getResources());
    }

    /**
     * Updates the label indicating the number of likes for the item.
     *
     * @param animate Not used by the current implementation.
     */
    private void updateLikeCount(boolean animate) {
        // Requires a bound entity, because getGlobalId is called on mediaEntity.
        SocialInfo socialInfo = SocialInfoManager.getInstance().getSocialInfo(mediaEntity, mediaEntity.getGlobalId());
        Resources resources = getResources();
        int currentLikeCount = socialInfo.getLikeCount();

        // The label is rewritten only when the count differs from the last one recorded.
        if (currentLikeCount != likeCount) {
            int previousLikeCount = likeCount;
            likeCount = currentLikeCount;

            if (!(currentLikeCount == 0 && previousLikeCount > 0)) {
                String likesText;

                // Counts above 1 use the plural format, for example 5 gives n_likes with 5. A
                // count of 1 uses one_like.
                if (currentLikeCount > 1) {
                    likesText = resources.getString(R.string.n_likes, currentLikeCount);
                }
                else {
                    likesText = resources.getString(R.string.one_like);
                }

                likesView.setText(likesText);
            }
            else {
                likesView.setText("");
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
        // In selection mode a tap on the panel goes to the select listener. Otherwise it goes to
        // the content listener, which may be null.
        boolean selectable = isSelectable();
        getPanelView(4).setOnClickListener(selectable ? selectClickListener : contentClickListener);
    }
}
