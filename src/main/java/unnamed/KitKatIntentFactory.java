package unnamed;

import android.content.Intent;
import android.net.Uri;

/** API 19 and up: the message goes to the default SMS app through an smsto: intent. */
class KitKatIntentFactory extends IntentFactory {
    @Override
    public Intent createIntent(final String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        return intent;
    }
}
