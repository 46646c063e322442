package com.altarel.IMP.realtimes.engine;

/** Told when a seek of a media producer has completed. */
public interface CompositionChangeListener {
    void onSeekComplete(MediaProducerWrapper mediaProducer);
}
