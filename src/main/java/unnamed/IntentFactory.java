/*
 * Lazily picks one IntentFactory and keeps it in the static instance: KitKatIntentFactory when
 * SDK_INT is above 18, otherwise LegacyIntentFactory. Subclasses build the Intent for a given
 * text.
 */
package unnamed;

import android.content.Intent;
import android.os.Build;

public abstract class IntentFactory {
    public static IntentFactory instance;

    IntentFactory() {}

    public static IntentFactory getInstance() {
        if (IntentFactory.instance == null) {
            if (Build.VERSION.SDK_INT > 18) {
                IntentFactory.instance = new KitKatIntentFactory();
            } else {
                IntentFactory.instance = new LegacyIntentFactory();
            }
        }
        return IntentFactory.instance;
    }

    public abstract Intent createIntent(final String text);
}
