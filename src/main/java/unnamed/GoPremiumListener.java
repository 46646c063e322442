/*
 * Forwards go-premium visibility changes from the billing helper straight to the side panel's
 * button.
 */
package unnamed;

class GoPremiumListener implements PurchaseListener {
    final SidePanelFragment owner;

    GoPremiumListener(SidePanelFragment owner) {
        this.owner = owner;
    }

    @Override
    public void setGoPremiumVisibility(int visibility) {
        owner.goPremiumButton.setVisibility(visibility);
    }
}
