package com.altarel.IMP.ui.viewcontroller.purchase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.purchase.Offer;
import com.altarel.RealPlayerCloud.R;

/**
 * <code>PurchaseButton</code> implements a Buy Now or Upgrade Now button for
 * an {@link Offer}.
 */
public final class PurchaseButton extends LinearLayout implements View.OnClickListener
{
    private Offer offer;
    private Button button;
    /**
     * Receives this PurchaseButton as its view argument, not the inner button.
     */
    private View.OnClickListener onBuyClickListener;

    /**
     * Constructs a new <code>PurchaseButton</code> instance.
     *
     * @param  context  the context the view is running in
     */
    public PurchaseButton(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new <code>PurchaseButton</code> instance.
     *
     * @param  context  the context the view is running in
     * @param  attrs    the attributes of the XML tag that is inflating the view.
     */
    public PurchaseButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a new <code>PurchaseButton</code> instance.
     *
     * @param  context   the context the view is running in
     * @param  attrs     the attributes of the XML tag that is inflating the view
     * @param  defStyle  the default style to apply to this view
     */
    public PurchaseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the backing {@link Offer}.
     *
     * @return  the backing Offer
     */
    public Offer getOffer() {
        return offer;
    }

    /**
     * Used to forward {@link android.view.View.OnClickListener} events for
     * buttons contained within the <code>PurchaseButton</code>.
     */
    @Override
    public void onClick(View v) {
        if (onBuyClickListener != null) {
            // Passes this rather than v, so the listener can call getOffer() on the view it
            // receives.
            onBuyClickListener.onClick(this);
        }
    }

    /**
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        TextView subhead = (TextView)findViewById(R.id.billing_occurence);
        TextView price = (TextView)findViewById(R.id.price);
        TextView saveText = (TextView)findViewById(R.id.save_text);
        // The inflated children must include a Button with id button, or the next line throws. The
        // setters below rely on this field and may only be called after inflation finishes.
        button = (Button)findViewById(R.id.button);
        button.setOnClickListener(this);
    }

    /**
     * Sets the color to use for the text shown in the button.
     *
     * @param  color  the color to apply to the button text
     */
    public void setBuyColor(int color) {
        button.setTextColor(color);
    }

    /**
     * Sets the value to be shown as offer text on the button.
     *
     * @param  text  the text to be displayed on the button
     */
    public void setOfferText(String text) {
        // A later setOffer call replaces this text with its own.
        button.setText(text);
    }

    /**
     * Sets the {@link android.view.View.OnClickListener} to be triggered when
     * the Buy button is clicked.
     *
     * @param  listener  the listener to trigger on Buy button clicks
     */
    public void setOnBuyClickListener(View.OnClickListener listener) {
        onBuyClickListener = listener;
    }

    /**
     * Sets the {@link Offer} to be displayed on the Buy button.
     *
     * @param  offer  the offer to be displayed on the Buy button
     */
    public void setOffer(Offer offer) {
        this.offer = offer;
        // The offer must be non-null. Kind "inapp" shows the Buy Now text and any other kind shows
        // Upgrade Now. This overwrites text set by setOfferText.
        button.setText(offer.getKind() == "inapp" ? R.string.purchase_flow_buy_now : R.string.purchase_flow_upgrade_now);
    }
}
