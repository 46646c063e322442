/*
 * Runnable that puts a plain-text clip with the given label and text on the system clipboard.
 * AppUtils.copyToClipboard creates it and passes it to App.runOnActivity.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.altarel.IMP.ui.application.App;

final class ClipboardCopyTask implements Runnable {

	final String label;
	final String text;

	ClipboardCopyTask(String label, String text) {
		this.label = label;
		this.text = text;
	}

	@Override
	public void run() {
		ClipboardManager clipboard = (ClipboardManager)App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText(label, text);
		clipboard.setPrimaryClip(clipData);
	}
}
