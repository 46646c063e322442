/*
 * Handles the sent-status broadcast for an SMS. It records the recipient and message uid on the
 * inherited notifier. When the intent carries a nonzero uid, it reports per-recipient success or
 * failure to SmsMessagingResultHandler, which aggregates all recipients of that uid into one
 * notification. It then maps the result code to a SendingResult and logs a tracking event with the
 * notifier.
 */
package com.altarel.IMP.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.altarel.IMP.ui.action.share.publicshare.SmsMessagingResultHandler;
import com.altarel.IMP.ui.application.Home;
import com.altarel.util.EventTracker2;

public class SmsSentBroadcastReceiver extends SmsResultBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Read once here because both switches below depend on it.
		int resultCode = getResultCode();
		if (intent != null)
		{
			String recipient = getRecipient(intent);
			if (recipient != null && !recipient.isEmpty())
			{
				notifyRecipient(recipient);
			}
			
			int messageUid = getMessageUid(intent);
			// Zero is getMessageUid's value for an absent extra, so no aggregate is updated in
			// that case.
			if (messageUid != 0)
			{
				notifyMessageUid(messageUid);
				
				// Only RESULT_OK counts as success; every SmsManager error and any other code is
				// recorded as a failure. The recipient may be null if its extra was missing, in
				// which case the handler finds no pending match and records nothing for it.
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						SmsMessagingResultHandler.getInstance().recordSuccess(messageUid, recipient);
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						SmsMessagingResultHandler.getInstance().recordFailure(messageUid, recipient);
						break;
					default:
						SmsMessagingResultHandler.getInstance().recordFailure(messageUid, recipient);
						break;
				}
			}
		}
		
		switch (resultCode)
		{
			case Activity.RESULT_OK:
				notifyResult(SendingResult.SMS_SENT_OK);
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_sent", getNotifier(), Home.class);
				break;
			
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				notifyResult(SendingResult.SMS_ERROR_GENERIC_FAILURE);
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_sent", getNotifier(), Home.class);
				break;
			
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				notifyResult(SendingResult.SMS_ERROR_RADIO_OFF);
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_sent", getNotifier(), Home.class);
				break;
			
			case SmsManager.RESULT_ERROR_NULL_PDU:
				notifyResult(SendingResult.SMS_ERROR_NULL_PDU);
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_sent", getNotifier(), Home.class);
				break;
			
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				notifyResult(SendingResult.MS_ERROR_NO_SERVICE);
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_sent", getNotifier(), Home.class);
				break;
			
			default:
				notifyResult(SendingResult.SMS_ERROR_GENERIC_FAILURE);
				EventTracker2.getInstance().trackEvent("activity.sms_api.message_sent", getNotifier(), Home.class);
				break;
		}
	}
}
