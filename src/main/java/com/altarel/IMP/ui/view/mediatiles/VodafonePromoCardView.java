package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

/**
 * Promo card view with a title, a text, hide buttons and an action button.
 */
public final class VodafonePromoCardView extends CardView {

    /**
     * The view fields are null until onFinishInflate runs. The setters therefore need a view
     * inflated from a layout that contains these ids.
     */
    private ImageButton hideButton;

    private Button hidePromoButton;

    private Button actionButton;

    private TextView infoLine1;

    private TextView infoLine2;

    /**
     * Initializes a newly created <code>VodafonePromoCardView</code> instance.
     *
     * @param context The view's context.
     */
    public VodafonePromoCardView(Context context) {
        this(context, null);
    }

    /**
     * Initializes a newly created <code>VodafonePromoCardView</code> instance.
     *
     * @param context The view's context.
     * @param attrs The view's attributes.
     */
    public VodafonePromoCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Initializes a newly created <code>VodafonePromoCardView</code> instance.
     *
     * @param context
     *            The view's context.
     * @param attrs
     *            The view's attributes.
     * @param defStyle
     *            The default style.
     */
    public VodafonePromoCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the on-click listener for the 'hide' buttons.
     *
     * @param listener The listener.
     */
    public void setOnHideClickListener(OnClickListener listener) {
        // Both hide buttons share one listener, which can tell them apart by the View it receives.
        hideButton.setOnClickListener(listener);
        hidePromoButton.setOnClickListener(listener);
    }

    /**
     * Sets the on-click listener for the action button. Setting the listener to
     * {@code null} clears the listener.
     *
     * @param listener The listener.
     */
    public void setOnActionClickListener(OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.altarel.IMP.ui.view.mediatiles.CardView#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Find views
        hideButton = (ImageButton)findViewById(R.id.hide_button);
        hidePromoButton = (Button)findViewById(R.id.hide_promo_button);
        actionButton = (Button)findViewById(R.id.action_button);
        infoLine1 = (TextView)findViewById(R.id.info_line_1);
        infoLine2 = (TextView)findViewById(R.id.info_line_2);
    }

    /*
     * @see com.altarel.IMP.ui.view.mediatiles.CardView#onSelectableChanged(boolean)
     */
    @Override
    protected void onSelectableChanged(boolean selectable) {
        // Disable hide buttons when in selection mode
        hideButton.setEnabled(!selectable);
        // The hide buttons are disabled while the card is selectable. The action button is not
        // affected.
        hidePromoButton.setEnabled(!selectable);
    }

    /**
     * Sets the visibility of the 'hide' button.
     *
     * @param visible The visibility.
     */
    public void setHideButtonVisible(boolean visible) {
        if (visible) {
            hideButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's space, so hiding it does not shift the rest of the
            // card.
            hideButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the promo card title text.
     *
     * @param titleResId The resource ID for the title text.
     */
    public void setPromoCardTitle(int titleResId) {
        // These take string resource ids rather than text.
        infoLine1.setText(titleResId);
    }

    /**
     * Sets the promo card text.
     *
     * @param textResId The resource ID for the promo card text.
     */
    public void setPromoCardText(int textResId) {
        infoLine2.setText(textResId);
    }

    /**
     * Sets the action button text.
     *
     * @param textResId The resource ID for the action button text.
     */
    public void setActionButtonText(int textResId) {
        actionButton.setText(textResId);
    }
}
