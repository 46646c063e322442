package unnamed;

import android.content.Context;
import android.ex.chips.ContactsRecipientEditTextView;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;

import java.util.ArrayList;

/**
 * A chips-style recipient field for CloudItem recipients: typed addresses ended with a space or
 * ';' become chips (SpanMarker spans over the recipient's text); removing a chip's text removes the
 * recipient. Listeners hear of each recipient added or removed. Its helpers are TokenTextWatcher,
 * SpaceTokenizer, OwnedImageSpan and DismissHandler.
 */
public class SpannableHost extends ContactsRecipientEditTextView {
    /** Hears of chips added and removed. */
    interface TokenListener {
        void onTokenAdded(CloudItem item);

        void onTokenRemoved(CloudItem item);
    }

    static final int DISMISS_WHAT = 1;

    final SpaceTokenizer tokenizer;
    Validator validator;
    TokenListener listener;
    /** The chip selected for editing; typing commits it. */
    SpanMarker pendingToken;
    /** A span standing for recipients not shown while the field is shrunk. */
    Object placeholderSpan;
    TokenTextWatcher tokenWatcher;
    final Handler handler;
    boolean chipsDisabled;
    ArrayList<ParticipantSpan> extraSpans;
    AsyncTask<?, ?, ?> replacementTask;
    private boolean handlingSpan;
    private boolean shrinkOnFocusLoss = true;
    private boolean hideKeyboardOnFocusChange = true;

    public SpannableHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        tokenizer = new SpaceTokenizer(this);
        setTokenizer(tokenizer);
        handler = new DismissHandler(this);
    }

    @Override
    public void setValidator(Validator validator) {
        super.setValidator(validator);
        this.validator = validator;
    }

    public void setOnFocusListShrinkRecipients(boolean shrink) {
        shrinkOnFocusLoss = shrink;
    }

    public void setHideSoftKeyboardOnFocusChange(boolean hide) {
        hideKeyboardOnFocusChange = hide;
    }

    public void setDelegate(final RecipientDelegate delegate) {
        listener = delegate == null ? null : new TokenListener() {
            public void onTokenAdded(CloudItem item) {
                delegate.onRecipientAdded(item);
            }

            public void onTokenRemoved(CloudItem item) {
                delegate.onRecipientRemoved(item);
            }
        };
    }

    public void setDelegate(final CloudListener delegate) {
        listener = delegate == null ? null : new TokenListener() {
            public void onTokenAdded(CloudItem item) {
                delegate.addRecipient(item);
            }

            public void onTokenRemoved(CloudItem item) {
                delegate.removeRecipient(item);
            }
        };
    }

    Spannable getSpannable() {
        return getText();
    }

    boolean isHandlingSpan() {
        return handlingSpan;
    }

    static boolean isCompletionPending(SpannableHost host, SpanMarker marker) {
        return marker != null && marker.isSelected() && host.getSpannable().getSpanStart(marker) != -1;
    }

    /** Ends editing of the selected chip. */
    void commitPending() {
        if (pendingToken != null) {
            pendingToken.setSelected(false);
            pendingToken = null;
        }
    }

    void onTextAdded() {
        commitPending();
    }

    boolean hasTrailingSeparator() {
        Editable text = getText();
        int n = text.length();
        return n > 0 && (text.charAt(n - 1) == ' ' || text.charAt(n - 1) == ';');
    }

    /** Turns the address typed before the cursor into a chip. */
    void createToken() {
        Editable text = getText();
        int end = getSelectionEnd();
        while (end > 0 && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == ';')) {
            end--;
        }
        int start = tokenizer.findTokenStart(text, end);
        if (start >= end || text.getSpans(start, end, SpanMarker.class).length > 0) {
            return;
        }
        String token = text.subSequence(start, end).toString().trim();
        if (!isValidAddress(token)) {
            return;
        }
        CloudItem item = CloudItem.fromContact(token, 0, token, 0, null, CloudItem.TEMPORARY_CONTACT_ID,
                CloudItem.TEMPORARY_CONTACT_ID, null);
        int replaceEnd = Math.min(text.length(), getSelectionEnd());
        handlingSpan = true;
        try {
            text.replace(start, replaceEnd, chipText(item));
            setSelection(text.length());
        } finally {
            handlingSpan = false;
        }
        if (listener != null) {
            listener.onTokenAdded(item);
        }
    }

    boolean isValidAddress(String token) {
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        if (validator != null) {
            return validator.isValid(token);
        }
        return Patterns.EMAIL_ADDRESS.matcher(token).matches() || Patterns.PHONE.matcher(token).matches();
    }

    /** The recipient's text with its chip span, and a separator after it. */
    CharSequence chipText(CloudItem item) {
        String display = item.getDisplayText().trim();
        SpannableString s = new SpannableString(display + " ");
        s.setSpan(newMarker(item), 0, display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    SpanMarker newMarker(CloudItem item) {
        Paint paint = getPaint();
        Drawable chip = new ColorDrawable(0xFFDDDDDD);
        chip.setBounds(0, 0, (int) paint.measureText(item.getDisplayText()) + 16, (int) (-paint.ascent() + paint.descent()));
        return new SpanMarker(chip, item);
    }

    /** Adds a chip for the recipient at the end of the field. */
    public void addRecipient(CloudItem item) {
        Editable text = getText();
        handlingSpan = true;
        try {
            if (text.length() > 0 && !hasTrailingSeparator()) {
                text.append(' ');
            }
            text.append(chipText(item));
            setSelection(text.length());
        } finally {
            handlingSpan = false;
        }
        if (listener != null) {
            listener.onTokenAdded(item);
        }
    }

    /**
     * With this field's listener set (the dialogs that take contacts), an address the base field
     * commits (typed, then a comma or done) becomes one of this field's recipients, so the listener
     * hears of it and getRecipients holds it; otherwise the base field's own chips are made.
     */
    @Override
    public boolean commitTypedText() {
        if (listener == null) {
            return super.commitTypedText();
        }
        int before = getRecipients().size();
        createToken();
        return getRecipients().size() > before;
    }

    /** A picked suggestion (the adapter hands contacts) replaces the typed text with its chip. */
    @Override
    protected void pickSuggestion(Object item) {
        if (!(item instanceof CloudItem)) {
            super.pickSuggestion(item);
            return;
        }
        Editable text = getText();
        handlingSpan = true;
        try {
            int end = getSelectionEnd();
            text.delete(tokenizer.findTokenStart(text, end), end);
        } finally {
            handlingSpan = false;
        }
        addRecipient((CloudItem) item);
    }

    /** Removes the chips of this recipient (matched by address). */
    public void removeRecipient(CloudItem item) {
        Editable text = getText();
        for (SpanMarker marker : text.getSpans(0, text.length(), SpanMarker.class)) {
            CloudItem p = marker.getParticipant();
            if (p == item || (p.getKey() != null && p.getKey().equals(item.getKey()))) {
                int start = text.getSpanStart(marker);
                int end = Math.min(text.length(), text.getSpanEnd(marker) + 1);
                text.removeSpan(marker);
                handlingSpan = true;
                try {
                    text.delete(start, end);
                } finally {
                    handlingSpan = false;
                }
                if (listener != null) {
                    listener.onTokenRemoved(p);
                }
            }
        }
    }

    public void addRecipientChip(CloudItem item) {
        addRecipient(item);
    }

    public void removeRecipientChip(CloudItem item) {
        removeRecipient(item);
    }

    /** The recipients of all chips, in text order. */
    public ArrayList<CloudItem> getRecipients() {
        Editable text = getText();
        SpanMarker[] markers = text.getSpans(0, text.length(), SpanMarker.class);
        java.util.Arrays.sort(markers, new java.util.Comparator<SpanMarker>() {
            public int compare(SpanMarker a, SpanMarker b) {
                return getText().getSpanStart(a) - getText().getSpanStart(b);
            }
        });
        ArrayList<CloudItem> items = new ArrayList<CloudItem>();
        for (SpanMarker m : markers) {
            items.add(m.getParticipant());
        }
        return items;
    }

    boolean shrinksOnFocusLoss() {
        return shrinkOnFocusLoss;
    }

    boolean hidesKeyboardOnFocusChange() {
        return hideKeyboardOnFocusChange;
    }
}
