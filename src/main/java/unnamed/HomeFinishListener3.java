/*
 * Finishes Home on every dialog hide, whatever the dialog or result code, in the same way as
 * HomeFinishListener.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeFinishListener3 implements DialogHideListener {
    final Home home;

    public HomeFinishListener3(final Home home) {
        this.home = home;
    }

    @Override
    public void onDialogHidden(final BaseDialog baseDialog, final int resultCode) {
        this.home.finish();
    }
}
