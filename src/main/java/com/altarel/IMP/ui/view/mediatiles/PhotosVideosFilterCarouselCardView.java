/*
 * Hosts a horizontal RecyclerView carousel inside a card and delegates what the tiles show to a
 * PhotosVideosFilterCarouselController. onFinishInflate sets up the layout manager and spacing.
 * setController then attaches the controller's adapter, so it must come after inflation and before
 * applyToCarouselItems, which uses the controller without a null check. Tile updates and image
 * cancellation both walk only the tile views currently attached to the RecyclerView.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.IMP.ui.view.SpacingItemDecoration;
import com.altarel.IMP.ui.viewcontroller.PhotosVideosFilterCarouselController;
import com.altarel.RealPlayerCloud.R;

/**
 * Specialization of CardView that shows a horizontal carousel.
 */
public final class PhotosVideosFilterCarouselCardView extends CardView implements ImageCancelable {
    private PhotosVideosFilterCarouselController controller;
    private RecyclerView carousel;

    public PhotosVideosFilterCarouselCardView(Context context) {
        this(context, null);
    }

    public PhotosVideosFilterCarouselCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotosVideosFilterCarouselCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Give the controller a chance to update the carousel tiles
     */
    public void applyToCarouselItems(final PhotosVideosFilterCarouselController.FilterItem filterItem) {
        // This covers only the child views the RecyclerView currently holds, not every adapter
        // position, so tiles that are not attached are not passed to updateTile.
        for (int i = 0; i < carousel.getChildCount(); i++) {
            final View tile = carousel.getChildAt(i);
            this.controller.updateTile(filterItem, tile);
        }
    }

    @Override
    public void cancelImageLoading() {
        // Cancelling is skipped until a controller has been set.
        if (this.controller != null) {
            for (int i = 0; i < carousel.getChildCount(); i++) {
                this.controller.cancelImageLoading(carousel.getChildAt(i));
            }
        }
    }

    public View getPeopleFilterView() {
        // LinearLayoutManager returns null from findViewByPosition when position 0 is not
        // currently laid out, for example after the carousel has scrolled it away.
        return carousel.getLayoutManager().findViewByPosition(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Converts 8dp to pixels, truncating toward zero. At density 2.0 this gives 16 px, and at
        // 1.5 it gives 12 px.
        final int layoutSpacingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        final int layoutSpacingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());

        carousel = (RecyclerView) findViewById(R.id.carousel);
        carousel.setHasFixedSize(true);
        carousel.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The same horizontal value is passed as both the first and third spacing arguments, with
        // the top spacing in between.
        carousel.addItemDecoration(new SpacingItemDecoration(layoutSpacingLeftRight, layoutSpacingTop, layoutSpacingLeftRight));
    }

    public void setController(final PhotosVideosFilterCarouselController controller) {
        this.controller = controller;
        // This replaces any earlier adapter. It needs both a non-null controller and an inflated
        // carousel.
        this.carousel.setAdapter(this.controller.getAdapter());
    }

    public void setOnContentClickListener(View.OnClickListener listener) {
        // Content clicks are attached to panel 4 only.
        getPanelView(4).setOnClickListener(listener);
    }
}
