/*
 * On a background thread, looks up every recipient span of the editor in one batch. It builds a
 * parallel list in which temporary contacts still shown in the text get a new span from the
 * looked-up entry. The swap is posted through the editor's handler as a SpanReplacer holding both
 * lists, so the text is changed outside the background thread.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

class RecipientResolveTask extends AsyncTask<Void, Void, Void> {
	final CompletionHost editor;

	/**
	 * Returns null when the editor has chips disabled, or when span creation throws
	 * NullPointerException, which is logged.
	 */
	private ParticipantSpan resolveContact(CloudItem cloudItem) {
		ParticipantSpan outSpan = null;
		try {
			if (!editor.chipsDisabled)
				outSpan = CompletionHost.createSpan(editor, cloudItem, -1, false, false);
		} catch (NullPointerException npex) {
			Log.e("EmailRecipientEditTextView", npex.getMessage(), npex);
		}
		return outSpan;
	}

	protected Void resolveRecipients(Void... params) {
		// Cancels the editor's replacementTask first, if one is set.
		if (editor.replacementTask != null)
			editor.replacementTask.cancel(true);

		ArrayList<ParticipantSpan> spans = new ArrayList<>();

		for (ParticipantSpan span : editor.getSortedRecipients())
			spans.add(span);

		if (editor.extraSpans != null)
			spans.addAll(editor.extraSpans);

		ArrayList<String> batchLookupIds = new ArrayList<>();

		for (int i = 0; i < spans.size(); i++) {
			ParticipantSpan span = spans.get(i);
			// Null spans get no lookup id, so batchLookupIds may be shorter than spans; results
			// are matched by normalized address, not by position.
			if (span != null)
				batchLookupIds.add(editor.getLookupAddress(span.getParticipant()));
		}

		HashMap<String, CloudItem> cloudItems = RecipientLookup.lookup(editor.getContext(), batchLookupIds);
		ArrayList<ParticipantSpan> resolvedSpans = new ArrayList<>();

		for (ParticipantSpan span : spans) {
			CloudItem item = null;

			// Only temporary contacts whose span is still in the text (start not -1) are replaced;
			// every other span is kept as is.
			if (CloudItem.isTemporary(span.getParticipant().getContactId())
					&& editor.getSpannable().getSpanStart(span) != -1)
				item = CompletionHost.filterEntry(editor,
						cloudItems.get(CompletionHost.normalizeAddress(editor, span
								.getParticipant().getAddress())));

			if (item != null) {
				ParticipantSpan newSpan = resolveContact(item);
				// resolvedSpans gets one entry per span in the same order, so index i of both
				// lists refers to the same recipient.
				resolvedSpans.add(newSpan);
			} else resolvedSpans.add(span);
		}

		if (resolvedSpans != null && resolvedSpans.size() > 0) {
			editor.handler.post(new SpanReplacer(this, spans, resolvedSpans));
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return resolveRecipients(params);
	}

	RecipientResolveTask(CompletionHost edittext) {
		super();
		editor = edittext;
	}
}
