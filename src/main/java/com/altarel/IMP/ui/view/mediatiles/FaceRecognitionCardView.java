/*
 * Card with a hide button and an OK button whose click listeners come from the caller; both
 * buttons are looked up after inflation, disabled when the card becomes selectable and re-enabled
 * when it stops.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;

import com.altarel.RealPlayerCloud.R;

public class FaceRecognitionCardView extends CardView {

    // Member variables

    private ImageButton hideButton;

    private Button okButton;

    // Constructors

    public FaceRecognitionCardView(Context context) {
        this(context, null);
    }

    public FaceRecognitionCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceRecognitionCardView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    // Custom methods

    public void setOnActionClickListener(OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setOnHideClickListener(OnClickListener listener) {
        hideButton.setOnClickListener(listener);
    }

    // CardView methods

    @Override
    protected void onFinishInflate() {
        // super runs first so the panel slots are assigned; the listener setters work only after
        // this lookup.
        super.onFinishInflate();

        // Get views
        hideButton = (ImageButton) findViewById(R.id.hide_button);
        okButton = (Button) findViewById(R.id.ok);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // Uses the raw flag from setSelectable rather than isSelectable, so whether the card
        // itself is enabled does not affect these buttons here.
        hideButton.setEnabled(!selectable);
        okButton.setEnabled(!selectable);
    }


}
