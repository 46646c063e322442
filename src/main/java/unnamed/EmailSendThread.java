/*
 * Sends one share e-mail per recipient, one after another, on its own thread, and reports the
 * whole batch once at the end. Each failure is caught, so the remaining recipients are still
 * tried.
 */
package unnamed;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

class EmailSendThread extends Thread {
    final ShareEmailSender owner;

    private String title;

    private URL sourceUrl;

    private URL thumbUrl;

    private List<String> recipients;

    private String sender;

    private String name;

    private String message;

    private boolean sendToSelf;

    private String language;

    private EmailBatchListener listener;

    public EmailSendThread(ShareEmailSender owner, String title, URL sourceUrl, URL thumbUrl, List recipients, String sender, String name, String message, boolean sendToSelf, String language, EmailBatchListener listener) {
        super();
        this.owner = owner;
        this.title = title;
        this.sourceUrl = sourceUrl;
        this.thumbUrl = thumbUrl;
        this.recipients = recipients;
        this.sender = sender;
        this.name = name;
        this.message = message;
        this.sendToSelf = sendToSelf;
        this.language = language;
        this.listener = listener;
    }

    @Override
    public void run() {
        // No Runnable target is given to super(), so Thread.run does nothing here.
        super.run();
        List<String> succesful = new ArrayList<String>();
        List<Exception> failed = new ArrayList<Exception>();
        // Order follows the recipient list. With recipients a, b and c where b fails, the listener
        // gets [a, c] and one exception, not b's address.
        for (String r : recipients) {
            try {
                owner.sendEmail(
                        title,
                        sourceUrl,                        
                        thumbUrl,
                        r,
                        sender,
                        name, message,
                        sendToSelf,
                        language
                );
                succesful.add(r);
            } catch (Exception e) {
                failed.add(e);
            }
        }
        // The listener is called on this worker thread once the loop ends, and it must not be
        // null.
        listener.onSendFinished(succesful, failed);
    }
}
