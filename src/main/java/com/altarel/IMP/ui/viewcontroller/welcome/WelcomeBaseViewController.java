package com.altarel.IMP.ui.viewcontroller.welcome;

import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.ui.viewcontroller.ViewController;

/**
 * The base of the welcome pages shown before sign-in: it holds the listener that a page's sign-in
 * button calls, and shows the debug settings button only in debug builds of the app.
 */
public abstract class WelcomeBaseViewController extends ViewController {
    protected View.OnClickListener signInListener;

    public void setSignInListener(View.OnClickListener signInListener) {
        this.signInListener = signInListener;
    }

    /**
     * The button opens the settings; it is shown only when the app is debuggable.
     */
    protected void setDebugSettingsButton(TextView button) {
        if (button == null) {
            return;
        }
        boolean debuggable = (getActivity() != null)
                && (getActivity().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        button.setVisibility(debuggable ? View.VISIBLE : View.GONE);
    }

    public abstract void setVeilVisible(boolean visible);
}
