package com.altarel.IMP.ui.viewcontroller.purchase;

/**
 * The storage upgrade screen shown on its own from the media actions.
 */
public class PurchaseModal extends PurchaseOutOfSpace {
}
