package unnamed;

/**
 * NetworkType describes the network types with their related buffer sizes.
 */
public enum NetworkType {
	Type_3G(200 << 10, 100 << 10),	//200kBytes
	Type_4G(400 << 10, 300 << 10), 	//400kBytes
	Type_WiFi(800 << 10,400 << 10),	//800kBytes
	Type_Unknown(200 << 10, 100 << 10);
	
	private final long minBufferSize, maxBufferSize;
	
	/**
	 * The first argument is the maximum. For example, Type_4G gets max 400 << 10 = 409600 and min
	 * 300 << 10 = 307200 bytes.
	 */
	private NetworkType(long max, long min) {
		minBufferSize = min; 
		maxBufferSize = max;
	}
}
