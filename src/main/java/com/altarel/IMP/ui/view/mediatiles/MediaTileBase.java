package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;

/**
 * The base of the media tiles of the photo and video pages: a MediaTileView that binds an entity
 * (or a section's "more" item), tints the part being touched, and reports state, visibility and
 * cancelable changes to its subclass. Subclasses lay out their content in onMeasureContent /
 * onLayoutContent (or measureContent / layoutContent) and map touches to parts in hitTestPart.
 */
public abstract class MediaTileBase extends MediaTileView {

    public interface TileClickHandler extends MediaTileView.ClickHandler {
    }

    public interface TileLongPressHandler extends MediaTileView.LongPressHandler {
    }

    /**
     * Colour laid over the touched part of the tile.
     */
    private static final int TOUCH_TINT_COLOR = 0x40000000;

    private int state;
    private boolean inSelectionMode;
    /** The context the tile's icons are made for. */
    protected final Context iconContext;
    private boolean cancelable;
    private boolean tileVisible;
    /**
     * The collapsed section this tile stands for, null for a plain entity tile.
     */
    protected Section section;

    public MediaTileBase(Context context) {
        super(context);
        iconContext = context;
    }

    // Binding

    /**
     * Starts binding: the entity, section and options set until endBinding are bound together.
     */
    public final void beginBinding() {
        section = null;
    }

    /**
     * Binds what was set since beginBinding.
     */
    public final void endBinding() {
        refresh();
    }

    /**
     * Makes the tile stand for the rest of a collapsed section; its entity is then the section's
     * last visible item.
     */
    public final void setSection(Section section) {
        this.section = section;
    }

    public final Section getSection() {
        return section;
    }

    public boolean isSelectable() {
        return isActivatable();
    }

    @Override
    protected final void bindContent(MediaEntity entity) {
        resetState();
        if (section != null && entity instanceof MediaItem) {
            bindSectionItem(section, (MediaItem) entity);
        } else if (entity != null && canBindEntity(entity)) {
            bindEntity(entity);
        }
    }

    protected abstract void bindEntity(MediaEntity entity);

    protected boolean canBindEntity(MediaEntity entity) {
        return true;
    }

    protected void bindSectionItem(Section section, MediaItem item) {
    }

    /**
     * Returns the tile to its unbound state.
     */
    protected void resetState() {
        state = 0;
        setTouchedPart(0);
        onReset();
    }

    // State

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        if (this.state != state) {
            this.state = state;
            onStateChanged(state);
        }
    }

    protected void onStateChanged(int state) {
    }

    public final boolean isCancelable() {
        return cancelable;
    }

    public final void setCancelable(boolean cancelable) {
        if (this.cancelable != cancelable) {
            this.cancelable = cancelable;
            onCancelableChanged(cancelable);
        }
    }

    protected void onCancelableChanged(boolean isCancelable) {
    }

    public final boolean isTileVisible() {
        return tileVisible;
    }

    public final void setTileVisible(boolean visible) {
        if (tileVisible != visible) {
            tileVisible = visible;
            onVisibilityChanged(visible, getVisibility() == VISIBLE);
        }
    }

    protected void onVisibilityChanged(boolean isVisible, boolean isViewVisible) {
    }

    // Measuring and layout

    @Override
    protected void onMeasureContent(int widthMeasureSpec, int heightMeasureSpec) {
        measureContent(widthMeasureSpec, heightMeasureSpec);
    }

    protected void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
    }

    @Override
    protected void onLayoutContent(int left, int top, int width, int height) {
        layoutContent(left, top, width, height);
    }

    protected void layoutContent(int left, int top, int width, int height) {
    }

    // Touches

    @Override
    protected int hitTest(float x, float y) {
        return hitTestPart(x, y);
    }

    /**
     * The part of the tile at a point; 0 is the tile itself.
     */
    protected int hitTestPart(float x, float y) {
        return 0;
    }

    @Override
    protected void onTouchedPartChanged(int part) {
        super.onTouchedPartChanged(part);
        invalidate();
    }

    // Drawing

    @Override
    protected void drawContent(Canvas canvas, int left, int top, int width, int height) {
        drawTint(canvas, getWidth(), getHeight(), width, height);
    }

    /**
     * Draws the touch highlight; the tiles that have one override this.
     */
    protected void drawTint(Canvas canvas, int width, int height, int deltaW, int deltaH) {
    }

    // Selection mode

    /**
     * In selection mode: set so by the page, or made selectable (pages make tiles selectable only
     * while selecting).
     */
    public final boolean isInSelectionMode() {
        return inSelectionMode || isActivatable();
    }

    /**
     * While the page is in selection mode, the tile shows its selection state.
     */
    public final void setInSelectionMode(boolean inSelectionMode) {
        if (this.inSelectionMode != inSelectionMode) {
            this.inSelectionMode = inSelectionMode;
            invalidate();
        }
    }

    /**
     * A tap (or the select key) on a part of the tile: it reaches the click handler.
     */
    protected boolean handleTap(int part) {
        return handleClick(part);
    }

    /**
     * Called before the content is laid out, for tiles that compute positions first.
     */
    protected void prepareLayout() {
    }

    /**
     * Whether the tile shows that its device cannot be reached: it belongs to a device that is
     * not connected.
     */
    protected boolean shouldShowNoConnection() {
        return device != null && device.getState() != 3;
    }
}
