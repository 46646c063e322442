package com.altarel.IMP.ui.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;

import unnamed.ItemFilter;
import unnamed.CompletionHost;

public class ShareRecipientEditTextView extends CompletionHost {

    private ItemFilter softKeyboardListener;

    public ShareRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A threshold of 1 starts matching after one typed character.
        setThreshold(1);
        setOnFocusListShrinkRecipients(false);
        setHideSoftKeyboardOnFocusChange(false);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed only when a listener is set and accepts this view; otherwise the IME
        // handles it. Other keys are left to the default pre-IME handling, so the IME sees them
        // first.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return softKeyboardListener != null && softKeyboardListener.accept(this);
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setSoftKeyboardListener(ItemFilter softKeyboardListener) {
        this.softKeyboardListener = softKeyboardListener;
    }
}
