/*
 * When the dialog hides, hides Home's navigation helper if present and then calls initFirstRunFor
 * with the stored bundle, whatever the result code and even without a helper.
 */
package unnamed;

import android.os.Bundle;

import com.altarel.IMP.ui.application.Home;

public class HomeRestoreListener implements DialogHideListener {
    final Home home;
    final Bundle bundle;

    public HomeRestoreListener(final Home home, final Bundle bundle) {
        this.home = home;
        this.bundle = bundle;
    }

    @Override
    public void onDialogHidden(final BaseDialog baseDialog, final int resultCode) {
        if (Home.getNavigationHelper(this.home) != null) {
            Home.getNavigationHelper(this.home).setVisible(false);
        }
        Home.initFirstRunFor(this.home, this.bundle);
    }
}
