/*
 * Holds one fixed table of shorts and turns it into a String on request. It takes entries at gaps
 * that keep growing and subtracts a repeating shift from each one. Every method is static, and
 * nothing changes after the class is loaded.
 */
package unnamed;

public class EncodedStringTable {

	private static EncodedStringTable instance = null;

	private final static short[] encodedChars = {
		83, 123, 32, 126, -101, -86, 122, -65, -85, 110, 112, 24, 89, -99, 88, 82, 5, 113,
		119, -14, 51, 129, -33, 118, 100, -43, -23, -74, 124, 67, 50, 38, 90, 7, 23, 28, 119, 41, -19, -26, -20, 39,
		-74, -7, 49, 128, 33, -54, -62, -31, -30, 104, -20, -59, -94, 118, -68, 103, 20, -93, 70, 66, -118, 102, 79,
		99, 125, -124, -58, 64, -16, -65, -47, 89, 7, -77, -55, -54, 84, -126, -18, 67, 6, 83, -3, -57, -25, -6,
		-83, 48, -25, 129, -14, 106, -112, -101, 120, -120, -31, 31, 45, 64, 36, 66, -90, 111, -113, 113, -86, 43,
		93, -81, 126, -70, 102, 115, -54, -34, 120, -33, 136, -57, 50, -99, -13, 45, 14, 3, 88, 84, 118, 9, -5, -32,
		-80, 19, 126, 127, 45, 27, 123, -100, 79, 25, 104, 102, -58, 119, 73, -113, 11, -29, 127, 64, 119, -75, -37,
		58, 58, -69, 86, -20, 123, -65, 47, -125, 58, 86, 85, -103, -65, 66, -46, 0, 92, -48, 112, 13, 31, -125,
		-98, 39, -113, 25, 105, -106, 63, 123, 19, -42, 64, -5, 34, -29, -30, -61, 86, 71, -79, 127, 49, 43, -96,
		114, 74, 54, 1, -74, -55, -11, 65, -125, 75, -94, -90, 55, -61, -30, -86, 78, -11, 21, 40, 126, 31, -118,
		-32, 77, 83, 83, 70
	};

	public static String getString() {
		return decode(encodedChars, encodedChars.length);
	}

	/**
	 * Reads entries at positions 0, 1, 3, 6, 10 and so on, each gap one larger than the last,
	 * until the position reaches len. Only the first succ slots of res are filled and turned into
	 * chars.
	 */
	public static String decode(short[] chars,int len){
		int i = 0;
		short[] res = new short[len];
		int succ = 0;
		int step;
		StringBuffer sb = null;

		// the gap between used entries grows by one after each character
		for(int pos=0;pos<len;pos=pos+step+1){
			short rv=chars[pos];
			step=identity(succ);
			// The k-th chosen entry has 18, 15 or 14 subtracted, depending on k mod 3, and is then
			// stored for the cast to char.
			res[succ] = (short)(rv - getShift(succ));
			succ++;
		}
		sb = new StringBuffer(res.length);

		for(;i<succ;i++) {
			sb.append((char)res[i]);
		}    

		return sb.toString();
	}

	/**
	 * Cycles 18, 15, 14 for i = 0, 1, 2, 3 and so on. The default branch is reached only for
	 * negative i, where Java's % gives a negative remainder, and the initial 14 is kept.
	 */
	public static short getShift(int i) {
		short shift = 14;
		switch(i%3) {
		case 0:
			shift = 18;
			break;
		case 1:
			shift = 15;
			break;
		case 2:
			shift = 14;
			break;
		default:
			break;
		}

		return shift;
	}

	/**
	 * decode uses this to set the next gap to the number of characters decoded so far.
	 */
	public static int identity( int val ) {
		return val;
	}
}
