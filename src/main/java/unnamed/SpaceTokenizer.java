/*
 * Splits text into tokens at spaces and newlines for a MultiAutoCompleteTextView, and ends a
 * completed token with a single space while keeping its spans.
 */
package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    final SpannableHost host;

    SpaceTokenizer(SpannableHost host)
    {
        this.host = host;
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor)
    {
        int i = cursor;

        // A separator right before the cursor is stepped over first, so a cursor just after a
        // finished word still finds that word: in "ab cd " with cursor 6 the scan starts at 5 and
        // returns 3.
        if(i > 0 )
        {
            char c = text.charAt(i - 1);
            if (c == ' ' || c == '\n')
                i--;
        }

        while (i > 0)
        {
            char c = text.charAt(i - 1);
            if (c == ' ' || c == '\n')
            {
                break;
            }
            else
            {
                i--;
            }
        }

        return i;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor)
    {
        int len = text.length();

        // Returns the index of the first separator at or after the cursor, or the text length if
        // there is none.
        for (int i = cursor; i < len; i++)
        {
            char c = text.charAt(i);

            if (c == ' ' || c == '\n')
            {
                return i;
            }
        }

        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence text)
    {
        int i = text.length();
        boolean foundSpace = false;
        if(i > 0) {
            char c = text.charAt(i - 1);
            if (c == ' ' || c == '\n')
                foundSpace = true;
        }
        if (!foundSpace)
        {
            // Spans are copied onto the new string so that styling on the completed token survives
            // the added space.
            if (text instanceof Spanned)
            {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                return sp;
            }
            else
            {
                return text + " ";
            }
        }
        else
        {
            return text;
        }
    }

}
