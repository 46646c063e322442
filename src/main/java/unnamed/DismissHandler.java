/*
 * Android Handler that dismisses the ListPopupWindow carried in msg.obj when what equals
 * SpannableHost.DISMISS_WHAT; other messages go to the default Handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.ListPopupWindow;

class DismissHandler extends Handler {
    final SpannableHost host;

    DismissHandler(SpannableHost host) {
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == SpannableHost.DISMISS_WHAT) {
            ((ListPopupWindow) msg.obj).dismiss();
        } else {
            super.handleMessage(msg);
        }
    }
}
