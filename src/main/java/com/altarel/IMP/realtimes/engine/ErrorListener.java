package com.altarel.IMP.realtimes.engine;

/** Told of a media producer's failure: the error code and the time (ms) or detail it came at. */
public interface ErrorListener {
    boolean onError(MediaProducerWrapper mediaProducer, int what, long extra);
}
