/*
 * Replaces one chip's range of text with the resolved contact's display text under a new
 * unselected span, leaving other chips as they are.
 */
package unnamed;

import android.text.Editable;
import android.text.SpannableString;

/** On the main thread, puts a chip for the resolved recipient in place of the typed one. */
class DelegatedRunnable implements Runnable {
    final SpannableResolver resolver;
    final ParticipantSpan span;
    final CloudItem resolved;

    DelegatedRunnable(SpannableResolver resolver, ParticipantSpan span, CloudItem resolved) {
        this.resolver = resolver;
        this.span = span;
        this.resolved = resolved;
    }

    @Override
    public void run() {
        CompletionHost host = resolver.owner;
        Editable text = host.getText();
        int start = text.getSpanStart(span);
        // Does nothing when the old chip has already left the text, or when the resolver returned
        // the very item the chip already holds.
        if (start == -1 || resolved == span.getParticipant()) {
            return;
        }
        int end = text.getSpanEnd(span);
        text.removeSpan(span);
        ParticipantSpan replacement = CompletionHost.createSpan(host, resolved, -1, false, false);
        SpannableString chip = new SpannableString(host.getParticipantText(resolved).trim());
        // 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge stays outside the new chip;
        // the trailing space from getParticipantText was trimmed off above.
        chip.setSpan(replacement, 0, chip.length(), 33);
        text.replace(start, end, chip);
    }
}
