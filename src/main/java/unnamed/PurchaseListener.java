package unnamed;

/**
 * Told by BillingManager whether the go-premium offer shows (View.VISIBLE) or not (View.GONE).
 */
public interface PurchaseListener {
    void setGoPremiumVisibility(int visibility);
}
