/*
 * On any dialog hide, hides Home's navigation helper; this version expects getNavigationHelper to
 * return a non-null helper.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeHideDialogListener implements DialogHideListener {
    final Home home;

    public HomeHideDialogListener(final Home home) {
        this.home = home;
    }

    @Override
    public void onDialogHidden(final BaseDialog baseDialog, final int resultCode) {
        Home.getNavigationHelper(this.home).setVisible(false);
    }
}
