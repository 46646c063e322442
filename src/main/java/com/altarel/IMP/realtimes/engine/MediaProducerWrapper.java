/*
 * Carries one media producer together with a tag naming its kind, so different producers can
 * travel through a single type. Each constructor sets the tag and exactly one matching field, and
 * leaves the other fields null. getProducer() switches on the tag to return that field, and
 * getProducerName() builds a log label from the tag.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaPlayer;

public class MediaProducerWrapper
{
    public enum MediaProducerType
    {
        visualExtractor,
        audioExtractor,
        mediaPlayer,
        audioPlayer,
        audioRecorder,
        compositionEngine,
        compositionPlayer,
        compositionEncoder,
    }

    private AudioPlayer audioPlayer;
    private VisualExtractor visualExtractor;
    private MediaPlayer mediaPlayer;
    private CompositionEngine compositionEngine;
    private CompositionPlayer compositionPlayer;
    private CompositionEncoder compositionEncoder;
    private AudioRecorder audioRecorder;

    /**
     * Set only by a constructor and never changed; it selects which field getProducer() returns.
     */
    private MediaProducerType producerType;

    public MediaProducerWrapper(VisualExtractor visualExtractor)
    {
        producerType = MediaProducerType.visualExtractor;

        this.visualExtractor = visualExtractor;
    }

    /**
     * Kinds with no case in this switch, such as audioExtractor, fall through to null.
     */
    public Object getProducer()
    {
        switch (producerType)
        {
            case visualExtractor:
                return this.visualExtractor;
            case mediaPlayer:
                return this.mediaPlayer;
            case audioPlayer:
                return this.audioPlayer;
            case compositionEngine:
                return this.compositionEngine;
            case compositionPlayer:
                return this.compositionPlayer;
            case compositionEncoder:
                return this.compositionEncoder;
            case audioRecorder:
                return this.audioRecorder;
        }

        return null;
    }

    public MediaProducerType getProducerType()
    {
        return producerType;
    }

    public MediaProducerWrapper(AudioPlayer audioPlayer)
    {
        producerType = MediaProducerType.audioPlayer;

        this.audioPlayer = audioPlayer;
    }

    public MediaProducerWrapper(CompositionPlayer compositionPlayer)
    {
        producerType = MediaProducerType.compositionPlayer;

        this.compositionPlayer = compositionPlayer;
    }

    public MediaProducerWrapper(CompositionEncoder compositionEncoder)
    {
        producerType = MediaProducerType.compositionEncoder;

        this.compositionEncoder = compositionEncoder;
    }

    public MediaProducerWrapper(AudioRecorder audioRecorder)
    {
        producerType = MediaProducerType.audioRecorder;

        this.audioRecorder = audioRecorder;
    }

    /** Names the producer in logs: its kind, and for an extractor its track tag. */
    public String getProducerName()
    {
        // Only the visualExtractor kind appends the extractor's log tag, giving "visualExtractor"
        // followed by a space and the tag; every other kind yields just the constant name, for
        // example "audioPlayer".
        if (producerType == MediaProducerType.visualExtractor && visualExtractor != null)
        {
            return producerType.name() + " " + visualExtractor.getLogTag();
        }
        return producerType.name();
    }
}
