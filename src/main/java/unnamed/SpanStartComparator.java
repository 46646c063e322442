/*
 * Orders participant spans by where they start in the given text, so sorting puts them in reading
 * order.
 */
package unnamed;

import android.text.Spannable;

import java.util.Comparator;

class SpanStartComparator implements Comparator
{
	final CompletionHost host;
	final Spannable text;
	
	SpanStartComparator(CompletionHost host, Spannable text)
	{
		this.host = host;
		this.text = text;
	}
	
	public int compareSpanStarts(ParticipantSpan span1, ParticipantSpan span2)
	{
        // A span not attached to the text has start -1 and sorts before all attached spans.
        int start1 = text.getSpanStart(span1);
        int start2 = text.getSpanStart(span2);

        return start1 < start2 ? -1 : start1 > start2 ? 1 : 0;
	}
	
	@Override
	public int compare(Object span1, Object span2)
	{
		// A raw Comparator: any element that is not a ParticipantSpan throws ClassCastException.
		return compareSpanStarts((ParticipantSpan) span1, (ParticipantSpan) span2);
	}
}
