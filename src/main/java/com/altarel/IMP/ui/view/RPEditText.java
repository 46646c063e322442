package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import unnamed.ItemFilter;

public class RPEditText extends EditText {

    private ItemFilter softKeyboardListener;

    public RPEditText(Context context) {
        super(context);
    }

    public RPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RPEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
