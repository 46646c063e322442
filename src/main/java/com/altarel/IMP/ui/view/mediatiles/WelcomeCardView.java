/*
 * Card with a hide button and an OK button that report clicks to one shared listener; both are
 * looked up in onFinishInflate and disabled while the card is selectable.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;

import com.altarel.RealPlayerCloud.R;

public final class WelcomeCardView extends CardView {
    private ImageButton hideButton;
    private Button okButton;

    public WelcomeCardView(Context context) {
        this(context, null);
    }

    public WelcomeCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelcomeCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        hideButton = (ImageButton) findViewById(R.id.hide_button);
        okButton = (Button) findViewById(R.id.ok);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // Nothing is hidden in selection mode; both buttons simply stay visible but disabled.
        hideButton.setEnabled(!selectable);
        okButton.setEnabled(!selectable);
    }

    public void setOnHideClickListener(OnClickListener listener) {
        hideButton.setOnClickListener(listener);
        // OK gets the same listener as hide, so either button leads to the same handling.
        okButton.setOnClickListener(listener);
    }
}
