package com.altarel.IMP.sms;

/**
 * The outcome of one SMS send or delivery: recipient, message uid and result. A result receiver
 * fills it and tracks it as the event's data.
 */
public class SmsResultNotifier {
    private String recipient;
    private int messageUid;
    private SmsResultBroadcastReceiver.SendingResult result;

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setMessageUid(int messageUid) {
        this.messageUid = messageUid;
    }

    public void setResult(SmsResultBroadcastReceiver.SendingResult result) {
        this.result = result;
    }

    public String getRecipient() {
        return recipient;
    }

    public int getMessageUid() {
        return messageUid;
    }

    public SmsResultBroadcastReceiver.SendingResult getResult() {
        return result;
    }
}
