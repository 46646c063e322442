/*
 * Timer task that asks the Apptentive SDK to show the survey for the "upload_complete" event and
 * logs whether it appeared, but only while the home activity is resumed.
 */
package unnamed;

import com.apptentive.android.sdk.Apptentive;
import com.altarel.IMP.ui.application.App;

import java.util.TimerTask;

class SurveyTask extends TimerTask {
    private final TransferNotifier owner;
    SurveyTask(TransferNotifier owner) {
        super();
        this.owner = owner;
    }
    @Override
    public void run() {
        AppLog.verbose("RP-Transfer", "Will show the survey if necessary.");
        if (owner.isHomeVisible()) {
            boolean shownSurvey =   Apptentive.showSurvey(App.getInstance().getActivity(), null, "upload_complete");
            AppLog.debug("RP-Transfer", "survey shown : " + shownSurvey);
        }
    }
}
