/*
 * On any dialog hide, hides Home's navigation helper if one exists; a null helper makes this a
 * no-op.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeOptionalDialogListener implements DialogHideListener {
    final Home home;

    public HomeOptionalDialogListener(final Home home) {
        this.home = home;
    }

    @Override
    public void onDialogHidden(final BaseDialog baseDialog, final int resultCode) {
        if (Home.getNavigationHelper(this.home) != null) {
            Home.getNavigationHelper(this.home).setVisible(false);
        }
    }
}
