package com.altarel.IMP.purchase;

/**
 * A product sold with a monthly and (optionally) an annual offer, under one bundle id.
 */
public class PurchasePlan {

    private final String id;
    private final Offer monthlyOffer;
    private final Offer annualOffer;

    public PurchasePlan(String id, Offer monthlyOffer, Offer annualOffer) {
        this.id = id;
        this.monthlyOffer = monthlyOffer;
        this.annualOffer = annualOffer;
    }

    public String getId() {
        return id;
    }

    public Offer getMonthlyOffer() {
        return monthlyOffer;
    }

    public Offer getAnnualOffer() {
        return annualOffer;
    }
}
