/*
 * Turns the fields of an ADTS frame header into an AacConfig by passing each raw field through a
 * small lookup table. parseAdtsHeader is the only entry point. The private helpers are pure
 * functions that take the MPEG-4 flag derived from mpegVersion plus one raw value, and return 0
 * for values outside their tables (15 for the rate-to-index lookup). No state is kept between
 * calls.
 */
package unnamed;

class AacHeaderParser {

    public static AacConfig parseAdtsHeader(AdtsFrame frame) {
        AacConfig config = new AacConfig();
        // A version field of 0 selects the MPEG-4 variants of the lookups; any other value counts
        // as non-MPEG-4.
        boolean mpeg4 = isZeroValue(frame.mpegVersion);
        config.mpeg4 = mpeg4;
        // audioObjectType comes from the profile field: profile 0..2 gives 1..3, profile 3 gives 4
        // only when mpeg4, and anything else gives 0.
        config.audioObjectType = channelCountFromValue(mpeg4, frame.profile);
        config.samplingFrequencyIndex = frame.samplingFrequencyIndex;
        config.samplingFrequency = samplingRateFromIndex(mpeg4, frame.samplingFrequencyIndex);
        config.channelConfig = frame.channelConfig;
        config.channelCount = toChannelCount(mpeg4, frame.channelConfig);
        // audioProfile is derived from channelConfig, not from the profile field, and scales the
        // buffer size below; channelConfig 0 yields 0 and so a bufferSize of 0.
        config.audioProfile = toAudioProfile(mpeg4, frame.channelConfig);
        // 2047, with all eleven bits set, is copied through unscaled instead of being multiplied.
        if (frame.bufferFullness != 2047) {
            // Example: fullness 100 with channelConfig 2 gives 100 * (2 * 32) = 6400 and a cap of
            // min(254, 100) = 100; because this cap never exceeds 254, a cap of 255 comes only
            // from the 2047 branch.
            config.bufferSize = frame.bufferFullness * (config.audioProfile * 32);
            config.bufferFullnessValue = frame.bufferFullness;
            config.bufferFullnessCap = Math.min(254, frame.bufferFullness);
        } else {
            config.bufferSize = 2047;
            config.bufferFullnessValue = 2047;
            config.bufferFullnessCap = 255;
        }
        config.valid = true;
        // The extension rate is double the base rate, mapped back to an index: 22050 gives 44100
        // and index 4, 96000 gives 192000 and falls to 15, and an unknown base index gives rate 0,
        // which doubles to 0 and also yields 15.
        config.extensionSamplingRate = config.samplingFrequency * 2;
        config.extensionSamplingIndex = samplingIndexFromRate(mpeg4, config.extensionSamplingRate);
        return config;
    }

    private static boolean isZeroValue(int i) {
        return i == 0;
    }

    /**
     * Index 12 maps to 7350 only for MPEG-4; index 12 without MPEG-4, indices above 12 and
     * negative indices all return 0.
     */
    private static int samplingRateFromIndex(boolean z, int i) {
        switch (i) {
            case 0:
                return 96000;
            case 1:
                return 88200;
            case 2:
                return 64000;
            case 3:
                return 48000;
            case 4:
                return 44100;
            case 5:
                return 32000;
            case 6:
                return 24000;
            case 7:
                return 22050;
            case 8:
                return 16000;
            case 9:
                return 12000;
            case 10:
                return 11025;
            case 11:
                return 8000;
            case 12:
                if (z) {
                    return 7350;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Inverse of samplingRateFromIndex for the listed rates; 7350 maps to 12 only for MPEG-4, and
     * any rate not in the table, including 0, returns 15.
     */
    private static int samplingIndexFromRate(boolean z, int i) {
        switch (i) {
            case 7350:
                if (z) {
                    return 12;
                }
                return 15;
            case 8000:
                return 11;
            case 11025:
                return 10;
            case 12000:
                return 9;
            case 16000:
                return 8;
            case 22050:
                return 7;
            case 24000:
                return 6;
            case 32000:
                return 5;
            case 44100:
                return 4;
            case 48000:
                return 3;
            case 64000:
                return 2;
            case 88200:
                return 1;
            case 96000:
                return 0;
            default:
                return 15;
        }
    }

    /**
     * Example: i = 2 returns 3; i = 3 returns 4 when z is true and 0 otherwise; i = -1 or 5
     * returns 0.
     */
    private static int channelCountFromValue(boolean z, int i) {
        if (i < 0 || i > 2) {
            return (z && i == 3) ? 4 : 0;
        }
        return i + 1;
    }

    /**
     * Accepts configurations 1 through 7 whatever z is; 0, negatives and values above 7 fail.
     */
    static boolean hasValidChannels(boolean z, int i) {
        if (i > 0 && i <= 7) {
            return true;
        }
        return false;
    }

    /**
     * Values 1..4 and 7 map to themselves, 5 and 6 both collapse to 5, and anything else
     * (including 0) gives 0; z is not consulted.
     */
    private static int toAudioProfile(boolean z, int i) {
        switch (i) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
            case 6:
                return 5;
            case 7:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Values 1..6 map to the same count, 7 maps to 8, and anything else gives 0; z is not
     * consulted.
     */
    private static int toChannelCount(boolean z, int i) {
        switch (i) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 8;
            default:
                return 0;
        }
    }

}
