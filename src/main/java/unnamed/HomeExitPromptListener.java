/*
 * Dialog-hide listener that closes the activity through App only when the dialog ends with result
 * code 1; any other code leaves it open.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.application.Home;

public class HomeExitPromptListener implements DialogHideListener {
    final Home home;

    public HomeExitPromptListener(final Home home) {
        this.home = home;
    }

    @Override
    public void onDialogHidden(final BaseDialog baseDialog, final int resultCode) {
        if (resultCode == 1) {
            App.getInstance().closeActivity();
        }
    }
}
