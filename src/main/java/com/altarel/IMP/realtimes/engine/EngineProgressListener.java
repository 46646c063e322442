package com.altarel.IMP.realtimes.engine;

import android.graphics.Bitmap;

/** Receives the last frame the engine drew, when the engine reports its progress. */
public interface EngineProgressListener {
    void onLastFrameSaved(Bitmap image);
}
