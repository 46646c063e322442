/*
 * Base for the SMS sent and delivered receivers. Each receiver instance owns one
 * SmsResultNotifier. Subclasses read the recipient and message uid from the broadcast intent with
 * the static getters and push them, plus a SendingResult, into the notifier through the notify
 * methods. They then hand the notifier itself to event tracking through getNotifier.
 */
package com.altarel.IMP.sms;

import android.content.BroadcastReceiver;
import android.content.Intent;

public abstract class SmsResultBroadcastReceiver extends BroadcastReceiver
{
	public enum SendingResult
    {
		SMS_SENT_OK,
		SMS_DELIVERED_OK,
		SMS_DELIVERY_CANCELLED,
		SMS_ERROR_GENERIC_FAILURE,
		MS_ERROR_NO_SERVICE,
		SMS_ERROR_NULL_PDU,
		SMS_ERROR_RADIO_OFF,
    }
	
	private SmsResultNotifier notifier;
	
	public SmsResultBroadcastReceiver()
	{
		notifier = new SmsResultNotifier();
	}
	
	protected void notifyRecipient(String recipient)
	{
		notifier.setRecipient(recipient);
	}
	
	protected void notifyMessageUid(int messageUid)
	{
		notifier.setMessageUid(messageUid);
	}
	
	protected void notifyResult(SendingResult result)
	{
		notifier.setResult(result);
	}

	protected static String getRecipient(Intent intent)
	{
		return (intent.hasExtra("smsmanagersender.sms.intent.recipient.key")) ? intent.getStringExtra("smsmanagersender.sms.intent.recipient.key") : null;
	}
	
	protected static int getMessageUid(Intent intent)
	{
		// A missing extra yields 0, which SmsSentBroadcastReceiver treats as having no uid.
		return (intent.hasExtra("smsmanagersender.sms.intent.messageuid.key")) ? intent.getIntExtra("smsmanagersender.sms.intent.messageuid.key", 0) : 0;
	}
	
	protected SmsResultNotifier getNotifier()
	{
		return notifier;
	}
}
