package com.altarel.IMP.ui.view;

import android.view.KeyEvent;

/**
 * A view or controller that handles the back key itself: isBackKeyEvent tells which key events
 * count as back, onBackKey handles one (true when consumed), and markBackSkipped makes it let the
 * next back key pass.
 */
public interface ViewListener {
    boolean isBackKeyEvent(int code, KeyEvent event);

    boolean markBackSkipped(Object context);

    boolean onBackKey(int code, KeyEvent event);
}
