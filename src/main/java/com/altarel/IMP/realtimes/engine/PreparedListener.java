package com.altarel.IMP.realtimes.engine;

/** Told when a media producer is prepared. */
public interface PreparedListener {
    void onPrepared(MediaProducerWrapper mediaProducer, boolean startImmediately);
}
