/*
 * The constructor stacks the icon, title and description vertically and centred, and the setters
 * only fill those child views. A null icon hides its view so the text sits centred alone.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A centred icon, title and description that a tile or page shows instead of its content, for
 * example when its device cannot be reached.
 */
public class EmptyStateView extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descriptionView;

    public EmptyStateView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.CENTER);
        // The order of addView gives the top-to-bottom order: icon, then title, then description.
        addView(iconView);
        addView(titleView);
        addView(descriptionView);
    }

    public void setIcon(Bitmap icon) {
        iconView.setImageBitmap(icon);
        // GONE rather than INVISIBLE, so a missing icon takes no space in the vertical stack.
        iconView.setVisibility(icon != null ? VISIBLE : GONE);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setDescription(CharSequence description) {
        descriptionView.setText(description);
    }
}
