package com.altarel.IMP.activity.stickeredphotoeditor;

import android.content.Context;
import android.view.GestureDetector;

import com.altarel.IMP.activity.photocollageeditor.TouchHandler;

/**
 * The platform's tap, scroll, fling and long-press detector as a touch handler of the editor.
 */
public class LongPressGestureDetector extends GestureDetector implements TouchHandler {
    public LongPressGestureDetector(Context context, GestureDetector.OnGestureListener listener) {
        super(context, listener);
        if (listener instanceof GestureDetector.OnDoubleTapListener) {
            setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) listener);
        }
    }
}
