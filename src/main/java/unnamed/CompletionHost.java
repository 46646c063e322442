package unnamed;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The recipient field with completion: chips typed as bare addresses are resolved against the
 * address book in the background (RecipientResolveTask, SpannableResolver) and replaced by the
 * contact's chip. Its helpers are CallbackRunnable, DeferredCall, TextWatcherAttacher,
 * PopupItemClickListener, RecipientResolveTask, SpanReplacer, SpanStartComparator and
 * SpannableResolver.
 */
public class CompletionHost extends SpannableHost {
    public CompletionHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        new TextWatcherAttacher(this).run();
    }

    @Override
    void createToken() {
        super.createToken();
        // Typed chips are looked up once typing pauses.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new DeferredCall(this), 300);
    }

    /** Makes chips of whatever is still typed, then resolves them. */
    void complete() {
        if (getText().length() > 0 && !hasTrailingSeparator()) {
            setSelection(getText().length());
            createToken();
        }
    }

    /** Resolves the typed chips against the address book. */
    void runDeferred() {
        replacementTask = new RecipientResolveTask(this).execute();
    }

    @Override
    public void onEditorAction(int actionCode) {
        handler.post(new CallbackRunnable(this));
        super.onEditorAction(actionCode);
    }

    /** A chip picked in a chip's popup becomes the one being edited. */
    void onItemSelected(ParticipantSpan span) {
        commitPending();
        if (span instanceof SpanMarker) {
            span.setSelected(true);
            pendingToken = (SpanMarker) span;
        }
    }

    static ParticipantSpan createSpan(CompletionHost host, CloudItem item, int position, boolean selected, boolean noChip) {
        SpanMarker marker = host.newMarker(item);
        marker.setSelected(selected);
        return marker;
    }

    /** The entry only if it can be a chip: it has a valid key. */
    static CloudItem filterEntry(CompletionHost host, CloudItem item) {
        return item != null && CloudItem.isValidKey(item.getKey()) ? item : null;
    }

    static String normalizeAddress(CompletionHost host, String address) {
        return host.normalizeKey(address);
    }

    ParticipantSpan[] getSortedRecipients() {
        ParticipantSpan[] spans = getSpannable().getSpans(0, getText().length(), SpanMarker.class);
        Arrays.sort(spans, new SpanStartComparator(this, getSpannable()));
        return spans;
    }

    String getLookupAddress(CloudItem item) {
        return normalizeKey(item.getAddress());
    }

    String getLookupKey(CloudItem item) {
        return normalizeKey(item.getKey());
    }

    String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase();
    }

    String getParticipantText(CloudItem item) {
        return item.getDisplayText() + " ";
    }

    CloudItem pickBestMatch(CloudItem item) {
        return filterEntry(this, item);
    }

    boolean isDetached() {
        return !isAttachedToWindow();
    }

    /** Resolves the given chips (those typed or added without a contact). */
    void resolve(ArrayList<ParticipantSpan> spans) {
        new SpannableResolver(this).execute(spans);
    }
}
