/*
 * Draws one drawable scaled to the content width, keeping its aspect ratio and anchoring it at the
 * top-left padding corner, so a tall image extends below the view. The drawable comes from the
 * styled attribute read in the three-argument constructor, and its bounds are recomputed on each
 * layout.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import com.altarel.RealPlayerCloud.R;

public class ScaledToWidthTopCropImageView2 extends View {

	private Drawable drawable;

	public ScaledToWidthTopCropImageView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaledToWidthTopCropImageView2(Context context) {
		// This constructor reads no attributes, so the drawable stays null and nothing is drawn.
		super(context);
	}

	public ScaledToWidthTopCropImageView2(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScaledToWidthTopCropImageView2, 0, 0);
		drawable = a.getDrawable(0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (drawable == null) {
			return;
		}
		drawable.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (drawable == null) {
			return;
		}

		updateBounds();
	}

	private void updateBounds() {
		int bWidth = drawable.getIntrinsicWidth();
		int bHeight = drawable.getIntrinsicHeight();

		int viewWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
		// Height keeps the intrinsic ratio; for example, a 200x100 image in a 400-wide view with
		// 10 padding per side gives 380x190.
		int viewHeight = viewWidth * bHeight / bWidth;

		// Bounds are offset by the left and top padding.
		drawable.setBounds(getPaddingLeft(), getPaddingTop(),
				getPaddingLeft() + viewWidth, getPaddingTop() + viewHeight);
	}
}
