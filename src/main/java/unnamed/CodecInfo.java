/*
 * Carries video and audio codec flags that HelixMetadata.getCodecInfo fills in.
 */
package unnamed;

public class CodecInfo 
{
	int videoCodec = 16384;
	int audioCodec = 16384;

	public int getVideoCodec() {
		return videoCodec;
	}
	public int getAudioCodec() {
		return audioCodec;
	}
}
