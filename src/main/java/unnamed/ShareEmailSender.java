/*
 * Sends share e-mails by posting form data to a mail relay, one HTTP request per recipient.
 * sendShare picks the route. It either has the web video device shorten the link first, with
 * EmailUrlListener calling sendShare again without shortening, or starts an EmailSendThread that
 * calls sendEmail for each address and reports the batch to the listener. The shared instance is
 * created on first use.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ShareEmailSender {
    /** The mail relay's base URL (the real relay's host unless pointed elsewhere). */
    public static final String MAIL_RELAY_SETTING = "mail.relay.url";

    private static ShareEmailSender sInstance = null;
    
    public static ShareEmailSender getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (sInstance == null) {
            sInstance = new ShareEmailSender();
        }
        return sInstance;
    }

    final void sendEmail(
            String clipTitle,
            URL clipUrl,
            URL shareThumbnailUrl,
            String emailTo,
            String emailAddress,
            String name,
            String message,
            boolean sendToSelf,
            String lang) throws Exception {
        final HttpClient pHttpClient = new DefaultHttpClient();
        // The relay base comes from the mail.relay.url setting, falling back to a fixed default,
        // and the page path is appended to it.
        final HttpPost pPost = new HttpPost(com.altarel.IMP.configuration.AppSettings.getString(MAIL_RELAY_SETTING, "https://mailer.example")
                + "/sharevideo.html");
        try {
            final List<NameValuePair> vNvps = new ArrayList<NameValuePair>();
            vNvps.add(new BasicNameValuePair("emailTo", emailTo));
            vNvps.add(new BasicNameValuePair("emailAddress", emailAddress));
            // A null thumbnail or clip URL throws here, and EmailSendThread records that as the
            // recipient's failure.
            vNvps.add(new BasicNameValuePair("shareThumbnailUrl", shareThumbnailUrl.toString()));            
            vNvps.add(new BasicNameValuePair("clipUrl", clipUrl.toString()));
            vNvps.add(new BasicNameValuePair("clipTitle",
                    clipTitle));
            vNvps.add(new BasicNameValuePair("name", name));
            vNvps.add(new BasicNameValuePair("message", message));
            vNvps.add(new BasicNameValuePair("sendToSelf", "" + sendToSelf));
            vNvps.add(new BasicNameValuePair("lang", lang));
            
            // The fields are form-encoded as UTF-8, with booleans sent as the text true or false.
            pPost.setEntity(new UrlEncodedFormEntity(vNvps, "UTF-8"));
            final HttpResponse pHttpResponse = pHttpClient.execute(pPost);
            final StatusLine pSL = pHttpResponse.getStatusLine();
            final int nRCode = pSL.getStatusCode();
            // Only status 500 counts as a failure. Any other status, including other errors,
            // returns normally and counts as sent.
            if (nRCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                throw new Exception("Error occured while sending email for url:"
                        + clipUrl + " title:" + clipTitle);
            }
        } catch (Exception pException) {
            // Exceptions are passed on unchanged, after the finally block runs.
            throw pException;
        } finally {
            // Each call builds its own client, and this shuts its connections whether the post
            // succeeded or threw.
            pHttpClient.getConnectionManager().shutdown();
        }
    }
    
    public void sendShare(
            String clipTitle,
            URL clipUrl,
            URL thumbNailUrl,
            List<String> emailTo,
            String emailAddress,
            String name,
            String message,
            boolean sendToSelf,
            String lang,
            boolean needShortUrl,
            HashMap<String, Object> shareParams,
            EmailBatchListener listener) {
        if (needShortUrl) {
            final WebVideoDevice wd = (WebVideoDevice) DeviceManager
                    .getInstance().getDeviceByType(WebVideoDevice.TYPE);
            // Shortening is tried only when the web video device exists and reports state 3;
            // otherwise the full link is mailed.
            if (wd != null && wd.getState2() == 3) {
                // The thumbnail goes into EmailUrlListener's sourceUrl slot and comes back as the
                // thumbnail when that listener calls sendShare again.
                wd.shortenUrl(clipUrl, new EmailUrlListener(this, clipTitle, thumbNailUrl, emailTo, emailAddress, name, message, sendToSelf, lang, shareParams, listener));
            } else {
                // The EmailSendThread is wrapped as a Runnable in a new Thread, so the sends run
                // off the caller's thread and the listener is called from there.
                new Thread(new EmailSendThread(this, clipTitle, clipUrl, thumbNailUrl, emailTo, emailAddress, name, message, sendToSelf, lang, listener)).start();
            }
        } else {
            new Thread(new EmailSendThread(this, clipTitle, clipUrl, thumbNailUrl, emailTo, emailAddress, name, message, sendToSelf, lang, listener)).start();
        }
    }
}
