/*
 * Fills a vertical LinearLayout with one horizontal row per string, each row an optional bullet
 * image followed by a text label rendered from HTML; setItems rebuilds everything on each call,
 * removing earlier rows first.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The BulletsView class manages the view representing image-bulleted 
 * text lines.
 */
public class BulletsView extends LinearLayout
{
    public BulletsView(Context context) {
        super(context);
    }
    
    public BulletsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BulletsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; at density 1.5, 7dp gives 10.5
     * + 0.5 = 11px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

	/**
	 * textColor is a colour value, while textSizeResId and itemSpacingResId are dimension
	 * resources. An icon id of 0 gives rows with no bullet and no label indent, and an empty items
	 * array leaves the view empty.
	 */
	public void setItems(int bulletIconResourceId, String[] items, int textSizeResId, int textColor, 
			int itemSpacingResId) {
		
		removeAllViews();
		setOrientation(LinearLayout.VERTICAL);
		
		// These two params objects are shared by every bullet and every label.
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		iconLayoutParams.gravity = Gravity.CENTER;
		
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		Context context = getContext();
		Bitmap bitmap = null;
		
		// The icon is decoded once and the same bitmap is shared by all rows.
		if (bulletIconResourceId != 0) {
			bitmap = BitmapFactory.decodeResource(getResources(), bulletIconResourceId);
		}
		
		int length = items.length;
		
		for (int index = 0; index < length; index++) {
			LinearLayout line = new LinearLayout(context);
			
			line.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Only rows before the last get the bottom spacing margin, so no space is added under
			// the final line.
			if (index < length - 1) {
				lineLayoutParams.setMargins(0, 0, 0, 
						getResources().getDimensionPixelSize(itemSpacingResId));
			}
			
			line.setLayoutParams(lineLayoutParams);
			
			if (bitmap != null) {
				android.widget.ImageView bulletView = new android.widget.ImageView(context);
	
				bulletView.setImageBitmap(bitmap);
				bulletView.setLayoutParams(iconLayoutParams);
				line.addView(bulletView);
			}		
			
			TextView label = new TextView(context);
			
			label.setLayoutParams(labelParams);
			// The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
			// second time.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					getResources().getDimension(textSizeResId));
			label.setTextColor(textColor);
			
			// Indents the text 10dp from the bullet; skipped when there is no bullet.
			if (bitmap != null) {
				label.setPadding(dpToPx(10), 0, 0, 0);
			}
			
			label.setText(Html.fromHtml(items[index]));
			
			line.addView(label);
			addView(line);			
		}
	}
}
