/*
 * Shows one library entity, a single media item or a group, as a cell in one of two styles fixed
 * at construction: style 0 lays the info view over a thumbnail that fills the cell, and style 1 is
 * a row with a square thumbnail at the left. setMediaEntity picks a binder that fills the child
 * views built once in initViews. onMeasure and onLayout branch on the same style field, so each
 * measure method must stay in step with its layout partner. Touches on the cell, the info view and
 * the hero view all go to onTouch, which picks a region, drives pressed highlighting through
 * refreshState and reports the region to the ItemActionListener on release; key presses map to
 * regions the same way. Transfer status is handled by a presenter that holds this view only while
 * it is attached to a window.
 */
package unnamed;

import com.altarel.util.URL;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cell-based view for a media entity.
 *
 * NOTE: maximum height for this view is computed by measuring the TwoLineCell
 * and adding some padding.
 */
public class MediaItemView extends ViewGroup implements View.OnTouchListener, View.OnKeyListener, TransferView
{
    /*
     * Touch regions
     */
    /**
     * Thumbnail.
     */
    public static final int REGION_THUMBNAIL = 0;
    
    /**
     * Info view (excluding action region).
     */
    public static final int REGION_INFO = 1;
    
    /**
     * Hero field.
     */
    public static final int REGION_HERO = 2;
    
    /**
     * Action region.
     */
    public static final int REGION_ACTION = 3;
    
    /**
     * Bitmaps shared by every instance, filled by loadResources; initViews treats a null
     * checkmarkOnBitmap as the sign that none of the static bitmaps or dimensions are loaded yet.
     */
    private static Bitmap checkmarkOnBitmap = null;
    private static Bitmap checkmarkOffBitmap = null;
    private static Bitmap newBadgeBitmap = null;
    private static Bitmap noConnectionBitmap = null;
    private static Bitmap noConnectionSmallBitmap = null;
    
    /**
     * Receives onItemSelected with a region code from onKey and onTouch; when null, touches are
     * still consumed but nothing is reported.
     */
    ItemActionListener clickHandler;
    
    /**
     * Starts true in initViews; while false, onTouch ignores events and updateOverlay shows the
     * disabled wash. Together with touchableFlag it decides focusability.
     */
    private boolean enabledFlag;
    
    /**
     * Starts true; onTouch needs both this and enabledFlag, and setFocusable is recomputed from
     * both whenever either changes.
     */
    private boolean touchableFlag;

    /**
     * Set true only by bindMediaGroup in style 0; measureSharerLayout and layoutSharer read it to
     * decide whether to handle one thumbnail or all three.
     */
    private boolean multiImage; // stacked thumbnails of a group
    
    /**
     * When true, updateOverlay shows the checkmark overlay and refreshState leaves the backgrounds
     * untouched.
     */
    private boolean selectableFlag;
    
    /**
     * Read only by bindMediaItem, so a change takes effect at the next setMediaEntity.
     */
    private boolean showsSharingInfo;

    /**
     * Drives the checkmark state in updateOverlay; setSelected refreshes the overlay only while
     * enabled.
     */
    private boolean selectedFlag;

    /**
     * Set by setMediaEntity before any binder runs, because isPlainItem and hasPrimaryItem read it
     * during binding; may be null.
     */
    private MediaLibraryItem mediaEntity;
    
    /**
     * Fallback mask for selectItems when no device is set, and the flag set passed for the style 0
     * location icon.
     */
    private int defaultDeviceMask;
    
    /**
     * Passed to ParticipantUtils.matchesShareFlags to decide whether the first shared-to
     * participant is shown as the sharer.
     */
    private int shareState;
    
    // Views
    private ImageView[] thumbnailViews;
    /**
     * Also a touch source: it reports to onTouch, which splits its area into info and action
     * regions.
     */
    private TwoLineCellView infoView;
    /**
     * Offline indicator, shown only for a MediaItem whose device kind is 0 (see isPlainItem).
     */
    private OfflineItemView emptyStateView;
    /**
     * Drawn over the children in dispatchDraw while the view has focus.
     */
    private Drawable focusDrawable;
    /**
     * Sharer avatar and name; they are shown or hidden together by bindSharingInfo, and layout
     * places them only when the avatar is visible.
     */
    private ImageView avatarView;
    private TextView sharerNameView;
    /**
     * Hero field; visible only after setHero(true) in style 0, and its touches give REGION_HERO.
     */
    private TextView heroView;
    /**
     * Covers the thumbnail area; updateOverlay picks its visibility, image and tint from the
     * enabled, selectable, selected and pressed state.
     */
    private ImageView overlayView;

    /**
     * Exact measure specs and pixel sizes computed once in loadResources; the sharer specs size
     * the style 0 avatar and the small specs, 65% of that size, size the style 1 avatar.
     */
    private static int sharerImageWidthSpec;
    private static int sharerImageHeightSpec;
    private static int heroLeftPadding;
    private static int heroBottomPadding;
    private static int smallImageWidthSpec;
    private static int smallImageHeightSpec;
    private static int badgeGap;

    /**
     * Region under the finger right now, or -1 when there is no touch or the finger has left
     * touchRect; it drives highlighting.
     */
    int pressedRegion;
    /**
     * Region chosen on ACTION_DOWN and reported on ACTION_UP; -1 when no touch is in progress.
     */
    int touchRegion;
    
    /**
     * Progress bar sizes used only by layoutHero; imagePadding is the inset around the style 1
     * thumbnail in both measure and layout.
     */
    private static int progressHeight;
    private static int progressPaddingLeft;
    private static int progressPaddingRight;
    private static int imagePadding;
    /**
     * Added hidden in initViews and shown only through setProgressVisible(true); the TransferView
     * methods forward to it.
     */
    private MediaTransferProgressView transferView;
    
    /**
     * Hero icon drawables; updateHeroIcon shows the pressed one while the hero is the pressed
     * region. Either may be null, which shows no icon in that state.
     */
    private BitmapDrawable heroIconNormal;
    private BitmapDrawable heroIconPressed;
    
    /**
     * When null, selectItems uses defaultDeviceMask and accepts a subitem from any device id.
     */
    private MediaDevice device;
    
    /**
     * touchDownPoint is in the touched view's own coordinates, for the long-press drift check;
     * touchRect is the active area in that view's parent coordinates, for the pressed-state test
     * on moves.
     */
    private PointF touchDownPoint;
    private Rect touchRect;
    
    /**
     * Created lazily by startLongPress and dropped by cancelLongPressTimer, so non-null means a
     * long press may be pending.
     */
    private Handler handler;

    /**
     * Filled only by selectItems, in style 1 for non-shareable items; setMediaEntity resets both
     * to null before each bind.
     */
    private MediaItem primaryItem;
    
    private MediaItem secondaryItem;

    /**
     * Changes only through setHero, which acts only in style 0.
     */
    private boolean heroFlag;

    /**
     * Mirrors the transfer view's visibility; both layout methods place the progress view only
     * when it is true.
     */
    private boolean progressVisible;
    
    // 0: overlay style, 1: row style
    private int style;

    /**
     * Created once in initViews; it gets this view on attach and loses it on detach, and the
     * binders give it the current item or null.
     */
    private TransferStatusPresenter presenter;
    
    /**
     * Constructor.
     * 
     * @param context A context.
     * @param type The item type.
     */
    public MediaItemView(Context context, int type)
    {
        super(context);
        
        // initViews builds every child and reads the static resources; the cell shows nothing
        // until setMediaEntity binds an entity.
        initViews(context, type);
    }
    
    /**
     * Bind a media item.
     * 
     * @param item A media item.
     */
    private void bindMediaItem(MediaItem item)
    {
        // The shareable flag chosen here decides below whether the subtitle, info text, location
        // icons and action icon appear.
        final boolean isExternal = item.isShareable();
        final String title = item.getTitle();

        // Only style 1 needs primary and secondary items, for its location icons; setMediaEntity
        // has already cleared any from a previous bind.
        if ((style == 1) && !isExternal)
            selectItems(item);

        if (style == 0) {
            // Resets the group tint that bindMediaGroup sets in style 0, because a cell can be
            // rebound from a group to an item.
            setBackgroundColor(0);
        }
        
        // Thumbnail
        multiImage = false;
        // A single item uses only thumbnail 0; with multiImage false, measure and layout also deal
        // only with that view.
        for (int i = 0; i < thumbnailViews.length; i++) {
            thumbnailViews[i].setVisibility((i == 0) ? View.VISIBLE : View.GONE);
        }
        
        // The placeholder, chosen by media type, shows until the artwork at the URL has loaded.
        thumbnailViews[0].setPlaceholderImage(
                ThumbnailOverlays.getMissingVideoBitmap(item.getMediaType()));
        thumbnailViews[0].setImageURL(item.getArtworkUrl());
        
        // Sharer
        if (showsSharingInfo) {
            bindSharingInfo(item);
        }
        else {
            // With sharing info off, the avatar, name and badge are cleared so nothing from an
            // earlier binding stays on screen.
            avatarView.setVisibility(View.GONE);
            sharerNameView.setVisibility(View.GONE);
            setBadge(null);
        }
        
        // Info view
        infoView.setIsGroup(false);
        infoView.setTitle(title);
        
        if (!isExternal) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setShowsActionIcon(true);
            if (style == 0) {
                // Style 0 shows the insertion date as the subtitle, the duration as info text, and
                // one location icon built from the item's flags with defaultDeviceMask.
                infoView.setSubtitle(formatDate(item));
                infoView.setInfoText(formatDuration(item));
                infoView.setLocationIcon(ThumbnailOverlays.getOverlayBitmapWithFlags(item, 0, defaultDeviceMask));
                infoView.setInfoLocationIcon(null);                
            }
            else {
                // The main icon comes from the primary item when hasPrimaryItem holds, else from
                // the bound item. The second icon and its status text appear only when a secondary
                // item exists and yields a bitmap; otherwise the info text is empty.
                Bitmap locIcon = ThumbnailOverlays.getOverlayBitmap(hasPrimaryItem() ? primaryItem : item, 1);
                Bitmap infoLoIcon = hasSecondaryItem() ? ThumbnailOverlays.getOverlayBitmap(secondaryItem, 1) : null;

                infoView.setSubtitle(buildInfoText(item));
                infoView.setInfoText(infoLoIcon != null ? formatStatus(secondaryItem) : "");
                infoView.setLocationIcon(locIcon);
                infoView.setInfoLocationIcon(infoLoIcon);                
            }
        }
        else {
            // A shareable item keeps only its title: in style 1 the info view stays visible with
            // empty fields, in style 0 it is hidden entirely.
            infoView.setVisibility((style == 1) ? View.VISIBLE : View.GONE);
            infoView.setShowsActionIcon(false);
            infoView.setSubtitle(null);
            infoView.setInfoText(null);
            infoView.setLocationIcon(null);
            infoView.setInfoLocationIcon(null);
        }
        
        // Offline indicator
        emptyStateView.setVisibility((isPlainItem()) ? View.VISIBLE : View.GONE);
        // The presenter follows the bound item so transfer updates match it; groups and empty
        // cells pass null.
        presenter.setMediaItem(item);
    }
    
    /**
     * Bind a media item group.
     * 
     * @param group A media item group.
     */
    private void bindMediaGroup(MediaItemGroup group)
    {
        // Asks for up to three merged items for the tiles, so tileCount may be anywhere from 0 to
        // 3; count is the full group size for the subtitle.
        List<MediaItem> tiles = group.createMergedItems(3);
        final int tileCount = tiles.size();
        final int count = group.getItemCount();      
        final Resources resources = getResources();
        
        if (style == 0) {
            // Tinted background for groups in style 0; bindMediaItem sets it back to 0.
            setBackgroundColor(0x80BBBBBB);
        }
        
        // Thumbnails
        if (style == 0) {
            multiImage = true;
            
            // Fills the stack in reverse: tile i goes into thumbnailViews[length - 1 - i], so the
            // first merged item lands in view 2, which layoutSharer places lowest and rightmost
            // and which, added last of the three, draws on top. With two tiles, views 2 and 1 get
            // artwork and view 0 gets the placeholder for i = 2.
            for (int i = 0, t = thumbnailViews.length - 1; t >= 0; t--, i++)
            {
                if (i < tileCount) {
                    final MediaItem subitem = tiles.get(i);
                    
                    thumbnailViews[t].setPlaceholderImage(
                            ThumbnailOverlays.getMissingVideoBitmap(subitem.getMediaType()));
                    thumbnailViews[t].setImageURL(subitem.getArtworkUrl());
                    thumbnailViews[t].setVisibility(View.VISIBLE);
                }
                else {
                    // Slots without a merged item stay visible with a tile placeholder and no URL,
                    // so the stack always shows three tiles.
                    thumbnailViews[t].setPlaceholderImage(ThumbnailOverlays.getTileBitmap(i, style));
                    thumbnailViews[t].setImageURL(null);
                    thumbnailViews[t].setVisibility(View.VISIBLE);                    
                }
            }
        }
        else {
            multiImage = false;
            // Style 1 shows only the first merged item's artwork, or the fixed placeholder when
            // the group gave no tiles.
            thumbnailViews[0].setPlaceholderImage(
                    ThumbnailOverlays.getMissingVideoBitmap(0xFF00));
            thumbnailViews[0].setImageURL((tileCount > 0) ? tiles.get(0).getArtworkUrl() : null);
            thumbnailViews[0].setVisibility(View.VISIBLE);
            
            // The other two views are emptied and hidden so that measure and layout ignore them.
            for (int i = 1; i < thumbnailViews.length; i++) {
                thumbnailViews[i].setPlaceholderImage(null);
                thumbnailViews[i].setImageURL(null);
                thumbnailViews[i].setVisibility(View.GONE);
            }
        }

        // No sharer, no badge
        avatarView.setVisibility(View.GONE);
        sharerNameView.setVisibility(View.GONE);
        setBadge(null);
        
        // Info view
        infoView.setVisibility(View.VISIBLE);
        infoView.setShowsActionIcon(true);
        infoView.setIsGroup(true);
        infoView.setTitle(group.getTitle());
        // Any count other than 1, including 0, uses the plural string; e.g. 5 fills the plural
        // format with 5, and 1 uses the singular.
        infoView.setSubtitle(String.format(
                (count != 1) ? resources.getString(R.string.cv_group_items) :
                        resources.getString(R.string.cv_group_item),
                count));
        infoView.setInfoText(null);
        // A group's location icon comes from its device kind rather than from item flags.
        infoView.setLocationIcon(ThumbnailOverlays.getCollectionOrFolderBitmap(group.getDeviceKind()));
        infoView.setInfoLocationIcon(null);
        
        // Offline indicator (noop for group)
        emptyStateView.setVisibility(View.GONE);
        // Groups have no transfer status, so the presenter is detached from any item.
        presenter.setMediaItem((MediaItem) null);
    }
    
    /**
     * Clear views.
     */
    private void clearViews()
    {
        // Clears URL and placeholder on all three views, so no old artwork shows if a later bind
        // makes them visible.
        for (ImageView view : thumbnailViews)
        {
            view.setImageURL(null);
            view.setPlaceholderImage(null);
            view.setVisibility(View.GONE);
        }

        // Note default thumbnail view.
        thumbnailViews[0].setVisibility(View.VISIBLE);
        
        infoView.setShowsActionIcon(true);
        infoView.setTitle(null);
        infoView.setSubtitle(null);
        infoView.setInfoText(null);
        infoView.setLocationIcon(null);
        infoView.setInfoLocationIcon(null);
        infoView.setVisibility(View.GONE);

        // No entity, so no transfer status.
        presenter.setMediaItem((MediaItem) null);

        avatarView.setImage(null);
        avatarView.setPlaceholderImage(null);
        avatarView.setVisibility(View.GONE);

        sharerNameView.setText(null);
        sharerNameView.setVisibility(View.GONE);

        emptyStateView.setVisibility(View.GONE);
        
        // The badge lives on thumbnail 0 and is cleared together with the rest.
        setBadge(null);
    }

    /**
     * Measures everything for style 0 and then computes the total size. The logic
     * must match the logic in {@link #layoutSharer(boolean, int, int, int, int)}.
     */
    private void measureSharerLayout(int widthMeasureSpec, int heightMeasureSpec)
    {
        /*
         * Default constraints for sub-views.
         */
        final int zeroSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Only a mode other than EXACTLY makes this method compute a size; in EXACTLY mode the
        // size from the spec is kept as is.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int overallWidth;
        int overallHeight;
        
        /*
         * Measure everything and set the total dimensions.
         */
        // Thumbnails
        if (!multiImage) {
            // The thumbnails get the parent's specs directly. In stacked mode all three are
            // measured, though layoutSharer sizes them itself, and only view 0's measured size
            // feeds the overall size.
            thumbnailViews[0].measure(
                    widthMeasureSpec,
                    heightMeasureSpec);
        }
        else {
            for (int i = 0; i < thumbnailViews.length; i++) {
                thumbnailViews[i].measure(
                        widthMeasureSpec,
                        heightMeasureSpec);
            }
        }

        // Overlay and offline indicator are measured like the thumbnail, since layoutSharer
        // stretches both over the whole content area.
        overlayView.measure(widthMeasureSpec, heightMeasureSpec);
        emptyStateView.measure(widthMeasureSpec, heightMeasureSpec);
        
        // Hero view
        if (heroFlag)
            heroView.measure(zeroSpec, zeroSpec);
        
        // Sharer name
        sharerNameView.measure(zeroSpec, zeroSpec);
        // The avatar gets an exact square at the sharer image size, so layoutSharer can use its
        // measured size for the name's vertical centering.
        avatarView.measure(sharerImageWidthSpec, sharerImageHeightSpec);
        
        // Info view
        int infoWidthSpec = (widthMode == MeasureSpec.EXACTLY) ?
                widthMeasureSpec : zeroSpec;
        infoView.measure(infoWidthSpec, zeroSpec);
        // Unconstrained here; layoutSharer later forces it into the info view's action bounds
        // regardless of this size.
        transferView.measure(zeroSpec, zeroSpec);

        // Width if not specified
        if (widthMode != MeasureSpec.EXACTLY)
        {
            // Content width is the wider of thumbnail 0 and the info view. E.g. padding 8 and 8,
            // thumbnail 300, info 250 gives 316, which is then raised to the suggested minimum if
            // smaller.
            overallWidth = getPaddingLeft() + 0 +
                    Math.max(thumbnailViews[0].getMeasuredWidth(),
                            infoView.getMeasuredWidth()) +
                    getPaddingRight();
            overallWidth = Math.max(overallWidth, getSuggestedMinimumWidth());
            
            // AT_MOST caps the result at the given size; UNSPECIFIED takes it as computed.
            if (widthMode == MeasureSpec.AT_MOST)
                width = Math.min(overallWidth, width);
            else
                width = overallWidth;
        }
        
        // Height if not specified
        if (heightMode != MeasureSpec.EXACTLY)
        {
            // Same rule for height: padding plus the taller of thumbnail 0 and the info view, at
            // least the suggested minimum, capped under AT_MOST.
            overallHeight = getPaddingTop() + 0 +
                    Math.max(thumbnailViews[0].getMeasuredHeight(),
                            infoView.getMeasuredHeight()) +
                    getPaddingBottom();
            overallHeight = Math.max(overallHeight, getSuggestedMinimumHeight());

            if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(overallHeight, height);
            else
                height = overallHeight;
        }
        
        // Under EXACTLY the spec sizes pass through unchanged.
        setMeasuredDimension(width, height);
    }
    
    /**
     * Style 0 layout: the thumbnail fills the view, the info view sits at the bottom,
     * the hero field above it and the sharer name and avatar at the top right. The
     * logic must match the logic given in {@link #measureSharerLayout(int, int)}.
     */
    protected void layoutSharer(boolean changed, int l, int t, int r, int b)
    {
        // Content width and height exclude padding and are clamped at 0 when the padding exceeds
        // the measured size.
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int width = Math.max(getMeasuredWidth() -
            getPaddingLeft() - getPaddingRight(), 0);
        final int height = Math.max(getMeasuredHeight() -
            getPaddingTop() - getPaddingBottom(), 0);
        // The info view keeps its measured height and is pinned to the bottom of the content area;
        // the hero is stacked above it from this value.
        final int infoHeight = infoView.getMeasuredHeight();
        
        /*
         * Thumbnail placement. There is a single thumbnail view and a special
         * stack of three tiled thumbnails. Always layout all views, whether they
         * are present in the stacked view or not.
         */
        if (!multiImage)
            thumbnailViews[0].layout(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height);
        else {
            // Each stacked tile is 55% of the content width by 40% of its height, offset by fixed
            // percentages and truncated to ints. E.g. 200x300: tiles 110x120 at (50,18), (16,54)
            // and (60,105) from the padding corner, so view 2 ends at (170,225), inside the area.
            final float percentW = width * 0.01f;  // 1%
            final float percentH = height * 0.01f; // 1%
            
            final int tileWidth = (int) (width * 0.55f);
            final int tileHeight = (int) (height * 0.4f);
            
            final int deltaWA = (int) (25 * percentW);
            final int deltaHA = (int) (6 * percentH);

            final int deltaWB = (int) (8 * percentW);
            final int deltaHB = (int) (18 * percentH);

            final int deltaWC = (int) (30 * percentW);
            final int deltaHC = (int) (35 * percentH);
            
            final int x0 = paddingLeft + deltaWA;
            final int y0 = paddingTop + deltaHA;

            final int x1 = paddingLeft + deltaWB;
            final int y1 = paddingTop + deltaHB;

            final int x2 = paddingLeft + deltaWC;
            final int y2 = paddingTop + deltaHC;
                        
            thumbnailViews[0].layout(x0, y0, (x0 + tileWidth), (y0 + tileHeight));
            thumbnailViews[1].layout(x1, y1, (x1 + tileWidth), (y1 + tileHeight));
            thumbnailViews[2].layout(x2, y2, (x2 + tileWidth), (y2 + tileHeight));
        }

        // The overlay spans the whole content area in both modes; it was added after the
        // thumbnails, so it draws over them.
        overlayView.layout(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height);

        /*
         * Hero field layout.
         */
        if (heroFlag)
        {
            // The hero sits at the left, heroLeftPadding in, with its bottom heroBottomPadding
            // above the info view. E.g. height 300, info 60, hero 40, padding 8 gives heroY =
            // paddingTop + 192.
            final int heroWidth = heroView.getMeasuredWidth();
            final int heroHeight = heroView.getMeasuredHeight();
            final int heroX = heroLeftPadding + paddingLeft;
            final int heroY = paddingTop + height - infoHeight - heroHeight - heroBottomPadding;
            
            heroView.layout(heroX, heroY, heroX + heroWidth, heroY + heroHeight);
        }

        /*
         * Info view layout.
         */
        infoView.layout(paddingLeft, paddingTop + height - infoHeight,
                paddingLeft + width, paddingTop + height);
        
        /*
         * Transfer progress view layout
         */
        if (progressVisible)
        {
            // computeActionBounds gives a rectangle relative to the info view, so its left and top
            // are added; this relies on infoView.layout having just run.
            Rect actionBounds = new Rect();
            final int infoLeft = infoView.getLeft();
            final int infoTop = infoView.getTop();
            
            infoView.computeActionBounds(actionBounds);
            transferView.layout(infoLeft + actionBounds.left, infoTop + actionBounds.top,
                    infoLeft + actionBounds.right, infoTop + actionBounds.bottom);
        }

        /*
         * Participant layout.
         */
        if (avatarView.getVisibility() == View.VISIBLE)
        {
            // Avatar at the top right; the name sits to its left, vertically centered on it. E.g.
            // avatar 40 and name 20 give a 10 px offset.
            final int nameWidth = sharerNameView.getMeasuredWidth();
            final int nameHeight = sharerNameView.getMeasuredHeight();
            final int avatarWidth = avatarView.getMeasuredWidth();
            final int avatarHeight = avatarView.getMeasuredHeight();
            final int nameYOffset = (avatarHeight - nameHeight) / 2;
            
            // Avatar - top right of item
            final int avatarX = paddingLeft + width - avatarWidth;
            final int avatarY = paddingTop;
            
            avatarView.layout(avatarX, avatarY, avatarX + avatarWidth, avatarY + avatarHeight);

            // Left of avatar, extending to the right edge
            final int nameX = paddingLeft + width - avatarWidth - nameWidth;
            final int nameY = avatarY + nameYOffset;
            
            // The name's box runs to the right edge of the content, so it spans its own width plus
            // the avatar's, and lies under the avatar, which was added later and draws on top.
            sharerNameView.layout(nameX, nameY, paddingLeft + width, nameY + nameHeight);
        }

        /*
         * Offline indicator.
         */
        if (emptyStateView.getVisibility() == View.VISIBLE)
            emptyStateView.layout(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height);
    }

    /**
     * Style 1 layout: a square thumbnail at the left, the info view to the right of it.
     * See comments in {@link #measureHeroLayout(int, int)}.
     */
    protected void layoutHero(boolean changed, int l, int t, int r, int b)
    {
        // Same content-size clamping as layoutSharer.
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int width = Math.max(getMeasuredWidth() -
            getPaddingLeft() - getPaddingRight(), 0);
        final int height = Math.max(getMeasuredHeight() -
            getPaddingTop() - getPaddingBottom(), 0);

        // The thumbnail is a square whose side is the content height less imagePadding on both
        // sides. E.g. height 100 and padding 8 give an 84x84 thumbnail at (8,8), and infoX =
        // paddingLeft + 100.
        final int thumbnailKnockout = imagePadding * 2;
        final int thumbnailWidth = Math.max(height - thumbnailKnockout, 0);
        final int thumbnailHeight = Math.max(height - thumbnailKnockout, 0);
        final int infoX = paddingLeft + thumbnailWidth + thumbnailKnockout;
                
        /*
         * Thumbnail placement.
         */
        thumbnailViews[0].layout(paddingLeft + imagePadding,
                paddingTop + imagePadding,
                paddingLeft + imagePadding + thumbnailWidth,
                paddingTop + imagePadding + thumbnailHeight);

        /*
         * Overlay and offline indicator placement.
         */
        overlayView.layout(paddingLeft + imagePadding,
                paddingTop + imagePadding,
                paddingLeft + imagePadding + thumbnailWidth,
                paddingTop + imagePadding + thumbnailHeight);

        // Overlay and offline indicator share the thumbnail rectangle, so in style 1 they cover
        // only the image, not the row.
        emptyStateView.layout(paddingLeft + imagePadding,
                paddingTop + imagePadding,
                paddingLeft + imagePadding + thumbnailWidth,
                paddingTop + imagePadding + thumbnailHeight);

        /*
         * Transfer progress view layout
         */
        if (progressVisible)
        {
            // The bar runs from progressPaddingLeft past the thumbnail to progressPaddingRight
            // before the right edge, bottom-aligned with the thumbnail and progressHeight tall; it
            // reads thumbnailViews[0].getRight(), so it must come after that layout call.
            final int startOffsetX = thumbnailViews[0].getRight() + progressPaddingLeft;
            final int startOffsetY = paddingTop + imagePadding + thumbnailHeight - progressHeight;
            final int endOffsetX = paddingLeft + width - progressPaddingRight;
            final int endOffsetY = paddingTop + imagePadding + thumbnailHeight;

            transferView.layout(startOffsetX, startOffsetY, endOffsetX, endOffsetY);
        }
        
        // Need offset justification for info view after stuff known
        int infoTitleYOffset = 0;
        
        /*
         * Participant layout.
         */
        if (avatarView.getVisibility() == View.VISIBLE)
        {
            // Avatar at the start of the info area, top-aligned with the thumbnail; the name sits
            // to its right, centered on it by the same half-difference offset as in style 0.
            final int nameWidth = sharerNameView.getMeasuredWidth();
            final int nameHeight = sharerNameView.getMeasuredHeight();
            final int avatarWidth = avatarView.getMeasuredWidth();
            final int avatarHeight = avatarView.getMeasuredHeight();
            final int nameYOffset = (avatarHeight - nameHeight) / 2;
            
            // Avatar - at the left of the info area
            final int avatarX = infoX;
            final int avatarY = paddingTop + imagePadding;
            
            avatarView.layout(avatarX, avatarY, avatarX + avatarWidth, avatarY + avatarHeight);

            // Right of avatar
            final int nameX = avatarX + avatarWidth;
            final int nameY = avatarY + nameYOffset;
            
            sharerNameView.layout(nameX, nameY, nameX + nameWidth, nameY + nameHeight);

            // The info title is pushed below the sharer row by avatar height plus badgeGap; it
            // stays 0 when no avatar is shown.
            infoTitleYOffset = badgeGap + avatarHeight;
        }

        // The offset is set before the info view is laid out over the full content height, from
        // infoX to the right edge.
        infoView.setTitleOffsetY(infoTitleYOffset);
        
        /*
         * Info view layout.
         */
        infoView.layout(infoX,
                paddingTop, paddingLeft + width, paddingTop + height);
    }

    /**
     * Measurement for style 1. The layout algorithm is in
     * {@link #layoutHero(boolean, int, int, int, int)}; the two must be kept in
     * conformance as described in the comments.
     */
    private void measureHeroLayout(int widthMeasureSpec, int heightMeasureSpec)
    {
        /*
         * Measure children with appropriate width and height.
         */
        final int zeroSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Width and height sizes are read from the specs, but they are used only when the matching
        // mode calls for them.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        int overallWidth;
        int overallHeight;
        
        /*
         * First measure the info view.
         */
        final int infoWidthSpec = (widthMode == MeasureSpec.EXACTLY) ?
                widthMeasureSpec : zeroSpec;
        // The info view is measured first because, when the height is not exact, its measured
        // height sets the thumbnail side below.
        infoView.measure(infoWidthSpec, zeroSpec);

        /*
         * Then measure all other children, set total width and height.
         */
        final int placedItemHeight =
                (heightMode == MeasureSpec.EXACTLY) ?
                height - imagePadding * 2 :
                    infoView.getMeasuredHeight() - imagePadding * 2;
        // The side of the thumbnail square is the exact height, or else the info view's height,
        // less twice imagePadding, clamped at 0. E.g. info 80 and padding 6 give an exact 68x68
        // spec.
        final int placedItemSpec = MeasureSpec.makeMeasureSpec(
                Math.max(placedItemHeight, 0),
                MeasureSpec.EXACTLY);
                        
        // Thumbnails
        thumbnailViews[0].measure(placedItemSpec, placedItemSpec);
        
        // Overlay and offline indicator get the thumbnail's square, matching the rectangle
        // layoutHero gives them.
        overlayView.measure(placedItemSpec, placedItemSpec);
        emptyStateView.measure(placedItemSpec, placedItemSpec);

        // Progress indicator
        transferView.measure(zeroSpec, zeroSpec);
        
        // Sharer name
        sharerNameView.measure(zeroSpec, zeroSpec);
        // The style 1 avatar uses the smaller exact spec, 65% of the sharer image size.
        avatarView.measure(smallImageWidthSpec, smallImageHeightSpec);
        
        // Width if not specified
        if (widthMode != MeasureSpec.EXACTLY)
        {
            // Without an exact width, the info view's measured height counts as the thumbnail
            // column width, added to its own width and the padding. E.g. info 200 wide and 80 high
            // with padding 4+4 gives 288.
            overallWidth = getPaddingLeft() + 0 +
                    infoView.getMeasuredHeight() +
                    infoView.getMeasuredWidth() +
                    getPaddingRight();
            overallWidth = Math.max(overallWidth, getSuggestedMinimumWidth());
            
            // AT_MOST caps the computed width; UNSPECIFIED keeps it.
            if (widthMode == MeasureSpec.AT_MOST)
                overallWidth = Math.min(overallWidth, width);
        }
        else {
            // An exact width is used as is.
            overallWidth = width;
        }
                
        // Height if not specified
        if (heightMode != MeasureSpec.EXACTLY)
        {
            // Height is padding plus the taller of the thumbnail, measured exactly at info height
            // minus twice imagePadding, and the info view, at least the suggested minimum.
            overallHeight = getPaddingTop() + 0 +
                    Math.max(thumbnailViews[0].getMeasuredHeight(),
                            infoView.getMeasuredHeight()) +
                    getPaddingBottom();
            overallHeight = Math.max(overallHeight, getSuggestedMinimumHeight());

            // AT_MOST caps the computed height; UNSPECIFIED keeps it.
            if (heightMode == MeasureSpec.AT_MOST)
                overallHeight = Math.min(overallHeight, height);
        }
        else {
            // An exact height is used as is.
            overallHeight = height;
        }
        
        // Unlike measureSharerLayout, the chosen values are held in the overall variables and set
        // here.
        setMeasuredDimension(overallWidth, overallHeight);
    }
    
    /**
     * Bind the sharer avatar, sharer name and new badge of an item.
     * @param item an item
     */
    private void bindSharingInfo(MediaItem item)
    {
        // Flags are read now for the new-badge test at the end.
        final int badgeFlags = item.getFlags();
        boolean displayedAvatar = false;
        
        // Avatar - check for this first
        if (ParticipantUtils.matchesShareFlags(item, shareState))
        {
            // Only the first shared-to participant is shown; a null or empty list falls through to
            // the artist fallback.
            final List<MediaShareParticipant> participants = item.getSharedToParticipants();
        
            if ((participants != null) && (participants.size() > 0))
            {
                // The participant's image URL loads into the avatar, with a participant-specific
                // placeholder shown until it arrives.
                MediaShareParticipant rep = participants.get(0);
   
                // First participant
                sharerNameView.setText(rep.getDisplayName());
                avatarView.setImageURL(rep.getImageUrl());
                avatarView.setPlaceholderImage(ParticipantUtils.getAvatarForParticipant(rep));
                
                displayedAvatar = true;
            }            
        }

        // Artist avatar as fallback
        if (!displayedAvatar)
        {
            // The artist fallback applies only when no participant was shown, and needs a non-null
            // artist artwork URL.
            final URL artistThumbUrl = item.getArtistArtworkUrl();
            
            if (artistThumbUrl != null)
            {
                // The artist name takes the sharer name slot and a default avatar is the
                // placeholder.
                sharerNameView.setText(item.getArtist());
                avatarView.setImageURL(artistThumbUrl);
                avatarView.setPlaceholderImage(ParticipantUtils.getDefaultAvatar());

                displayedAvatar = true;
            }
        }

        // No avatar, no name
        if (displayedAvatar)
        {
            // Name and avatar are shown or hidden together, so layout can key on the avatar's
            // visibility alone.
            sharerNameView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.VISIBLE);                
        }
        else {
            sharerNameView.setVisibility(View.GONE);        
            avatarView.setVisibility(View.GONE);                
        }
        
        // New badge - shown only on editable items
        if ((badgeFlags & 4) != 0) {
            // When bit 4 of the flags is set, the new badge shows only on editable items; in every
            // other case the badge is cleared so it does not carry over from an earlier bind.
            setBadge(item.isEditable() ? newBadgeBitmap : null);
        }
        else {
            setBadge(null);
        }
    }
    
    /**
     * Check whether the entity is a media item without any device kind.
     * 
     * @return True if so; false otherwise.
     */
    private boolean isPlainItem()
    {
        // False for null, for groups and for items with any device kind bit set; onTouch also uses
        // it to ignore touches on such items.
        return (mediaEntity instanceof MediaItem) &&
               (mediaEntity.getDeviceKind() == 0);
    }
    
    /**
     * Check whether the item has a primary item.
     * 
     * @return True or false.
     */
    private boolean hasPrimaryItem()
    {
        // Also requires the bound entity not to be external, so mediaEntity must be set before
        // this is called.
        return (primaryItem != null
                && !mediaEntity.isExternal());
    }

    /**
     * Check whether the item has a secondary item.
     * 
     * @return True or false.
     */
    private boolean hasSecondaryItem()
    {
        // Null when selectItems found no subitem with a device kind different from the primary's.
        return (secondaryItem != null);
    }
    
    /**
     * Format the status of a secondary item for display to the user.
     * 
     * @param item An item.
     * @return A status string.
     */
    private String formatStatus(MediaItem item)
    {
        // The status word comes from bits of the device kind, and the insertion date is appended
        // through a format string.
        final Resources resources = getResources();
        final int loc = item.getDeviceKind();
        final Date date = item.getLibraryInsertionDate();
        String status = "";

        /*
         * Status - uploaded, or for local storage either recorded or downloaded.
         */
        if ((loc & 8) != 0)
        {
            // Bit 8 of the kind takes priority; failing that, any of bits 1 and 2 picks recorded
            // or downloaded by bit 8 of the local file location; with none of these the status
            // stays empty.
            status = resources.getString(R.string.cv_cloud_info_uploaded);
        }
        else if ((loc & 3) != 0)
        {
            final int fileLoc = item.getLocalFileLocation();
            
            if ((fileLoc & 8) != 0)
                status = resources.getString(R.string.cv_cloud_info_recorded);
            else
                status = resources.getString(R.string.cv_cloud_info_downloaded);
        }

        /*
         * Date - formatted together with the status. 
         */
        if (date != null)
        {
            // With a date, status and date are merged by the cv_cloud_info format; without one,
            // the bare status is returned, which may be empty.
            String dateString = DateFormatCache.getInstance().getFullDateFormat().format(date);
            status = String.format(resources.getString(R.string.cv_cloud_info), status, dateString);
        }
        
        return status;
    }
    
    /**
     * Return formatted duration.
     * 
     * @param item An item.
     * @return A formatted duration.
     */
    private String formatDuration(MediaItem item)
    {
        String durationString = "";
        double duration = item.getPlaybackDuration();

        // Durations of 0.5 s or less give an empty string; longer ones go from seconds to
        // milliseconds, rounded up, e.g. 61.2341 s gives 61235 ms.
        if (duration > (0.5))
        {
            long durationLong = (long) Math.ceil(duration * 1000.0);
            durationString += AppUtils.formatDuration(durationLong);
        }
        
        return durationString;
    }
    
    /**
     * Return formatted insertion date.
     * 
     * @param item An item.
     * @return A formatted date.
     */
    private String formatDate(MediaItem item)
    {
        final java.util.Date date = item.getLibraryInsertionDate();
        
        // The shared DateFormatCache formats the insertion date; unlike buildInfoText, no null
        // check is done here.
        return DateFormatCache.getInstance().format(date);
    }
    
    /**
     * Return full information text string.
     * 
     * @param item An item.
     * @return A status string.
     */
    private String buildInfoText(MediaItem item)
    {
        // Each separator is added only when some part precedes it and the part after it is
        // present.
        final StringBuilder builder = new StringBuilder();

        /*
         * Gather components.
         */
        double duration = item.getPlaybackDuration();
        // All four parts are gathered first; each is added below only if present.
        final java.util.Date date = item.getLibraryInsertionDate();
        final long size = item.getFileSize();
        // The source name is built from the device code and the URL's string form; String.valueOf
        // yields "null" for a null URL.
        final String location = LibraryUtils.getSourceName(item.getDeviceCode(), String.valueOf(item.getUrl()));

        /*
         * Build status string.
         */
        // Duration (any duration > .5 up-rounds to 1 sec)
        if (duration > 0.5) {
            // Rounded up to whole milliseconds, like formatDuration, e.g. 0.6 s gives 600 ms.
            long durationLong = (long) Math.ceil(1000.0 * duration);
            builder.append(AppUtils.formatDuration(durationLong));
        }

        // Date
        if (builder.length() > 0 && date != null)
            builder.append("  |  ");

        if (date != null)
            builder.append(DateFormatCache.getInstance().getFullDateFormat().format(date));
        
        // Size
        if (builder.length() > 0 && size > 0)
            builder.append("  |  ");

        if (size > 0)
            builder.append(LibraryUtils.formatBytes(size));

        // Location        
        if (builder.length() > 0 && location.length() > 0)
            builder.append("  |  ");

        if (location.length() > 0)
            builder.append(location);
        
        // E.g. duration and location present but no date or size: no separator is added after the
        // duration for the missing parts, and a single one joins duration and location.
        return builder.toString();
    }
    
    /**
     * Showing/hiding hero icon may affect the measured size of the component.
     */
    private void updateHeroIcon()
    {
        // The pressed icon is used while the hero is the pressed region; a null icon removes the
        // drawable.
        BitmapDrawable icon = (pressedRegion == REGION_HERO) ? heroIconPressed : heroIconNormal;
        
        // setCompoundDrawablesWithIntrinsicBounds sizes the drawable from its bitmap, which can
        // change the hero's width.
        heroView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        
        // A relayout is needed only while the hero is shown, because only then does its size take
        // part in layout.
        if (heroFlag)
            requestLayout();
    }
    
    /**
     * Update selected state of overlay view.
     */
    private void updateOverlay()
    {
        // The overlay shows when disabled, when selectable, or while the touch that began on the
        // thumbnail is in progress; disabled outranks selectable, which outranks pressed.
        if (!enabledFlag || selectableFlag || (touchRegion == REGION_THUMBNAIL)) {
            overlayView.setVisibility(View.VISIBLE);
        }
        else {
            overlayView.setVisibility(View.GONE);
        }
        
        if (!enabledFlag)
        {
            // Disabled: no image, just a light wash over the thumbnail.
            overlayView.setImage(null);
            overlayView.setBackgroundColor(0x60FFFFFF);
        }
        else if (selectableFlag)
        {
            // Selectable: checkmark on or off, with a darker tint and full image alpha when
            // selected and a lighter tint with alpha 160 otherwise.
            overlayView.setImage((selectedFlag) ? checkmarkOnBitmap : checkmarkOffBitmap);
            overlayView.setBackgroundColor((selectedFlag) ? 0x80000000 : 0x50000000);
            overlayView.setImageAlpha((selectedFlag) ? 255 : 160);
        }
        else
        {
            // Plain state: the tint appears only while the thumbnail is pressed; when the finger
            // slides off, pressedRegion becomes -1 and the tint goes although the overlay stays
            // visible.
            overlayView.setImage(null);
            overlayView.setBackgroundColor((pressedRegion == REGION_THUMBNAIL) ? 0x40000000 : 0);
        }
    }
    
    /**
     * Obtain primary and secondary items for a media item.
     */
    private void selectItems(MediaItem parent)
    {
        // The mask comes from the assigned device when there is one, else from defaultDeviceMask.
        final int deviceTypeMask = getCurrentDeviceTypeMask();
        List<MediaItem> subitems;
        
        /*
         * Obtain resolved subitems by extracting from full set of items.
         */
        if (parent.isDownloadable()) {
            // Downloadable parents are cast to VirtualMediaItem to resolve their subitems.
            VirtualMediaItem vmi = (VirtualMediaItem) parent;
            subitems = vmi.resolveOrientationFromFile();
        }
        else {
            // Any other parent is the only candidate for both roles.
            subitems = new ArrayList<MediaItem>(1);
            subitems.add(parent);
        }

        /*
         * Choose primary and secondary items.
         */
        MediaItem next;
        
        // Item on the current device type
        for (int i = 0, size = subitems.size(); i < size; i++)
        {
            // The primary is the first subitem whose device kind shares a bit with the mask and,
            // when a device is set, whose device id equals it; with no match it stays null, as
            // setMediaEntity left it.
            next = subitems.get(i);
            if ((next.getDeviceKind() & deviceTypeMask) != 0) {
                if (device == null || device.getId().equals(next.getDeviceId())) {
                    primaryItem = next;
                    break;
                }
            }
        }
                
        // Item at another location
        final int excludeDeviceKind =
                (primaryItem != null) ?
                        primaryItem.getDeviceKind() :
                            0;
        
        for (int i = 0, size = subitems.size(); i < size; i++)
        {
            // The secondary is the first subitem with any bit of 0xb in its kind and a kind unlike
            // the primary's. E.g. kinds 1 and 8 with primary kind 1 give the kind 8 item; with no
            // primary, any kind with one of those bits qualifies.
            next = subitems.get(i);
            int nextKind = next.getDeviceKind();
            
            if (((nextKind & 0xb) != 0) && (nextKind != excludeDeviceKind)) {
                secondaryItem = next;
                break;
            }
        }
    }
    
    /**
     * Return current device type.
     */
    private int getCurrentDeviceTypeMask()
    {
        // Note that this differs from getDeviceTypeMask, which always returns the default.
        int deviceTypeMask =
                (device != null) ?
                device.getType() :
                    defaultDeviceMask;

        return deviceTypeMask;
    }
    
    /**
     * Return touch height of info view.
     */
    private int getInfoViewTouchHeight()
    {
        // Size of info view action touch region
        final float pctInfoSize = getHeight() * 0.35f;
        // The touch band is the smaller of 35% of the cell height and 1.4 times the info height.
        // E.g. cell 300 and info 60 give min(105, 84) = 84.
        final float pctActionSize = infoView.getHeight() * 1.4f;
        
        return (int) Math.min(pctInfoSize, pctActionSize);
    }
    
    /**
     * Start long press timer.
     */
    private void startLongPress()
    {
        if (handler == null)
            handler = new Handler();
        
        // Each call posts another runnable, and cancelLongPressTimer removes them all. The handler is
        // created on the calling thread, so this must run on a thread with a looper, as touch
        // handling does.
        handler.postDelayed(new NotifyRunnable(this), 500);
    }
    
    /**
     * Cancel long press timer.
     */
    private void cancelLongPressTimer()
    {
        if (handler != null)
        {
            // handler is set to null before the removal, so the next startLongPress creates a new
            // one; removeCallbacksAndMessages(null) drops every pending runnable, not just the
            // last.
            Handler removeHandler = handler;
            
            handler = null;
            
            removeHandler.removeCallbacksAndMessages(null);
        }
    }
    
    /**
     * Set background according to region.
     */
    private void refreshState()
    {
        // In selectable mode the backgrounds are left alone and only the overlay and hero icon are
        // refreshed.
        if (!selectableFlag)
        {
            if (style == 0) {
                Drawable drawable;
                // Style 0 groups use light backgrounds and items dark overlays, each with a
                // variant while the info region is pressed; a new drawable is made on each call.
                boolean isGroup = infoView.isGroup();
                
                if (pressedRegion == REGION_INFO) {
                    drawable = (isGroup) ? ThumbnailOverlays.createLightGrayBackground() :
                        ThumbnailOverlays.createBlueOverlay();
                }
                else {
                    drawable = (isGroup) ? ThumbnailOverlays.createWhiteBackground() :
                        ThumbnailOverlays.createBlackOverlay();
                }

                infoView.setBackgroundDrawable(drawable);
            }
            else {
                // Style 1 switches the border of the whole cell and highlights the info view's
                // action icon while the info region is pressed.
                Drawable drawable = (pressedRegion == REGION_INFO) ?
                        ThumbnailOverlays.createSelectedBorder() :
                            ThumbnailOverlays.createNormalBorder();
    
                setBackgroundDrawable(drawable);
                infoView.setActionIconHighlighted(pressedRegion == REGION_INFO);
            }
        }
        
        // Both run in every case, so checkmark, tint and hero icon follow the current press state.
        updateOverlay();
        updateHeroIcon();
    }
    
    /*
     * TransferView implementation.
     */

    @Override
    public void setTransferVisible(boolean visible, boolean noop)
    {
        setProgressVisible(!visible);
    }

    @Override
    public List<TransferTask> filterTransfers(List<TransferTask> items)
    { 
        // Every transfer passed in is kept; the same list is returned.
        return items;
    }
    
    public void refreshThumbnails()
    {
        for (ImageView view : thumbnailViews)
        {
            if (view != null)
                view.cancelImageLoad();
        }
    }
    
    @Override
    public void setTransferProgress(float percent, boolean visible)
    {
        // This and the setters below forward directly to the progress view built in initViews.
        transferView.setTransferProgress(percent, visible);
    }
    
    @Override
    public void setTransferStatusText(String text)
    {
        transferView.setTransferStatusText(text);
    }

    @Override
    public void setTransferInfoText(String text)
    {
        transferView.setTransferInfoText(text);
    }
    
    @Override
    public void setTransferPercentText(String text)
    {
        transferView.setTransferPercentText(text);
    }
    
    @Override
    public void setTransferProgressBarColor(int color)
    {
        transferView.setTransferProgressBarColor(color);
    }
    
    /*
     * Public methods of UI classes.
     */
    
    /**
     * Assign an optional icon to the hero item. If <code>null</code> then the icon is hidden.
     * 
     * @param icon An icon bitmap.
     * @param pressed True for pressed icon; false for normal.
     */
    public void setHeroIcon(Bitmap icon, boolean pressed)
    {
        // A null icon clears the drawable for that state; updateHeroIcon then reapplies whichever
        // state is current.
        BitmapDrawable drawable =
            (icon != null) ? new BitmapDrawable(icon) : null;
            
        if (pressed)
            heroIconPressed = drawable;
        else
            heroIconNormal = drawable;
        
        updateHeroIcon();
    }
    
    /**
     * Return the badge content, if any (otherwise return null).
     * @return A bitmap or null.
     */
    public Bitmap getBadge()
    {
        // The badge is stored on thumbnail 0, so setBadge and this method always address that
        // view.
        return thumbnailViews[0].getBadge();
    }

    /**
     * @return the device.
     */
    public MediaDevice getDevice()
    {
        return device;
    }

    /**
     * @return the device type mask
     */
    public int getDeviceTypeMask()
    {
        // Returns the default mask even when a device is set; selectItems uses the device's type
        // in that case.
        return defaultDeviceMask;
    }

    /**
     * @return the hero title
     */
    public String getHeroTitle()
    {
        // The hero text is kept even while the hero is hidden.
        return heroView.getText().toString();
    }

    /**
     * @return the media entity
     */
    public MediaLibraryItem getMediaEntity()
    {
        return mediaEntity;
    }

    /**
     * @return the click handler
     */
    public ItemActionListener getOnClickHandler()
    {
        return clickHandler;
    }
    
    /**
     * @return the share state
     */
    public int getShareStateToShow()
    {
        return shareState;
    }

    @Override
    public int getTransferDisplayOptions()
    {
        return transferView.getTransferDisplayOptions();
    }
    
    @Override
    public boolean isEnabled()
    {
        // Reports the flag kept by setEnabled, which does not pass the value to the superclass.
        return enabledFlag;
    }
    
    @Override
    public boolean isSelected()
    {
        // Reports the flag kept by setSelected, which, like setEnabled, does not pass the value to
        // the superclass.
        return selectedFlag;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        boolean result = false;
        int itemAction = -1;
        
        // Only the first key-down of a press acts; auto-repeats and key-up events are not
        // consumed.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0))
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Activation keys go to the hero region when the hero is shown, else to the
                // thumbnail region, as a tap would.
                itemAction = (heroFlag ? REGION_HERO : REGION_THUMBNAIL);
                break;

            case KeyEvent.KEYCODE_MENU:
                // Menu maps to the info region only for non-shareable entities; otherwise the key
                // is not consumed.
                if (!mediaEntity.isShareable())
                    itemAction = REGION_INFO;
                break;
            }
            
            // Unmapped keys, or a missing listener, leave result false so the event goes on to
            // other handlers.
            if ((itemAction != -1) && (clickHandler != null))
            {
                clickHandler.onItemSelected(this, itemAction);
                result = true;
            }
        }
        
        return result;
    }    
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The focus ring is drawn after the children so it sits on top, over the full view bounds,
        // and only while focused.
        super.dispatchDraw(canvas);
        
        if ((focusDrawable != null) && isFocused()) {
            focusDrawable.setBounds(0, 0, getWidth(), getHeight());
            focusDrawable.setState(ENABLED_FOCUSED_STATE_SET);
            focusDrawable.draw(canvas);
        }
    }
    
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Children added without params get wrap_content in both directions; the measure methods
        // build their own specs anyway.
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the badge displayed with the thumbnail. Use <code>null</code>
     * to display no badge.
     * @param icon An icon bitmap or null.
     */
    public void setBadge(Bitmap icon)
    {
        // Every binder and clearViews route badge changes through this method.
        thumbnailViews[0].setBadge(icon);
    }
    
    /**
     * Assign a device for the current item.
     * @param device A device.
     */
    public void setDevice(MediaDevice device)
    {
        // Read only by selectItems, so a new device takes effect at the next setMediaEntity.
        this.device = device;
    }
    
    /**
     * Assign a device type mask for the current item.
     * @param mask The device type mask.
     */
    public void setDeviceTypeMask(int mask)
    {
        // Takes effect at the next bind, in selectItems and the style 0 location icon.
        this.defaultDeviceMask = mask;
    }
    
    @Override
    public void setEnabled(boolean flag)
    {
        // No-op when unchanged; the view is focusable only while both enabled and touchable.
        if (flag != enabledFlag)
        {
            enabledFlag = flag;
            
            setFocusable((enabledFlag && touchableFlag));
            updateOverlay();
        }
    }
    
    /**
     * Show or hide the hero field. Has an effect only in style 0.
     * 
     * @param flag True or false.
     */
    public void setHero(boolean flag)
    {
        // Ignored in style 1, where layoutHero never places the hero view.
        if (style == 0 &&
            flag != heroFlag)
        {
            heroFlag = flag;
            heroView.setVisibility((flag ? View.VISIBLE : View.GONE));
            requestLayout();
        }
    }
    
    /**
     * Set the hero title. If the hero is not visible then the caption will be
     * saved but not displayed.
     * 
     * @param title The hero title.
     */
    public void setHeroTitle(String title)
    {
        // The text is stored even when hidden; a relayout is requested only when it is shown.
        heroView.setText(title);
        if (heroFlag)
            requestLayout();
    }

    /**
     * Set the contents of the item view to display the contents of the specified
     * entity. If null, hides contents.
     * 
     * @param entity A media entity or null.
     */
    public void setMediaEntity(MediaLibraryItem entity)
    {
        // The entity is stored and the primary and secondary items are cleared before binding,
        // since isPlainItem, hasPrimaryItem and selectItems depend on that state.
        mediaEntity = entity;
        primaryItem = null;
        secondaryItem = null;
        
        if (entity instanceof MediaItem) {
            bindMediaItem((MediaItem) entity);
        }
        else if (entity instanceof MediaItemGroup) {
            bindMediaGroup((MediaItemGroup) entity);
        }
        else {
            // Null and any entity that is neither an item nor a group both clear the cell.
            clearViews();
        }
    }
    
    /**
     * Assign a listener for item actions.
     * @param listener A listener.
     */
    public void setOnClickHandler(ItemActionListener listener)
    {
        // Null is allowed; onKey and onTouch check it before reporting.
        clickHandler = listener;
    }

    /**
     * Make the transfer progress view visible or invisible, depending on the supplied argument.
     *
     * @param visible true to make the view visible; false to hide it
     */
    public void setProgressVisible(boolean visible)
    {
        // While the progress view is visible, the info view's bottom row is hidden; hiding resets
        // the progress to 0 and restores that row.
        if (visible != progressVisible)
        {
            progressVisible = visible;
            
            if (progressVisible)
            {
                transferView.setVisibility(View.VISIBLE);
                infoView.setBottomRowHidden(true);
            }
            else {
                transferView.setVisibility(View.GONE);
                transferView.setProgress(0);
                infoView.setBottomRowHidden(false);
            }

            requestLayout();
        }
    }

    /**
     * Configure whether the control is considered selectable. By default,
     * the control is not selectable. If <code>flag</code> is true then
     * the control will be selectable.
     * 
     * @param flag True or false.
     */
    public void setSelectable(boolean flag)
    {
        // Refreshes the overlay only on a real change.
        if (flag != selectableFlag)
        {
            selectableFlag = flag;
            updateOverlay();
        }
    }
    
    /**
     * Select the item and update the view accordingly.
     */
    @Override
    public void setSelected(boolean flag)
    {
        if (flag != selectedFlag)
        {
            selectedFlag = flag;
            
            // While disabled the overlay is not refreshed; setEnabled's later updateOverlay picks
            // up the stored flag.
            if (enabledFlag)
                updateOverlay();
        }
    }

    /**
     * Assign the share state to show.
     * @param state A share state.
     */
    public void setShareStateToShow(int state)
    {
        // Read by bindSharingInfo, so it takes effect at the next bind.
        shareState = state;
    }
    
    /**
     *  Set whether view should display sharing info.
     *  @param flag Flag.
     */
    public void setShowsSharingInfo(boolean flag)
    {
        // Takes effect at the next setMediaEntity.
        showsSharingInfo = flag;
    }
    
    /**
     * Configure whether the control is considered touchable. By default,
     * the control is touchable. If <code>flag</code> is true then
     * the control will respond to being touched.
     * 
     * @param flag True or false.
     */
    public void setTouchable(boolean flag)
    {
        // Like setEnabled, a real change recomputes focusability from both flags.
        if (flag != touchableFlag)
        {
            touchableFlag = flag;
            setFocusable((touchableFlag && enabledFlag));
        }
    }

    /**
     * Set the display options of the transfer progress view.
     *
     * @param options A bit mask specifying options.
     */
    public void setTransferDisplayOptions(int options)
    {
        // Forwarded to the progress view; getTransferDisplayOptions reads it back from there.
        transferView.setTransferDisplayOptions(options);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The presenter holds this view only while attached; detaching clears it before the
        // superclass call.
        presenter.setView(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        presenter.setView((TransferView) null);
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Style chooses the layout method, matching the measure method that onMeasure picked.
        if (style == 0)
            layoutSharer(changed, l, t, r, b);
        else
            layoutHero(changed, l, t, r, b);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Style chooses the measure method; each must agree with its layout partner.
        if (style == 0)
            measureSharerLayout(widthMeasureSpec, heightMeasureSpec);
        else
            measureHeroLayout(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        int action = event.getAction();
        boolean result = false;
        
        // Disabled, untouchable or plain items return false, so the event is not consumed.
        if (enabledFlag && touchableFlag && !isPlainItem())
        {
            result = true;
            
            switch (action)
            {
            case MotionEvent.ACTION_DOWN:
                // The down point is in the touched view's coordinates; touchRect starts as that
                // view's bounds in its parent's coordinates and is narrowed below.
                touchDownPoint = new PointF(event.getX(), event.getY());
                touchRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                
                // Calculate region
                if (view == heroView)
                {
                    // The hero view is its own region; its whole bounds form the active rectangle.
                    touchRegion = REGION_HERO;
                }
                else if (view == this)
                {
                    // In style 0, a touch on the cell above the bottom touch band is the thumbnail
                    // region. E.g. height 300 and band 84: y < 216 is thumbnail, and touchRect
                    // loses its bottom 84 px.
                    if (style == 0)
                    {
                        final int touchHeight = getInfoViewTouchHeight();
                        
                        if (event.getY() < (getHeight() - touchHeight))
                        {
                            touchRegion = REGION_THUMBNAIL;
                            touchRect.bottom -= touchHeight; 
                        }
                        else
                        {
                            // The bottom band covers both the hero area and the info view; the
                            // rectangle uses the cell's bounds in its parent's coordinates.
                            touchRegion = REGION_INFO;
                            // Both hero view and info view
                            touchRect.set(getLeft(), getBottom() - touchHeight, getRight(), getBottom());
                        }
                    }
                    else
                    { // Everywhere else
                        // In style 1 a touch on the cell outside its children counts as the
                        // thumbnail region.
                        touchRegion = REGION_THUMBNAIL;                        
                    }
                }
                else if (view == infoView)
                {
                    // An action zone exists only while the progress view is visible: 3 by 2 times
                    // its height, e.g. 60x40 for a 20 px bar. With width 0, x > width never holds,
                    // so the whole info view is the info region.
                    int actionWidth = 0;
                    int actionHeight = 0;
                    
                    if (transferView.getVisibility() == View.VISIBLE)
                    {
                        actionWidth = transferView.getHeight() * 3;
                        actionHeight = transferView.getHeight() * 2;
                    }
                    
                    if (style == 0)
                    {
                        final int touchHeight = getInfoViewTouchHeight(); 

                        // Style 0 tests only x: the rightmost actionWidth pixels of the info view
                        // are the action region.
                        if (event.getX() > (infoView.getWidth() - actionWidth))
                        {
                            touchRegion = REGION_ACTION;
                            touchRect.set(infoView.getRight() - actionWidth,
                                infoView.getBottom() - touchHeight,
                                infoView.getRight(),
                                infoView.getBottom());
                        }
                        else
                        {
                            touchRegion = REGION_INFO;
                            touchRect.set(infoView.getLeft(),
                                    infoView.getBottom() - touchHeight,
                                    infoView.getRight(),
                                    infoView.getBottom());
                        }
                    }
                    else
                    {
                        // Style 1 needs both x and y inside the bottom-right corner for the action
                        // region.
                        if ((event.getX() > (view.getWidth() - actionWidth)) &&
                            (event.getY() > (view.getHeight() - actionHeight)))
                        {
                            touchRegion = REGION_ACTION;
                            touchRect.set(
                                    view.getRight() - actionWidth,
                                    view.getBottom() - actionHeight,
                                    view.getRight(),
                                    view.getBottom());                                    
                        }
                        else
                        {
                            touchRegion = REGION_INFO;
                            touchRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        }
                    }
                }
                
                // The press starts highlighted; moves may then clear and restore it.
                pressedRegion = touchRegion;
                
                refreshState();
                // NotifyRunnable fires after 500 ms unless an up, cancel or large move removes it
                // first.
                startLongPress();
                break;
                
            case MotionEvent.ACTION_UP:
                // try/finally resets the regions and visuals even if the listener throws.
                try
                {
                    cancelLongPressTimer();
                    // The region is reported only if the finger is still inside touchRect, which
                    // leaves pressedRegion not -1.
                    if ((pressedRegion != -1) && (clickHandler != null))
                        clickHandler.onItemSelected(this, touchRegion);
                }
                finally
                {
                    touchRegion = -1;
                    pressedRegion = -1;
                    refreshState();
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                // Drift over 28 px on either axis from the down point cancels the long press, but
                // press tracking goes on.
                float diffX = Math.abs(event.getX() - touchDownPoint.x);
                float diffY = Math.abs(event.getY() - touchDownPoint.y);
                float maxDiff = 28.0f;

                if ((diffX > maxDiff) || (diffY > maxDiff))
                    cancelLongPressTimer();
                
                int lastTouchRegion = pressedRegion;
                // Event coordinates are relative to the view, so its left and top are added to
                // compare them with touchRect in parent coordinates; leaving the rectangle clears
                // the highlight and returning restores it.
                if (!touchRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
                    pressedRegion = -1;
                else
                    pressedRegion = touchRegion;
                
                // Refreshing only on change avoids rebuilding drawables on every move.
                if (pressedRegion != lastTouchRegion)
                    refreshState();
                break;
                
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Cancel and outside end the touch with no report and reset all press state.
                touchRegion = -1;
                pressedRegion = -1;
                
                cancelLongPressTimer();
                refreshState();
                break;
            }
        }
        
        return result;
    }

    /**
     * Configure the set of active controls in the item view based on
     * the passed item type.
     */
    private void initViews(Context context, int type)
    {
        // Title paddings of 3, 6 and 12 dp are converted to pixels and rounded up.
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final int TITLE_PADDING_E = (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, metrics));
        final int TITLE_PADDING_S = (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, metrics));
        final int TITLE_PADDING_RIGHT_S = (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, metrics));

        // style is stored first, as the child setup below and all later measure, layout and
        // binding code branch on it.
        style = type;
        enabledFlag = true;
        touchableFlag = true;
        
        pressedRegion = -1;
        touchRegion = -1;
        touchRect = new Rect();
        touchDownPoint = new PointF();
        
        // The first instance loads the static resources; later ones reuse them.
        if (checkmarkOnBitmap == null)
            MediaItemView.loadResources(resources, metrics);
        
        // Thumbnail and multi-image
        thumbnailViews = new ImageView[3];
        for (int i = 0; i < thumbnailViews.length; i++) {
            thumbnailViews[i] = new ImageView(context);
            thumbnailViews[i].setContentMode(2);
            thumbnailViews[i].setBadgeLocation(0);
            // Three thumbnail views are created, with only view 0 shown at first.
            thumbnailViews[i].setVisibility((i == 0) ? View.VISIBLE : View.GONE);
            addView(thumbnailViews[i]);
        }
        
        // Info view
        infoView = new TwoLineCellView(context, style);
        if (style == 0) {
            infoView.setBackgroundDrawable(ThumbnailOverlays.createBlackOverlay());
            setBackgroundColor(0);
        }
        else {
            infoView.setBackgroundDrawable(null);
            setBackgroundDrawable(ThumbnailOverlays.createNormalBorder());
        }
        
        // Its touches go to onTouch, where view == infoView picks the info or action region.
        infoView.setOnTouchListener(this);
        addView(infoView);

        transferView = new MediaTransferProgressView(context);
        transferView.setShowsCancelIcon(true);
        transferView.setVisibility(View.GONE);
        addView(transferView);
        
        // Sharer name
        sharerNameView = new TextView(context);
        // The sharer name's padding is on the side facing the avatar: right in style 0, where the
        // name is left of the avatar, and left in style 1, where it is right of it.
        if (style == 0) {
            sharerNameView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.mv_s_sharer_spec));
            sharerNameView.setTextColor(0xFFFFFFFF);
            sharerNameView.setPadding(0, 0, TITLE_PADDING_S, 0);
        }
        else {
            sharerNameView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.mv_e_sharer_spec));
            sharerNameView.setTextColor(0xff646464);
            sharerNameView.setPadding(TITLE_PADDING_S, 0, 0, 0);
        }
        
        sharerNameView.setVisibility(View.GONE);
        addView(sharerNameView);

        // Shared avatar
        avatarView = new ImageView(context);
        // The avatar stays hidden until bindSharingInfo finds a participant or artist to show.
        avatarView.setVisibility(View.GONE);
        addView(avatarView);

        // Hero view
        heroView = new TextView(context);
        heroView.setTextColor(0xFFFFFFFF);
        heroView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.mv_s_hero_spec));
        heroView.setGravity(android.view.Gravity.CENTER_VERTICAL);
        heroView.setPadding(TITLE_PADDING_S, TITLE_PADDING_S, TITLE_PADDING_RIGHT_S, TITLE_PADDING_S);
        heroView.setCompoundDrawablePadding(TITLE_PADDING_E);
        heroView.setVisibility(View.GONE);
        heroView.setBackgroundDrawable(ThumbnailOverlays.createShadowDrawable());
        // The hero view reports its touches to onTouch, which maps them to REGION_HERO.
        heroView.setOnTouchListener(this);
        addView(heroView);

        // Overlay for thumbnail
        overlayView = new ImageView(context);
        // The overlay starts with the unselected checkmark look and stays hidden until
        // updateOverlay runs.
        overlayView.setBackgroundColor(0x50000000);
        overlayView.setContentMode(3);
        overlayView.setImage(checkmarkOffBitmap);
        overlayView.setImageAlpha(160);
        overlayView.setVisibility(View.GONE);
        addView(overlayView);
        
        // Missing-item overlay
        emptyStateView = new OfflineItemView(context, style);
        emptyStateView.setBackgroundDrawable(ThumbnailOverlays.createDarkGrayOverlay());
        // Style 1 on phones gets the small icon and only a description, using the title string;
        // otherwise the large icon, title and description are set, with a short title in style 1
        // when (screenLayout & 3) is nonzero.
        if (style == 1 && DeviceType.getInstance().isPhone()) {
            emptyStateView.setIcon(noConnectionSmallBitmap);
            emptyStateView.setDescription(resources.getString(R.string.cv_co_noconnection_title));
        }
        else {
            final boolean smallScreen =
                    ((resources.getConfiguration().screenLayout & 3) != 0);
            
            emptyStateView.setIcon(noConnectionBitmap);
            emptyStateView.setTitle(resources.getString(
                    (style == 1) && smallScreen ?
                            R.string.cv_co_noconnection_title_short :
                                R.string.cv_co_noconnection_title));
            emptyStateView.setDescription(resources.getString(R.string.cv_co_noconnection_description));
        }
        
        emptyStateView.setVisibility(View.GONE);
        addView(emptyStateView);

        // Presenter
        presenter = new TransferStatusPresenter();
        
        /*
         * Set up other features.
         */
        setOnTouchListener(this);
        // The cell handles its own keys through onKey, as well as touches through onTouch.
        setOnKeyListener(this);
        
        focusDrawable = ThumbnailOverlays.getFocusRing();
        // Focusable from the start, since both flags begin true; setEnabled and setTouchable
        // recompute it later.
        setFocusable(true);
        // Children never take focus, so the cell itself gets focus, key events and the focus ring.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
    
    /**
     * Load static resources needed by the control. Any global or static resource
     * should be loaded here and assigned to static variables defined in this class.
     * 
     * @param resources The application resources.
     * @param metrics The display metrics.
     */
    public static void loadResources(Resources resources, DisplayMetrics metrics)
    {
        // Decoded once into the static fields shared by every instance; initViews calls this when
        // checkmarkOnBitmap is still null.
        checkmarkOnBitmap = BitmapFactory.decodeResource(
                resources, R.drawable.badge_checkmark_on);
        checkmarkOffBitmap = BitmapFactory.decodeResource(
                resources, R.drawable.badge_checkmark_off);
        newBadgeBitmap = BitmapFactory.decodeResource(
                resources, R.drawable.badge_new);
        noConnectionBitmap = BitmapFactory.decodeResource(
                resources, R.drawable.icn_noconnection);
        noConnectionSmallBitmap = BitmapFactory.decodeResource(
                resources, R.drawable.icn_noconnection_small);

        // Pixel size of the sharer image; both avatar specs derive from it.
        final float SHARE_E_IMAGE_SIZE = resources.getDimensionPixelSize(R.dimen.mv_s_sharer_image_size);

        sharerImageWidthSpec = MeasureSpec.makeMeasureSpec(
                (int) SHARE_E_IMAGE_SIZE, MeasureSpec.EXACTLY);
        sharerImageHeightSpec = MeasureSpec.makeMeasureSpec(
                (int) SHARE_E_IMAGE_SIZE, MeasureSpec.EXACTLY);
        heroLeftPadding = resources.getDimensionPixelSize(R.dimen.mv_s_hero_left_padding);
        heroBottomPadding = resources.getDimensionPixelSize(R.dimen.mv_s_hero_bottom_padding);

        // The small avatar side is 65% of the sharer size, truncated, e.g. 48 px gives 31 px.
        smallImageWidthSpec = MeasureSpec.makeMeasureSpec(
                (int) (SHARE_E_IMAGE_SIZE * 0.65), MeasureSpec.EXACTLY);
        smallImageHeightSpec = MeasureSpec.makeMeasureSpec(
                (int) (SHARE_E_IMAGE_SIZE * 0.65), MeasureSpec.EXACTLY);
        // 3 dp in pixels, truncated, unlike the rounded-up paddings in initViews; it spaces the
        // style 1 title below the avatar.
        badgeGap = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        // Progress bar height and side paddings, plus the style 1 thumbnail inset, all in pixels.
        progressHeight = resources.getDimensionPixelSize(R.dimen.mv_e_progress_height);
        progressPaddingLeft = resources.getDimensionPixelSize(R.dimen.mv_e_progress_padding_left);
        progressPaddingRight = resources.getDimensionPixelSize(R.dimen.mv_e_progress_padding_right);
        imagePadding = resources.getDimensionPixelSize(R.dimen.mv_e_image_padding);
    }
}
