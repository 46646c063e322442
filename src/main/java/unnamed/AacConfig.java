package unnamed;

/**
 * The audio configuration read from an ADTS header (AacHeaderParser) and written into the
 * decoder-specific config and RTP timing (AacPayloadWriter). An ADTS frame holds 1024 samples.
 * sbr is set only for HE-AAC, which ADTS headers do not signal.
 */
class AacConfig {
    public boolean mpeg4;
    public boolean valid;
    public boolean sbr;
    public int audioObjectType;
    public int samplingFrequencyIndex;
    public int samplingFrequency;
    public int channelConfig;
    public int channelCount;
    public int audioProfile;
    public int bufferSize;
    public int bufferFullnessValue;
    public int bufferFullnessCap;
    public int extensionSamplingRate;
    public int extensionSamplingIndex;
    public int samplesPerFrame = 1024;
}
