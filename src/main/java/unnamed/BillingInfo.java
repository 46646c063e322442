/*
 * Holds billing and transaction details and serialises them to a JSON string. The fields are boxed
 * so that null means unset, and toJson writes only the ones that are set. Plan, transaction,
 * payment, date and frequency fields go at the top level; amounts, currency and transaction type
 * go inside a nested billing_info object.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingInfo {

	private String planId;
	private String transactionId;
	private String transactionReceipt;
	private String paymentAmount;
	/**
	 * The setters take primitives, so once a boxed field is set it cannot be cleared back to null.
	 */
	private Long effectiveDate;
	private Long createDate;
	private Long nextBillingDate;
	private String billingFrequency;
	private Double currentBillingAmount;
	private Double currentBillingTax;
	private Double recurringBillingAmount;
	private String billingCurrency;
	private String transactionType;
	private String note;

	public String getPlanId() {
		return planId;
	}

	public void setCurrentBillingAmount(double currentBillingAmount) {
		this.currentBillingAmount = currentBillingAmount;
	}

	public void setEffectiveDate(long effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public String getNote() {
		return note;
	}

	public void setCurrentBillingTax(double currentBillingTax) {
		this.currentBillingTax = currentBillingTax;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String toJson() {
		// Stays null if JSONObject throws, so callers receive null rather than an exception.
		String result = null;

		try {
			JSONObject jsonObject = new JSONObject();

			// Each key is written only when its field is non-null. For example, with only planId
			// set to p, the result is {"plan_id":"p","billing_info":{}}.
			if (planId != null) {
				jsonObject.put("plan_id", planId);
			}
			if (transactionId != null) {
				jsonObject.put("transaction_id", transactionId);
			}
			if (transactionReceipt != null) {
				jsonObject.put("transaction_receipt", transactionReceipt);
			}
			if (paymentAmount != null) {
				jsonObject.put("payment_amount", paymentAmount);
			}
			if (effectiveDate != null) {
				// Dates are written as plain JSON numbers, without formatting.
				jsonObject.put("effective_date", effectiveDate);
			}
			if (createDate != null) {
				jsonObject.put("create_date", createDate);
			}
			if (nextBillingDate != null) {
				jsonObject.put("next_billing_date", nextBillingDate);
			}
			if (billingFrequency != null) {
				jsonObject.put("billing_frequency", billingFrequency);
			}

			JSONObject billingInfoObject = new JSONObject();

			if (currentBillingAmount != null) {
				billingInfoObject.put("current_billing_amount",
						currentBillingAmount);
			}
			if (currentBillingTax != null) {
				billingInfoObject.put("current_billing_tax", currentBillingTax);
			}
			if (recurringBillingAmount != null) {
				billingInfoObject.put("recurring_billing_amount",
						recurringBillingAmount);
			}
			if (billingCurrency != null) {
				billingInfoObject.put("billing_currency", billingCurrency);
			}
			if (transactionType != null) {
				billingInfoObject.put("transaction_type", transactionType);
			}

			// Added even when none of its five fields are set, in which case it appears as an
			// empty object.
			jsonObject.put("billing_info", billingInfoObject);

			result = jsonObject.toString();
		} catch (JSONException ignore) {
		}

		return result;
	}

	public void setRecurringBillingAmount(double recurringBillingAmount) {
		this.recurringBillingAmount = recurringBillingAmount;
	}

	public void setTransactionReceipt(String transactionReceipt) {
		this.transactionReceipt = transactionReceipt;
	}

	public void setPaymentAmount(String paymentAmount) {
		this.paymentAmount = paymentAmount;
	}

	public void setBillingFrequency(String frequency) {
		this.billingFrequency = frequency;
	}

	public void setBillingCurrency(String currency) {
		this.billingCurrency = currency;
	}

	public void setTransactionType(String type) {
		this.transactionType = type;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
