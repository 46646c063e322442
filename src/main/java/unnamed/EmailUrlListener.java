/*
 * Receives a shortened link for a batch e-mail and either continues the send with it or ends the
 * batch as failed.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class EmailUrlListener implements ErrorCallback {
    final ShareEmailSender owner;

    final String title;

    final URL sourceUrl;

    final List recipients;

    final String emailTo;

    final String emailAddress;

    final String senderName;

    final boolean sendToSelf;

    final String language;

    final HashMap params;

    final EmailBatchListener listener;

    EmailUrlListener(ShareEmailSender owner, String title, URL sourceUrl, List recipients, String emailTo, String emailAddress, String senderName, boolean sendToSelf, String language, HashMap params, EmailBatchListener listener) {
        this.owner = owner;
        this.title = title;
        this.sourceUrl = sourceUrl;
        this.recipients = recipients;
        this.emailTo = emailTo;
        this.emailAddress = emailAddress;
        this.senderName = senderName;
        this.sendToSelf = sendToSelf;
        this.language = language;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void onError(URL url, Exception detail) {
        // A null link without an exception still fails the batch, with a single null entry in the
        // failure list, and no address is reported as sent.
        if ((detail != null) || (url == null)) {
            listener.onSendFinished(null, Collections.singletonList(detail));
        } else {
            // needShortUrl is false, so this second pass sends straight away instead of shortening
            // again. The shortened link takes the place of the clip URL.
            owner.sendShare(title, url, sourceUrl, recipients, emailTo, emailAddress, senderName, sendToSelf, language, false, params, listener);
        }
    }
}
