package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.view.ImageCancelable;

/**
 * A card that shows one MediaEntity, in the older card form: each new entity first resets the
 * card, then binds it. The card's selectable state is its selection mode, and its panels are the
 * click targets.
 */
public abstract class EntityCardView extends CardView implements ImageCancelable {

    protected MediaEntity mediaEntity;

    public EntityCardView(Context context) {
        this(context, null);
    }

    public EntityCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EntityCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MediaEntity getMediaEntity() {
        return mediaEntity;
    }

    /**
     * Null leaves the card reset and empty.
     */
    public void setMediaEntity(MediaEntity entity) {
        reset();
        mediaEntity = entity;
        if (entity != null) {
            bind(entity);
        }
    }

    protected void reset() {
        clearThumbnail();
    }

    protected abstract void bind(MediaEntity entity);

    public abstract void clearThumbnail();

    @Override
    public void cancelImageLoading() {
        clearThumbnail();
    }

    protected final boolean isInSelectionMode() {
        return isSelectable();
    }

    /**
     * The panel of a CardView.LayoutParams slot.
     */
    protected final View getClickTarget(int slot) {
        return getPanelView(slot);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        setSelectionMode(selectable);
    }

    @Override
    protected void onSelectedChanged(boolean selected) {
        setSelectedState(selected);
    }

    protected void setSelectionMode(boolean selectionMode) {
    }

    protected void setSelectedState(boolean selected) {
    }
}
