package com.altarel.IMP.activity.stickeredphotoeditor;

import android.content.Context;
import android.view.ScaleGestureDetector;

import com.altarel.IMP.activity.photocollageeditor.TouchHandler;

/**
 * The platform's pinch detector as a touch handler of the editor.
 */
public class QuickScaleDetector extends ScaleGestureDetector implements TouchHandler {
    public QuickScaleDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
        super(context, listener);
    }
}
