/*
 * Encodes bytes as standard Base64 text with the A–Z, a–z, 0–9, '+' and '/' alphabet built in the
 * static block; encode sizes its output with encodedLength and fills it in one pass.
 */
package unnamed;

public final class Base642
{

    private Base642()
    {
    	
    }

    /**
     * Rounds up to whole 4-character groups, e.g. 5 bytes give (5 + 2) / 3 * 4 = 8 characters,
     * padding included.
     */
    public static int encodedLength(int length)
    {
        return (length + 2) / 3 * 4;
    }

    /**
     * Whole 3-byte groups are encoded first. A remainder of 1
     * byte gets "==" and a remainder of 2 bytes gets "=".
     */
    public static String encode(byte data[], int offset, int length)
    {
    	char chars[];
    	int out, remainder, i2, i3, i4, l1, i5, j2, k1;
    	
        if(length < 0)
            throw new IndexOutOfBoundsException("Length is negative");
        chars = new char[encodedLength(length)];
        out = 0;
        
        remainder = length % 3;
        int end;
        // The loop stops before the 1 or 2 leftover bytes; each pass packs three bytes into a
        // 24-bit value and emits its four 6-bit parts, most significant first.
        for(end = offset + length - remainder; offset < end;)
        {
            i2 = offset + 1;
            short word0 = (short)(data[offset] & 0xff);
            i3 = i2 + 1;
            i4 = word0 << 16 | (data[i2] & 0xff) << 8;
            offset = i3 + 1;
            l1 = i4 | data[i3] & 0xff;
            j2 = out + 1;
            chars[out] = (char)ENCODE_TABLE[l1 >>> 18];
            i5 = j2 + 1;
            chars[j2] = (char)ENCODE_TABLE[l1 >>> 12 & 0x3f];
            k1 = i5 + 1;
            chars[i5] = (char)ENCODE_TABLE[l1 >>> 6 & 0x3f];
            out = k1 + 1;
            chars[k1] = (char)ENCODE_TABLE[l1 & 0x3f];
        }

        // For 4 input bytes the loop writes 4 characters and this branch writes the other 4: two
        // from the last byte plus two padding marks, filling the 8 slots encodedLength reserved.
        if(remainder > 0)
        {
            i2 = data[offset] & 0xff;
            i3 = out + 1;
            chars[out] = (char)ENCODE_TABLE[i2 >>> 2];
            if(remainder == 1)
            {
                i4 = i3 + 1;
                chars[i3] = (char)ENCODE_TABLE[(i2 & 3) << 4];
                l1 = i4 + 1;
                chars[i4] = '=';
                i5 = l1 + 1;
                chars[l1] = '=';
            } else
            {
                l1 = data[offset + 1] & 0xff;
                j2 = i3 + 1;
                chars[i3] = (char)ENCODE_TABLE[(byte) ((i2 << 4 | l1 >>> 4) & 0x3f)];
                k1 = j2 + 1;
                chars[j2] = (char)ENCODE_TABLE[(l1 & 0xf) << 2];
                i5 = k1 + 1;
                chars[k1] = '=';
            }
        }
        
        return new String(chars);
    }

    private static final byte ENCODE_TABLE[];
    private static final byte DECODE_TABLE[];
    
    
    /**
     * Builds the 64-entry alphabet from character code ranges, then an inverse table of 123
     * entries for codes 0 to 122, where each alphabet character maps to its index and every other
     * code to -1.
     */
    static 
    {
    	int c, j;
    	byte table[];
    	byte index;
    	
    	 table = new byte[64];
          j = 0;
          for(c = 65; c <= 90; c++)
              table[j++] = (byte)c;
          for(c = 97; c <= 122; c++)
              table[j++] = (byte)c;
          for(c = 48; c <= 57; c++)
              table[j++] = (byte)c;
          
          table[j++] = 43;
          table[j++] = 47;
          ENCODE_TABLE = table;
          table = new byte[123];
          
          for(j = 0; j < table.length; j++)
              table[j] = -1;
          for(index = 0; index < ENCODE_TABLE.length; index++)
              table[ENCODE_TABLE[index]] = index;
          DECODE_TABLE = table;
          new Base642();
    }
}
