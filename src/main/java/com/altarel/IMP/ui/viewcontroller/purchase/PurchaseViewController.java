package com.altarel.IMP.ui.viewcontroller.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.purchase.Offer;
import com.altarel.IMP.purchase.PurchasePlan;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A purchase screen: why to upgrade (title and message), the plan's monthly and annual offers as
 * buy buttons, and "not now". Buying runs the offer through the screen's billing channel; the
 * result (the channel's result code, 2 when the person declines) goes to the listeners.
 */
public abstract class PurchaseViewController<T extends BillingChannel> extends ViewController {

    /** Hears how the purchase ended. */
    public interface PurchaseFinishListener {
        void purchaseViewDidFinish(int result);
    }

    /** Hears how the purchase ended (the premium trigger's listener). */
    public interface PurchaseListener {
        void purchaseViewDidFinish(int result);
    }

    /** Declined, or closed without buying. */
    public static final int RESULT_DECLINED = 2;

    private final Map<String, String> eventParameters = new HashMap<String, String>();
    private PurchaseFinishListener finishListener;
    private PurchaseListener purchaseListener;

    public void setPurchaseFinishListener(PurchaseFinishListener listener) {
        this.finishListener = listener;
    }

    public void setPurchaseListener(PurchaseListener listener) {
        this.purchaseListener = listener;
    }

    /** An attribute of the purchase event the screen reports (e.g. its origination). */
    public void setEventParameter(String key, String value) {
        eventParameters.put(key, value);
    }

    public Map<String, String> getEventParameters() {
        return eventParameters;
    }

    /** The channel that sells the offers. */
    protected abstract T getBillingChannel();

    /** The plan whose offers the screen shows. */
    protected abstract PurchasePlan getPlan();

    private final int titleId;
    private final int messageId;

    /** A screen that shows these strings as its title and message. */
    protected PurchaseViewController(int titleId, int messageId) {
        this.titleId = titleId;
        this.messageId = messageId;
    }

    protected String getTitle() {
        return getResources().getString(titleId);
    }

    protected String getMessage() {
        return getResources().getString(messageId);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purchase_view_controller, container, false);
        ((TextView) view.findViewById(R.id.purchase_title)).setText(getTitle());
        ((TextView) view.findViewById(R.id.purchase_message)).setText(getMessage());
        PurchasePlan plan = getPlan();
        bindOffer((PurchaseButton) view.findViewById(R.id.monthly_offer), plan != null ? plan.getMonthlyOffer() : null);
        bindOffer((PurchaseButton) view.findViewById(R.id.annual_offer), plan != null ? plan.getAnnualOffer() : null);
        view.findViewById(R.id.purchase_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(RESULT_DECLINED);
            }
        });
        return view;
    }

    private void bindOffer(PurchaseButton button, Offer offer) {
        if (offer == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setOffer(offer);
        button.setOnBuyClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(((PurchaseButton) v).getOffer());
            }
        });
    }

    /** Buys the offer through the channel; the screen closes with the channel's result. */
    protected void purchase(Offer offer) {
        getBillingChannel().executePurchase(offer, new BillingChannel.PurchaseFinishedHandler() {
            @Override
            public void onPurchaseFinished(int resultCode) {
                finish(resultCode);
            }
        });
    }

    /** Tells the listeners and closes (OK only for a completed purchase, result 0). */
    protected void finish(int result) {
        if (finishListener != null) {
            finishListener.purchaseViewDidFinish(result);
        }
        if (purchaseListener != null) {
            purchaseListener.purchaseViewDidFinish(result);
        }
        if (isAdded()) {
            dismiss(result == 0 ? RESULT_OK : RESULT_CANCEL);
        }
    }
}
