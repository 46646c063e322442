/*
 * Receives the result of a participant request and passes the error, or null, to
 * ParticipantShareErrorRunnable through App.runOnActivity. That runnable does the view work: it
 * unchecks the box on failure and clears the email from the in-flight set.
 */
package unnamed;

import android.widget.CompoundButton;

import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.ui.application.App;

class ParticipantShareCallback implements DeviceCallback {
    ParticipantShareCallback(SettingsFragment fragment, MediaShareParticipant participant, CompoundButton checkBox) {
        this.fragment = fragment;
        this.participant = participant;
        this.checkBox = checkBox;
    }

    @Override
    public void onComplete(MediaDevice device, Exception error) {
        // error is null on success, and the runnable checks for that.
        App.getInstance().runOnActivity(new ParticipantShareErrorRunnable(this, error));
    }

    final SettingsFragment fragment;
    final MediaShareParticipant participant;
    final CompoundButton checkBox;
}
