/*
 * Finishes the Home activity whenever the dialog it listens to is hidden, whatever the result
 * code.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeFinishListener implements DialogHideListener {
    final Home home;

    public HomeFinishListener(final Home home) {
        this.home = home;
    }

    @Override
    public void onDialogHidden(final BaseDialog baseDialog, final int resultCode) {
        this.home.finish();
    }
}
