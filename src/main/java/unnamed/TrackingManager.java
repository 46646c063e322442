package unnamed;

import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.ui.application.App;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * The user's milestones (first upload, first play) on the analytics profile of the running
 * EventTracker: a property is set the first time it is tracked and never overwritten afterwards.
 */
public class TrackingManager {
    private static TrackingManager instance;

    public static synchronized TrackingManager getInstance() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    /** Nothing is tracked while no EventTracker runs (before its init, after its last release). */
    public void trackOnce(String property, Object value) {
        EventTracker tracker = EventTracker.getInstance();
        if (tracker != null) {
            // The same profile EventTracker writes: MixpanelAPI keeps one instance per token.
            MixpanelAPI.getInstance(App.getInstance(), tracker.getMixpanelToken()).getPeople().setOnce(property, value);
        }
    }
}
