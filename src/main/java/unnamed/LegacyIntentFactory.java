package unnamed;

import android.content.Intent;

/** Before API 19: the message opens in the messaging app through its MIME type. */
class LegacyIntentFactory extends IntentFactory {
    @Override
    public Intent createIntent(final String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("sms_body", text);
        return intent;
    }
}
