package sharing;

import android.content.Intent;

import unnamed.IntentFactory;

/**
 * Builds the intent that opens a share target app by its name ("message": the messaging app).
 */
public final class ShareTargetResolver {
    private static ShareTargetResolver instance;

    public static synchronized ShareTargetResolver getInstance() {
        if (instance == null) {
            instance = new ShareTargetResolver();
        }
        return instance;
    }

    private ShareTargetResolver() {
    }

    /** The intent for the target, in a chooser when asked; null for an unknown target. */
    public Intent resolve(String target, boolean chooser, String text) {
        Intent intent = null;
        if ("message".equals(target)) {
            intent = IntentFactory.getInstance().createIntent(text);
        }
        return intent != null && chooser ? Intent.createChooser(intent, null) : intent;
    }
}
