/*
 * Swaps ParticipantSpans in the editor text for replacement spans, pairing the two lists by
 * position. Each old span still in the text is removed, and its range is replaced by the
 * replacement's trimmed participant text, spanned by the replacement. replacements must be at
 * least as long as spans.
 */
package unnamed;

import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Iterator;

class SpanReplacer
    implements Runnable
{

    SpanReplacer(RecipientResolveTask resolveTask, ArrayList spans, ArrayList replacements)
    {
        this.resolveTask = resolveTask;
        this.spans = spans;
        this.replacements = replacements;
    }

    @Override
    public void run()
    {
        Editable editable = resolveTask.editor.getText();
        int i = 0;
        ParticipantSpan oldSpan;
        for(Iterator iterator = spans.iterator(); iterator.hasNext(); i++)
        {
            oldSpan = (ParticipantSpan)iterator.next();
            // Positions are read for each span after the earlier replacements, since each
            // replacement can change the text length.
            int startPos = editable.getSpanStart(oldSpan);
            // -1 means the span is no longer in the text; it is skipped, but i still advances so
            // later pairs stay aligned.
            if(startPos != -1)
            {
                int endPos = editable.getSpanEnd(oldSpan);
                editable.removeSpan(oldSpan);
                ParticipantSpan span = (ParticipantSpan)replacements.get(i);
                SpannableString ss = new SpannableString(resolveTask.editor.getParticipantText(span.getParticipant()).trim());
                // Exclusive at both ends, so text typed next to the span does not join it.
                ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.replace(startPos, endPos, ss);
                span.setCustomText(ss.toString());
            }
        }

        // spans is left empty after the run; replacements is kept as it is.
        spans.clear();
    }

    final RecipientResolveTask resolveTask;
    final ArrayList spans;
    final ArrayList replacements;
	
}
