package unnamed;

/**
 * Standard Base64 alphabet (A-Z, a-z, 0-9, +, /) with '=' padding.
 */
public final class Base642
{

    private Base642()
    {
    	
    }

    public static int encodedLength(int i)
    {
        // Rounds up to whole 4-character groups: 0 bytes give 0 characters, 4 bytes give 8.
        return (i + 2) / 3 * 4;
    }

    /**
     * i is the offset and j the length. Whole 3-byte groups are encoded first. A remainder of 1
     * byte gets "==" and a remainder of 2 bytes gets "=".
     */
    public static String encode(byte abyte0[], int i, int j)
    {
    	char chars[];
    	int byte0, i1, i2, i3, i4, l1, i5, j2, k1;
    	
        if(j < 0)
            throw new IndexOutOfBoundsException("Length is negative");
        chars = new char[encodedLength(j)];
        byte0 = 0;
        
        i1 = j % 3;
        int l;
        for(l = i + j - i1; i < l;)
        {
            i2 = i + 1;
            short word0 = (short)(abyte0[i] & 0xff);
            i3 = i2 + 1;
            i4 = word0 << 16 | (abyte0[i2] & 0xff) << 8;
            i = i3 + 1;
            // The 24-bit group is split into four 6-bit table indexes.
            l1 = i4 | abyte0[i3] & 0xff;
            j2 = byte0 + 1;
            chars[byte0] = (char)ENCODE_TABLE[l1 >>> 18];
            i5 = j2 + 1;
            chars[j2] = (char)ENCODE_TABLE[l1 >>> 12 & 0x3f];
            k1 = i5 + 1;
            chars[i5] = (char)ENCODE_TABLE[l1 >>> 6 & 0x3f];
            byte0 = k1 + 1;
            chars[k1] = (char)ENCODE_TABLE[l1 & 0x3f];
        }

        if(i1 > 0)
        {
            i2 = abyte0[i] & 0xff;
            i3 = byte0 + 1;
            chars[byte0] = (char)ENCODE_TABLE[i2 >>> 2];
            if(i1 == 1)
            {
                i4 = i3 + 1;
                chars[i3] = (char)ENCODE_TABLE[(i2 & 3) << 4];
                l1 = i4 + 1;
                chars[i4] = '=';
                i5 = l1 + 1;
                chars[l1] = '=';
            } else
            {
                l1 = abyte0[i + 1] & 0xff;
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
    
    
    static 
    {
    	int k, j;
    	byte byte0[];
    	byte byte2;
    	
    	 byte0 = new byte[64];
          j = 0;
          for(k = 65; k <= 90; k++)
              byte0[j++] = (byte)k;
          for(k = 97; k <= 122; k++)
              byte0[j++] = (byte)k;
          for(k = 48; k <= 57; k++)
              byte0[j++] = (byte)k;
          
          byte0[j++] = 43;
          byte0[j++] = 47;
          ENCODE_TABLE = byte0;
          // 123 entries cover up to 'z' (122). Characters outside the alphabet map to -1.
          byte0 = new byte[123];
          
          for(j = 0; j < byte0.length; j++)
              byte0[j] = -1;
          for(byte2 = 0; byte2 < ENCODE_TABLE.length; byte2++)
              byte0[ENCODE_TABLE[byte2]] = byte2;
          DECODE_TABLE = byte0;
          new Base642();
    }
}
