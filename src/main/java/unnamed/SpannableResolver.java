/*
 * Resolves participant spans to CloudItems off the UI thread. It collects a lookup key for each
 * non-null span and fetches all matches in one RecipientLookup call. For each span still attached
 * to the owner's text, it asks the owner to pick the best match, falling back to the span's own
 * participant unless the owner is detached. It then posts a DelegatedRunnable to the owner's
 * handler to apply the result.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used to perform lookups off the UI thread.
 */
class SpannableResolver extends AsyncTask<Object, Object, Void> {
final CompletionHost owner;
	
	SpannableResolver(CompletionHost owner) {
		this.owner = owner;
	}

	
	@Override
	protected Void doInBackground(Object... params) {
		@SuppressWarnings("unchecked")
		ArrayList<ParticipantSpan> spans = (ArrayList<ParticipantSpan>)params[0];
		
		ArrayList<String> ids = new ArrayList<String>();
		for (int i=0; i < spans.size(); i++) {
			ParticipantSpan span = spans.get(i);
			if (span == null) {
				continue;
			}
			ids.add(this.owner.getLookupKey(span.getParticipant()));
		}
		
		HashMap<String, CloudItem> byEid = RecipientLookup.lookupCloudItems(this.owner.getContext(), ids);
		for (ParticipantSpan span: spans) {
			CloudItem participant = span.getParticipant();
			if (!CloudItem.isValidKey(participant.getKey())) {
				continue;
			}
			
			// Skip spans that have been removed from the text
			if (this.owner.getSpannable().getSpanStart(span) == -1) {
				continue;
			}
			
			String number = this.owner.normalizeKey(participant.getName());
			// Matches are looked up by the owner-normalized participant name in lower case.
			CloudItem cloudItem = byEid.get(number.toLowerCase());
			
			cloudItem = this.owner.pickBestMatch(cloudItem);
			if (cloudItem == null && !this.owner.isDetached()) {
				cloudItem = participant;
			}
			
			if (cloudItem != null) {
				this.owner.handler.post(new DelegatedRunnable(this, span, cloudItem));
			}
		}
		return null;
	}
}
