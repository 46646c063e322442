package com.altarel.IMP.realtimes.engine;

/**
 * The loop of an offscreen render (the encoder): called before each frame is drawn so that the
 * output of the previous frames is drained first.
 */
public interface RenderLoop {
    void prepareFrame();
}
