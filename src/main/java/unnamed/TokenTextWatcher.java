/*
 * Turns edits in the host's text into tokens. When the text becomes empty, it removes every
 * SpanMarker span and the placeholder span. Otherwise, unless the host is handling a span, it
 * first commits a pending completion and then makes a token when the character before the cursor
 * is ';' or a space. A deletion at a span removes the whole token and tells the listener, and an
 * insertion calls onTextAdded.
 */
package unnamed;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;

class TokenTextWatcher implements TextWatcher {
	final SpannableHost tokenEditText;
	
	TokenTextWatcher(SpannableHost host) {
		super();
		
		this.tokenEditText = host;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (TextUtils.isEmpty(s)) {
			Spannable spannable = this.tokenEditText.getSpannable();
			
			// The span range covers the host's whole current text, so every marker is removed.
			for (SpanMarker marker: spannable.getSpans(0, tokenEditText.getText().length(), SpanMarker.class)) {
				spannable.removeSpan(marker);
			}
			
			if (this.tokenEditText.placeholderSpan != null) {
				spannable.removeSpan(this.tokenEditText.placeholderSpan);
			}
		}
		else {
			if (this.tokenEditText.isHandlingSpan()) {
				// no processing while a span is being handled
			}
			else {
				if (this.tokenEditText.pendingToken != null) {
					// The pending token may still need to be recognized
					SpanMarker marker = this.tokenEditText.pendingToken;
					
					// The cursor is shown and moved to the end of the text before commitPending
					// runs.
					if (SpannableHost.isCompletionPending(this.tokenEditText, marker)) {
						SpannableHost host = this.tokenEditText;
						host.setCursorVisible(true);						
						host.setSelection(host.getText().length());
						host.commitPending();
					}
				}
				// Text of one character never produces a token here.
				if (s.length() > 1) {
					char character;
					int pos;
					
					// Reads the character just before the cursor, or the first character when the
					// cursor is at 0; for text "ab;" with the cursor at 3, index 2 gives ';'.
					if (this.tokenEditText.getSelectionEnd() == 0) {
						pos = 0;
					}					
					else {
						pos = this.tokenEditText.getSelectionEnd() - 1;
					}
					
					if (pos != this.tokenEditText.length() - 1) {
						character = s.charAt(pos); // it's not the last character
					}
					else {
						character = s.charAt(this.tokenEditText.length() - 1);
					}
															
					if (character == ';' || character == ' ') {
						this.tokenEditText.createToken();
					}
					else if (character == ' '){
						if (!this.tokenEditText.hasTrailingSeparator()) {
							String text = this.tokenEditText.getText().toString();
							int start = this.tokenEditText.tokenizer.findTokenStart(text, this.tokenEditText.getSelectionEnd());
							int end = this.tokenEditText.tokenizer.findTokenEnd(text, start);
							String token = text.substring(start, end);
							
							if (!TextUtils.isEmpty(token) && this.tokenEditText.validator != null) {
								if (this.tokenEditText.validator.isValid(token)) {
									this.tokenEditText.createToken();
								}
							}
						}
					}
				}
			}
			
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// before > count means the edit removed more characters than it inserted.
		if (before > count) {
			int cursorPos = this.tokenEditText.getSelectionStart();
			SpanMarker[] spans = this.tokenEditText.getSpannable().getSpans(cursorPos, cursorPos, SpanMarker.class);
			
			if (spans.length > 0) {
				Editable text = this.tokenEditText.getText();
				int tokenStart = this.tokenEditText.tokenizer.findTokenStart(text, cursorPos);
				// One past findTokenEnd's result, so the character after the token is deleted too;
				// the value is clamped so that delete never runs past the end.
				int tokenEnd = 1 + this.tokenEditText.tokenizer.findTokenEnd(text, tokenStart);
				
				if (tokenEnd > text.length()) {
					tokenEnd = text.length();
				}

	            text.delete(tokenStart, tokenEnd);
	            
	            // Only the first span at the cursor is removed, after its text has been deleted,
	            // and its participant is what the listener receives.
	            this.tokenEditText.getSpannable().removeSpan(spans[0]);
	            if (this.tokenEditText.listener != null) {
	            	this.tokenEditText.listener.onTokenRemoved(spans[0].getParticipant());
	            }
			}
		}
		else if (count > before) {
			this.tokenEditText.onTextAdded();
		}
	}
}
