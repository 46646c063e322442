/*
 * Handles a delivery-report broadcast for a sent SMS. It puts the recipient from the intent extras
 * on the inherited notifier, maps the broadcast result code to a SendingResult, and logs a
 * tracking event that carries that notifier, so the tracked notifier holds both recipient and
 * result.
 */
package com.altarel.IMP.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.altarel.IMP.ui.application.Home;
import com.altarel.util.EventTracker2;

public class SmsDeliveredBroadcastReceiver extends SmsResultBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			String recipient = getRecipient(intent);
			if (recipient != null && !recipient.isEmpty())
			{
				notifyRecipient(recipient);
			}
		}
		
		// Any code other than OK or CANCELED, such as an SmsManager error code, is reported as a
		// generic failure.
		switch (getResultCode())
	    {
			case Activity.RESULT_OK:
				notifyResult(SendingResult.SMS_DELIVERED_OK);
				
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_delivered", getNotifier(), Home.class);
				break;
			
			case Activity.RESULT_CANCELED:
				notifyResult(SendingResult.SMS_DELIVERY_CANCELLED);
				
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_delivered", getNotifier(), Home.class);
				break;
			
			default:
				notifyResult(SendingResult.SMS_ERROR_GENERIC_FAILURE);
				
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_delivered", getNotifier(), Home.class);
				break;
	    }
	}
}
