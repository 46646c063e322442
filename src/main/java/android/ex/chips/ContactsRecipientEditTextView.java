/*
 * Turns recipients in a text field into chips. Each chip is a span over the recipient's address
 * and its comma, with a trailing space outside the span, and all chips sit before the text still
 * being typed. Entries arrive by a suggestion click, a typed comma or semicolon, or the Done key;
 * all of these end in addRecipientEntry, which appends the chip and tells the delegate, and
 * removeRecipientEntry does the reverse. getTypedText, replaceTypedToken and getRecipientEntries
 * find the chips by scanning spans, so the text itself holds all the state.
 */
package android.ex.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement for the chips library's recipient field: a MultiAutoCompleteTextView whose
 * recipients are chips. A suggestion picked from the adapter, or a typed address ended with a
 * comma, semicolon or the done key, becomes a chip; the delegate hears of each chip added or removed.
 */
public class ContactsRecipientEditTextView extends MultiAutoCompleteTextView {
    public interface Delegate {
        void onEntryAdded(RecipientEntry entry);

        void onEntryRemoved(RecipientEntry entry);
    }

    /** The chip drawn for one recipient. */
    public static class RecipientChip extends ReplacementSpan {
        private final RecipientEntry entry;

        public RecipientChip(RecipientEntry entry) {
            this.entry = entry;
        }

        public RecipientEntry getEntry() {
            return entry;
        }

        /**
         * Shows the display name, or the address when the name is null or empty.
         */
        private String label() {
            return TextUtils.isEmpty(entry.getDisplayName()) ? entry.getDestination() : entry.getDisplayName();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The label width plus 8 pixels of padding on each side. fm is left untouched, so the
            // line height stays the font's own.
            return (int) paint.measureText(label()) + 16;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The field's paint color is saved and restored, so the label and anything drawn later
            // use the original color.
            int color = paint.getColor();
            paint.setColor(0xFFDDDDDD);
            // The box runs from the line's top to its bottom and is as wide as getSize reports, so
            // measuring and drawing agree.
            canvas.drawRoundRect(new RectF(x, top, x + getSize(paint, text, start, end, null), bottom), 12, 12, paint);
            paint.setColor(color);
            canvas.drawText(label(), x + 8, y, paint);
        }
    }

    private Delegate delegate;

    public ContactsRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // RFC 822 tokenizing makes the dropdown filter only the part after the last separator.
        setTokenizer(new Rfc822Tokenizer());
        // A suggestion click hands the adapter's item to pickSuggestion, which ignores anything
        // that is not a RecipientEntry.
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickSuggestion(getAdapter().getItem(position));
            }
        });
        // Installs the wrapper below with no outer listener, so the Done key commits typed text
        // even when no caller ever sets a listener.
        setOnEditorActionListener(null);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public <T extends ListAdapter & android.widget.Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
    }

    /** Picking a suggestion makes a chip; the plain text replacement is not used. */
    @Override
    protected void replaceText(CharSequence text) {
    }

    @Override
    public void setOnEditorActionListener(final TextView.OnEditorActionListener l) {
        // Done consumes the event only when commitTypedText made a chip. Otherwise, and for every
        // other action, the caller's listener decides, and with no listener the event is left
        // unhandled.
        super.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && commitTypedText()) {
                    return true;
                }
                return l != null && l.onEditorAction(v, actionId, event);
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only single-character insertions are checked, and the bounds test keeps charAt inside
        // the text.
        if (lengthAfter == 1 && start + 1 <= text.length()) {
            char c = text.charAt(start);
            if ((c == ',' || c == ';') && getEditableText() != null) {
                // The separator is removed before committing, so it never stays in the field, even
                // when the typed text is not a valid address and no chip is made. This deletion
                // calls onTextChanged again with lengthAfter 0, so it does not recurse.
                getEditableText().delete(start, start + 1);
                commitTypedText();
            }
        }
    }

    /** A picked suggestion replaces the typed text with its chip. */
    protected void pickSuggestion(Object item) {
        if (item instanceof RecipientEntry) {
            replaceTypedToken((RecipientEntry) item);
        }
    }

    /** The text typed after the last chip. */
    public String getTypedText() {
        Editable text = getText();
        int from = 0;
        for (RecipientChip chip : text.getSpans(0, text.length(), RecipientChip.class)) {
            from = Math.max(from, text.getSpanEnd(chip));
        }
        return text.subSequence(from, text.length()).toString().trim();
    }

    /** Makes a chip of the typed address; false when nothing valid was typed. */
    public boolean commitTypedText() {
        String typed = getTypedText();
        if (typed.length() == 0) {
            return false;
        }
        // Only text matching the platform e-mail or phone pattern becomes a chip; the generated
        // entry gets the typed text for both of its arguments.
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(typed).matches() || Patterns.PHONE.matcher(typed).matches();
        if (!valid) {
            return false;
        }
        replaceTypedToken(RecipientEntry.constructGeneratedEntry(typed, typed));
        return true;
    }

    private void replaceTypedToken(RecipientEntry entry) {
        Editable text = getText();
        int from = 0;
        // This is the same scan as getTypedText. Deleting from the last chip's span end also drops
        // the space after it, and the new chip's text supplies that space again.
        for (RecipientChip chip : text.getSpans(0, text.length(), RecipientChip.class)) {
            from = Math.max(from, text.getSpanEnd(chip));
        }
        text.delete(from, text.length());
        addRecipientEntry(entry);
    }

    /** Adds the entry as a chip at the end of the field. */
    public void addRecipientEntry(RecipientEntry entry) {
        SpannableString chipText = new SpannableString(entry.getDestination() + ", ");
        chipText.setSpan(new RecipientChip(entry), 0, chipText.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        getText().append(chipText);
        // Moves the cursor past the new chip, so typing continues after it.
        setSelection(getText().length());
        if (delegate != null) {
            delegate.onEntryAdded(entry);
        }
    }

    /** Takes the entry's chip out of the field. */
    public void removeRecipientEntry(RecipientEntry entry) {
        Editable text = getText();
        for (RecipientChip chip : text.getSpans(0, text.length(), RecipientChip.class)) {
            // Matches by identity, not equality: only the exact object passed to addRecipientEntry
            // is removed. Every chip that matches is deleted and reported to the delegate.
            if (chip.getEntry() == entry) {
                int start = text.getSpanStart(chip);
                // Takes one character past the span to remove the trailing space, capped at the
                // text length.
                int end = Math.min(text.length(), text.getSpanEnd(chip) + 1);
                text.removeSpan(chip);
                text.delete(start, end);
                if (delegate != null) {
                    delegate.onEntryRemoved(entry);
                }
            }
        }
    }

    public List<RecipientEntry> getRecipientEntries() {
        List<RecipientEntry> list = new ArrayList<RecipientEntry>();
        Editable text = getText();
        // Only chips are returned; text still being typed is not an entry until it is committed.
        for (RecipientChip chip : text.getSpans(0, text.length(), RecipientChip.class)) {
            list.add(chip.getEntry());
        }
        return list;
    }
}
