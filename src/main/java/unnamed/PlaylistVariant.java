/*
 * Holds one playlist variant's attributes and decides whether playback can use it.
 */
package unnamed;

class PlaylistVariant
{
    public boolean enabled;
    public int nominalBitrate;
    public String uri;
    public int lengthSeconds;
    public String keyUri;
    public int sequenceNumber;
    
    /**
     * Supported only with a bitrate of at least 100000 and no key URI; for example, 64000 is
     * rejected and logged.
     */
    public boolean isSupportedFormat() {
        boolean m_isSupportedFormat = false;
        if (this.nominalBitrate < 100000) {
            AppLog.debug("RP-RTSPProxy", "false isSupportedMediaFileFormat: m_nominalBitrate:" + this.nominalBitrate + "< CONFIG_HLS_MIN_SUPPORTED_PLAYLIST_BITRATE:" + 100000);
        }
        else if (this.keyUri == null) {
            m_isSupportedFormat = true;
        }
        return m_isSupportedFormat;
    }
}
