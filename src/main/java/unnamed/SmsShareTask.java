/*
 * SMS form of ShareTask. start runs the inherited share, and the resulting link is formatted with
 * the sms_message_format string and passed to Home.startMessageActivity.
 */
package unnamed;

import com.altarel.util.URL;

import android.app.Activity;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;
import com.altarel.RealPlayerCloud.R;

public class SmsShareTask extends ShareTask {
    public SmsShareTask(MediaItem mediaItem, String label, OperationListener listener) {
        super(mediaItem, label, "sms", listener);
    }

    public void start() {
        share();
    }

    @Override
    protected void onShared(URL url) {
        Activity currentActivity = App.getInstance().getActivity();
        // Success is recorded only when the current activity is a Home; otherwise the link is
        // dropped and the listener is not told.
        if (currentActivity instanceof Home) {
            ((Home)currentActivity).startMessageActivity(currentActivity.getResources().getString(R.string.sms_message_format, url.toString()));
            this.onSucceeded();
        }
    }
}
