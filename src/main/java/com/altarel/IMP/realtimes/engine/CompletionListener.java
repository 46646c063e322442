package com.altarel.IMP.realtimes.engine;

/** Told when a media producer has played to its end. */
public interface CompletionListener {
    void onCompletion(MediaProducerWrapper mediaProducer);
}
