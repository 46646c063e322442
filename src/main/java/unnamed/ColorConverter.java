/*
 * Converts a decoded YUV 4:2:0 frame held in a byte array into planar output (Y, then all U, then
 * all V) or, for some inputs, semi-planar output (Y, then interleaved UV). convert checks the
 * input format from a DecoderOutputFormat and the requested output format against the two lists,
 * then dispatches on the input format to one of five private converters. Each converter reads
 * display size, and for tiled input the grid dimensions, checks buffer lengths, copies luma lines
 * and then chroma lines, and returns a boolean. The tiled converters gather interleaved UV first
 * and split it afterwards; alignTo and tileIndex supply their arithmetic.
 */
package unnamed;

import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

/**
 * Has only static members, so it is used without creating an instance.
 */
public class ColorConverter {

    /**
     * Input color-format codes accepted by convert; the three raw numbers are routed to the tiled
     * converters and the two named constants to the linear converters. A code added here without a
     * matching case in convert passes the check and then makes convert return false.
     */
    public static final int[] SUPPORTED_INPUT_FORMATS = new int[]{
            2141391875
            ,2141192192
            ,2130706433
            , MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
            , MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};

    /**
     * Output codes accepted by convert. convertYuv420Planar, convertYuv420SemiPlanar and
     * convertTiled16x8 succeed only for the planar one; the semi-planar one is produced only by
     * convertQcomTiled and convertTiled32x16, which then leave UV interleaved.
     */
    public static final int[] SUPPORTED_OUTPUT_FORMATS = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
            , MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};

    /** Function to align v to a
     *@param v : the value to alignment
     *@param a : the align value
     *@return : the value after aligement
     */
    private static int alignTo(int v, int a)
    {
        // Rounds v up to the next multiple of a by integer division: alignTo(720, 32) = (751 / 32)
        // * 32 = 736, while alignTo(1280, 128) stays 1280. a must be positive and v + a - 1 must
        // fit in an int.
        return ((v+a-1)/a*a);
    }

    ///Function to get tile index
    private static int tileIndex(int iVerticalPos, int iHorizontalPos, int iVertialNum, int iHorizontalNum)
    {
        // Returns the storage index of the tile at row iVerticalPos and column iHorizontalPos in a
        // grid of iVertialNum rows by iHorizontalNum columns, or -1 when either position is out of
        // range. Each pair of rows shares a block of 2 * iHorizontalNum indices in a zig-zag
        // order. With 8 columns, row 0 maps to 0,1,6,7,8,9,14,15 and row 1 to 2,3,4,5,10,11,12,13.
        int iPos = -1;
        if (iHorizontalPos >= iHorizontalNum || iVerticalPos >= iVertialNum)
        {
            AppLog.error("RP-Transcode", "input error iHorizontalPos >= HorizontalNum || iVerticalPos >= VertiaclNum ");
            return iPos;
        }
        //(0, 0) and (0, 1) keep their horizontal position
        iPos = iHorizontalPos;
        // Positions (0,0) and (0,1) skip the formulas; the even-row formula would give the same
        // indices for them.
        if (!(iVerticalPos == 0) || !(iHorizontalPos <= 1)) {

            // With an odd row count the last row has no partner, so its tiles follow all paired
            // rows in plain order; 3 rows of 8 columns put row 2 at 16 + column.
            if (iVertialNum % 2 != 0 && iVerticalPos + 1 == iVertialNum) {
                iPos = (iVertialNum - 1) * iHorizontalNum + iHorizontalPos;
            } else if (iHorizontalNum % 4 == 0) {
                if (iVerticalPos % 2 == 0) {

                    // Each pair of rows owns 2 * iHorizontalNum indices, so base is the first
                    // index of this row's pair; row 2 with 8 columns gives base 16.
                    int base = (iVerticalPos / 2) * (iHorizontalNum * 2);
                    // Columns from 2 on skip (column - 2) / 4 + 1 groups of 4 that belong to the
                    // odd row, so column 2 lands at 6 and column 6 at 14.
                    int shift = iHorizontalPos - 2;
                    if (shift >= 0) {
                        iPos = base + (shift / 4 + 1) * 4 + iHorizontalPos;

                    } else {
                        iPos = base + iHorizontalPos;
                    }
                } else {
                    // Odd rows start 2 into their pair and skip the even row's tiles before each
                    // group of 4: column 1 gives 0 + 0 + 2 + 1 = 3, column 4 gives 0 + 4 + 2 + 4 =
                    // 10.
                    int base = (iVerticalPos / 2) * (iHorizontalNum * 2) + (iHorizontalPos / 4) * 4 + 2;
                    iPos = base + iHorizontalPos;
                }
            } else {
                // Same mapping as the branch above, with the odd-row group count taken from column
                // - 4 instead of column / 4.
                int shift = 0;
                if (iVerticalPos % 2 == 0) {
                    int base = (iVerticalPos / 2) * (iHorizontalNum * 2);
                    shift = iHorizontalPos - 2;
                    if (shift >= 0) {
                        iPos = base + (shift / 4 + 1) * 4 + iHorizontalPos;
                    } else {
                        iPos = base + iHorizontalPos;
                    }
                } else {
                    int base = (iVerticalPos / 2) * (iHorizontalNum * 2);
                    shift = iHorizontalPos - 4;
                    if (shift >= 0) {
                        iPos = base + (shift / 4 + 1) * 4 + 2 + iHorizontalPos;
                    } else {
                        iPos = base + 2 + iHorizontalPos;
                    }
                }
            }
        }
        return iPos;
    }

    /**  Assert the input color format and output color format already in the supported list .
     *@param outputBuffer : the inputBuffer after converting to output color format .
     */
    public final static boolean convert(DecoderOutputFormat format,byte[] inputBuffer, int outputColorFormat, byte[] outputBuffer)
            throws Exception {
        /** Ensure the condition , otherwise throw the exception */
        boolean inputSupported = false;
        // An unsupported input format throws before either buffer is touched; the output check
        // below works the same way.
        for (int i = 0; i < SUPPORTED_INPUT_FORMATS.length; i++) {
            if (format.colorFormat == SUPPORTED_INPUT_FORMATS[i]) {
                inputSupported = true;
                break;
            }
        }
        if (inputSupported != true)
            throw new Exception("Color converter didn't support input color format : " + format.colorFormat + " supported list : " + SUPPORTED_INPUT_FORMATS);


        boolean outputSupported = false;

        for (int i = 0; i < SUPPORTED_OUTPUT_FORMATS.length; i++) {
            if (outputColorFormat == SUPPORTED_OUTPUT_FORMATS[i]) {
                outputSupported = true;
                break;
            }
        }
        if (outputSupported != true)
            throw new Exception("Color converter didn't support output color format : " + outputColorFormat + "supported list :" + SUPPORTED_OUTPUT_FORMATS);

        // A supported format without a case below leaves ret false.
        boolean ret = false;
        // Dispatch depends only on the input format; each converter receives the output format and
        // decides itself whether it can produce it.
        switch (format.colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                ret = convertYuv420Planar(format,inputBuffer, outputColorFormat, outputBuffer);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                //NV12
                ret = convertYuv420SemiPlanar(format,inputBuffer, outputColorFormat, outputBuffer);
                break;
            case 2141192192:
                //16X8 tile
                ret = convertTiled16x8(format,inputBuffer, outputColorFormat, outputBuffer);
                break;
            case 2130706433:
                //32X16 tile
                ret = convertTiled32x16(format, inputBuffer, outputColorFormat, outputBuffer);
                break;
            case 2141391875:
                long startTime3 = System.currentTimeMillis();
                ret = ColorConverter.convertQcomTiled(format,inputBuffer, outputColorFormat, outputBuffer);

                long endTimes3 = System.currentTimeMillis();
                break;
        }
        return ret;
    }

    /** Convert the input buffer from interleavedUVUVUV  to planar UUUVVV
     *@param inputBuffer : the buffer to be converted ,UVUVUV
     *@param outputBuffer : the inputBuffer after converting to output color format .
     *@return : always true
     */
    public final static boolean interleavedToPlanarUv(byte[] inputBuffer, byte[] outputBuffer)
    {

        // A short output is only logged; the loop still runs over the whole input and can then
        // throw ArrayIndexOutOfBoundsException at the first write past the output's end.
        boolean ret = false;
        if (inputBuffer.length > outputBuffer.length)
            AppLog.error("RP-Transcode", "UVUVToUUVV inputBuffer.length > outputBuffer.length");

        int midLen = inputBuffer.length ;
        AppLog.debug("RP-Transcode", "inputBuffer size : " + midLen + ", outputBuffer size :" + outputBuffer.length);
        // Even positions (U) fill the first half and odd positions (V) the second half starting at
        // midLen / 2, so U0 V0 U1 V1 becomes U0 U1 V0 V1.
        for (int i = 0; i < midLen; i++)
        {
            if (i % 2 == 0)
                outputBuffer[i / 2] = inputBuffer[i];
            else
                outputBuffer[midLen / 2 + (i - 1) / 2] = inputBuffer[i];
        }
        ret = true;
        return ret;
    }

    /** Convert the input buffer from semiplanner Y + UVUVUV to planar Y + UUUVVV
     *@param inputBuffer : the buffer to be converted
     *@param colorFormat : the output color format, only planar is converted
     *@param outputBuffer : the inputBuffer after converting to output color format .
     *@return : true for sucess, others failure
     */
    private final static boolean convertYuv420SemiPlanar(DecoderOutputFormat format,byte[] inputBuffer, int colorFormat, byte[] outputBuffer)
    {
        // ret stays false when the output is not planar or a length check fails; failures are only
        // logged, never thrown.
        boolean ret = false;

        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {

            // Display size is used, so the input must hold exactly the visible frame with no
            // stride or slice padding.
            final int nHeight = format.displayHeight;
            final int nWidth = format.displayWidth;

            // For 1280x720, Y is 921600 bytes and interleaved UV 460800, so the input must be
            // exactly 1382400 bytes and the output at least that.
            final int nFrameYSize = nHeight * nWidth;
            final int nFrameUVSize = (nHeight * nWidth / 2);

            AppLog.debug("RP-Transcode","nHeight" + nHeight + "nWidth" + nWidth);
            AppLog.debug("RP-Transcode","nFrameYSize" + nFrameYSize + "nFrameUVSize" + nFrameUVSize);

            if (inputBuffer.length != nFrameYSize + nFrameUVSize)
            {
                AppLog.debug("RP-Transcode","inputBuffer.length :" + inputBuffer.length );
                AppLog.error("RP-Transcode", "inputBuffer.length != nFrameYSize + nFrameUVSize");
            }
            else  if (inputBuffer.length > outputBuffer.length)
            {
                AppLog.debug("RP-Transcode", "inputBuffer.length :" + inputBuffer.length);
                AppLog.debug("RP-Transcode", "outputBuffer.length :" + outputBuffer.length);
                AppLog.error("RP-Transcode", "inputBuffer.length > outputBuffer.length");
            }
            else {
                // Staging UV in its own array keeps the split correct even if outputBuffer and
                // inputBuffer are the same array.
                byte[] tempUVBuffer = new byte[nFrameUVSize];

                /** copy in the Y plane the data from inputBUffer to outputBuffer*/
                System.arraycopy(inputBuffer, 0, outputBuffer, 0, nFrameYSize);

                /** copy in the UV plane the data from inputBUffer to tempUVBuffer*/
                System.arraycopy(inputBuffer, nFrameYSize, tempUVBuffer, 0, nFrameUVSize);

                /** Convert UVUVUV (Semi-Planar) data to U,V(Planar) data  */
                for (int i = 0; i < nFrameUVSize; i++)
                {
                    // Same split as interleavedToPlanarUv, shifted past the Y plane: U fills
                    // nFrameYSize up to nFrameYSize + nFrameUVSize / 2 and V the rest.
                    if (i % 2 == 0)
                        outputBuffer[i / 2 + nFrameYSize] = tempUVBuffer[i];
                    else
                        outputBuffer[nFrameUVSize / 2 + (i - 1) / 2 + nFrameYSize] = tempUVBuffer[i];
                }
                ret = true;
            }
        }
        return (ret);
    }

    /** Copy the Y plane and the U and V planes after it, which are already planar
     */
    private final static boolean convertYuv420Planar(DecoderOutputFormat format,byte[] inputBuffer, int colorFormat, byte[] outputBuffer)
    {
        boolean ret = false;

        // The input is already planar, so the output is a straight copy of Y, U and V; any other
        // output format returns false.
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {

            final int nHeight = format.displayHeight;
            final int nWidth = format.displayWidth;

            final int nFrameYSize = nHeight * nWidth;
            final int nFrameUVSize = (nHeight * nWidth / 2);

            AppLog.debug("RP-Transcode", "nHeight" + nHeight + "nWidth" + nWidth);
            AppLog.debug("RP-Transcode", "nFrameYSize" + nFrameYSize + "nFrameUVSize" + nFrameUVSize);

            if (inputBuffer.length != nFrameYSize + nFrameUVSize) {
                AppLog.debug("RP-Transcode", "inputBuffer.length :" + inputBuffer.length);
                AppLog.error("RP-Transcode", "inputBuffer.length != nFrameYSize + nFrameUVSize");
            } else if (inputBuffer.length > outputBuffer.length) {
                AppLog.debug("RP-Transcode", "inputBuffer.length :" + inputBuffer.length);
                AppLog.debug("RP-Transcode", "outputBuffer.length :" + outputBuffer.length);
                AppLog.error("RP-Transcode", "inputBuffer.length > outputBuffer.length");
            } else {

                byte[] tempUVBuffer = new byte[nFrameUVSize];

                /** copy in the Y plane the data from inputBUffer to outputBuffer*/
                System.arraycopy(inputBuffer, 0, outputBuffer, 0, nFrameYSize);

                /** copy in the UV plane the data from inputBUffer to tempUVBuffer*/
                System.arraycopy(inputBuffer, nFrameYSize, tempUVBuffer, 0, nFrameUVSize);

                /** The U,V(Planar) data stays as it is  */
                System.arraycopy(tempUVBuffer, 0, outputBuffer, nFrameYSize, nFrameUVSize);
                ret = true;
            }
        }
        return (ret);
    }

    /** Convert the input buffer from qcom format  to planar UUUVVV in Y plane and the reserver the format of the buffer
     *@param inputBuffer : the buffer to be converted ,qcom format
     *@param outputBuffer : the inputBuffer after converting to output color format .
     *@return : true for sucess, others failure
     */
    private final static boolean convertQcomTiled(DecoderOutputFormat format, byte[] inputBuffer, int colorFormat, byte[] outputBuffer)
    {
        long startTimes = System.currentTimeMillis();

        boolean ret = false;


        int nWidth = format.displayWidth;
        int nHeight = format.displayHeight;
        int nStride = format.stride;
        int nSliceHeight = format.sliceHeight;

        long startTimes1;
        long startTimes0;

        // nVerticalNum counts 64-byte-wide tile columns and nHorizontalNum 32-line tile rows;
        // chroma has half the lines, so it uses ceil(rows / 2) tile rows. Stride 1280 and slice
        // height 736 give 20 columns, 23 rows and 12 chroma rows.
        int nVerticalNum = (nStride / 64);
        int nHorizontalNum = (nSliceHeight / 32);
        int nHorizontalNum2 = (nHorizontalNum + 1) / 2;
        int nheight_2 = (nHeight / 2);

        // The expected input size is rebuilt from these: width aligned to 128, luma height to 32,
        // chroma height (sliceHeight / 2) to 32, each plane rounded up to 8192 bytes. For 1280x720
        // with slice height 736: luma 1280 * 736 = 942080, chroma 1280 * 384 = 491520, total
        // 1433600, while the output must be exactly 1382400.
        int nAlignmentWidth = alignTo(nWidth, 128);
        int nAlignmentHeight = alignTo(nHeight, 32);

        int nAlignHeight2 = alignTo(nSliceHeight/2, 32);

        int nAlignLumaSize = alignTo((nAlignmentWidth * nAlignmentHeight), 8192);
        int nAlignChiromusize = alignTo((nAlignmentWidth * nAlignHeight2), 8192);
        int nAlignmentFrameSize = nAlignLumaSize + nAlignChiromusize;
        int nActualYUVSize = nWidth * nHeight * 3 / 2;

        int nLenOfY = nStride * nSliceHeight;
        int nHalfNZ = nLenOfY / 2048;

        // Both size checks must pass, otherwise nothing is written and false is returned;
        // mismatches are only logged.
        if (inputBuffer.length != nAlignmentFrameSize)
        {
            AppLog.debug("RP-Transcode", "inputBuffer.length == " + inputBuffer.length + ", nAligmmentFrameSize : " + nAlignmentFrameSize);
            AppLog.error("RP-Transcode","inputBuffer.length != nAligmmentFrameSize");
        }
        else if (outputBuffer.length != nActualYUVSize)
        {
            AppLog.debug("RP-Transcode", "outputBuffer.length == " + outputBuffer.length + ", nActualYUVSize : " + nActualYUVSize);
            AppLog.error("RP-Transcode", "outputBuffer.length != nActualYUVSize");
        }
        else
        {
            byte[] tempUVbuffer = new byte[nAlignLumaSize];
            int offsetOutputBuffer = 0;
            int nWirteSumData = 0;
            try
            {
                // A tile is 64 bytes by 32 lines, so line n of a tile starts n * 64 bytes after
                // the tile's start.
                int nYtiledSize = 2 * 1024;
                //pre calculate the index of tileIndex
                int preCalcIndex[][] = new int[nHorizontalNum][nVerticalNum];
                long start4 = System.currentTimeMillis();
                for (int iHorizontalPos = 0; iHorizontalPos < nHorizontalNum; iHorizontalPos++){
                    for (int iVerticalPos = 0; iVerticalPos < nVerticalNum; iVerticalPos++){
                        preCalcIndex[iHorizontalPos][iVerticalPos] = tileIndex(iHorizontalPos, iVerticalPos, nHorizontalNum, nVerticalNum);
                    }
                }
                long end4 = System.currentTimeMillis();
                startTimes1 = System.currentTimeMillis();
                startTimes0 = System.currentTimeMillis();
                boolean YTileRow = false;
                for (int iHorizontalPos = 0; iHorizontalPos < nHorizontalNum; iHorizontalPos++){
                    // Once a tile row reaches past the display height, YTileRow stays set and the
                    // line loop stops at line nHeight; height 720 ends row 22 after 16 of its 32
                    // lines.
                    if (((iHorizontalPos + 1) * 32) > nHeight) {
                        YTileRow = true;
                    }
                    //in qcom case if the W/H not aligned, it need jump some data for convert
                    for (int iBlockHeight = 0; iBlockHeight < 32; iBlockHeight++)
                    {
                        int iVelen = iHorizontalPos * 32 + iBlockHeight;

                        if (YTileRow && (iHorizontalPos * 32 + iBlockHeight == nHeight)) {
                            break;
                        }
                        //the last tile column in a row only copies the remaining width
                        boolean YTileColumn = false;
                        // Tile columns contribute 64 bytes each until the one reaching the display
                        // width, which copies the remainder and ends the line, so stride padding
                        // is never copied; width 1250 gives 19 full tiles plus 34 bytes from
                        // column 19.
                        for (int iVerticalPos = 0; iVerticalPos < nVerticalNum; iVerticalPos++)
                        {
                            int copyLength = 64;
                            if (((iVerticalPos + 1)* 64) < nWidth) {
                                copyLength = 64;
                            }
                            else {
                                copyLength = (nWidth - iVerticalPos * 64);
                                YTileColumn = true;
                            }
                            // Output is written densely, so after the luma pass offsetOutputBuffer
                            // is the count of luma bytes written, width * height when the tile
                            // rows cover the display height.
                            int offset = preCalcIndex[iHorizontalPos][iVerticalPos];
                            offset *= nYtiledSize;
                            System.arraycopy(inputBuffer, (iBlockHeight * 64 + offset), outputBuffer, offsetOutputBuffer, copyLength);
                            nWirteSumData += copyLength;
                            offsetOutputBuffer += copyLength;

                            if (YTileColumn)
                                break;
                        }
                    }
                }
                long endTimes3 = System.currentTimeMillis();
                long startTimes2 = System.currentTimeMillis();

                byte[] newUVBuffer = new byte[nAlignChiromusize];

                int nIndex = 0;
                int nWriteLen = 0;

                //copy UVUV data from input buffer
                int offset_Y = nAlignLumaSize;
                // Chroma tiles begin right after the 8192-aligned luma plane inside the input.
                int halfSize = nSliceHeight / 2;
                //pre calculate the index of tileIndex
                int preCalcIndexUV[][] = new int[nHorizontalNum2][nVerticalNum];

                // Chroma uses the same tile order with the halved row count, so an odd chroma row
                // count stores its last row linearly.
                for (int iVerticalPos = 0; iVerticalPos < nHorizontalNum2; iVerticalPos++){
                    for (int iHorizontalPos = 0; iHorizontalPos < nVerticalNum; iHorizontalPos++){
                        preCalcIndexUV[iVerticalPos][iHorizontalPos] = tileIndex(iVerticalPos, iHorizontalPos, nHorizontalNum2, nVerticalNum);
                    }
                }
                long endTimes4 = System.currentTimeMillis();

                YTileRow = false;

                for (int iHorizontalPos = 0; iHorizontalPos < nHorizontalNum2; iHorizontalPos++)
                {
                    // Same cut-off as for luma, at height / 2 chroma lines.
                    if (((iHorizontalPos + 1) * 32) > nheight_2) {
                        YTileRow = true;
                    }

                    for (int iBlockHeight = 0; iBlockHeight < 32; iBlockHeight++)
                    {
                        int iVelen = iHorizontalPos * 32 + iBlockHeight;
                        if (YTileRow && (iHorizontalPos * 32 + iBlockHeight == nheight_2)) {
                            break;
                        }

                        boolean UVTileColumn = false;
                        for (int iVerticalPos = 0; iVerticalPos < nVerticalNum; iVerticalPos++)
                        {
                            int copyLength = 64;

                            if (((iVerticalPos + 1) * 64) < nWidth) {//a full tile row is 64 bytes, the last tile copies the rest of the width
                                copyLength = 64;
                            }
                            else {
                                copyLength = (nWidth - iVerticalPos * 64);
                                UVTileColumn = true;
                            }

                            int offset = preCalcIndexUV[iHorizontalPos][iVerticalPos];

                            int nYOffset =  (offset * nYtiledSize + offset_Y + iBlockHeight * 64);
                            int currentOffset = (offset * nYtiledSize + offset_Y + iBlockHeight * 64);
                            // Interleaved UV lines are appended directly after the Y plane in
                            // outputBuffer; nWriteLen ends as width * height / 2 for a fully
                            // covered frame.
                            System.arraycopy(inputBuffer, currentOffset, outputBuffer, offsetOutputBuffer + nIndex, copyLength);
                            nWirteSumData += copyLength;
                            nWriteLen += copyLength;
                            nIndex += copyLength;

                            if (UVTileColumn)
                                break;
                        }
                    }
                }

                // For planar output the interleaved UV just written is split in place into U then
                // V; for semi-planar output it stays interleaved.
                if (colorFormat==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    AppLog.debug("RP-Transcode", "newUVBuffer size : " + nWriteLen);
                    //take the interleaved UV data back out of the output before splitting it
                    System.arraycopy(outputBuffer, offsetOutputBuffer, newUVBuffer, 0, nWriteLen);
                    for (int i = 0; i < nWriteLen; i++) {
                        if (i % 2 == 0) {
                            outputBuffer[i / 2 + offsetOutputBuffer] = newUVBuffer[i];
                        } else {
                            outputBuffer[nWriteLen / 2 + (i - 1) / 2 + offsetOutputBuffer] = newUVBuffer[i];
                        }
                    }
                }
            }catch(Exception e)
            {
                // Any exception during copying, such as an index past a buffer's end, returns
                // false, possibly with part of outputBuffer already written.
                AppLog.warning("RP-Transcode","catch a exception ...............");
                return false;
            }

            long endTimes = System.currentTimeMillis();
            ret = true;
        }
        return ret;
    }

    /** Convert the input buffer from qcom format  to planar UUUVVV in Y plane and the reserver the format of the buffer
     *@param inputBuffer : the buffer to be converted ,qcom 16X8 format
     *@param outputBuffer : the inputBuffer after converting to output color format .
     */
    private final static boolean convertTiled16x8(DecoderOutputFormat format, byte[] inputBuffer, int colorFormat, byte[] outputBuffer)
    {
        boolean ret = false;

        //get the field
        int nWidth = format.displayWidth;
        int nHeight = format.displayHeight;
        int nStride = format.stride;
        int nSliceHeight = format.sliceHeight;

        //caculate alignment of  W/H for convert
        int nAlignmentHeight = alignTo(nHeight, 16);
        // Blocks are 8 bytes wide and 16 lines tall; 100x50 aligns to 104x64, a grid of 13 block
        // columns by 4 block rows, so the input must be 104 * 64 * 3 / 2 = 9984 bytes and the
        // output 7500.
        int nAlignmentWidth = alignTo(nWidth, 8);

        //calculate how many block of H/W
        int nVerticalBlock = (nAlignmentHeight / 16);
        int nHorizontalBlock = (nAlignmentWidth / 8);
        // A luma block holds 8 * 16 = 128 bytes and a chroma block 8 * 8 = 64, since chroma has
        // half the lines.
        int nBlockSize = 8 * 16;
        int nBlockSize2 = 8 * 8;

        //caculate the data num of Y & UV
        int nWirteSumDataY = nVerticalBlock * nHorizontalBlock * nBlockSize;//get the offset of UV
        int nWirteSumData = nWirteSumDataY + nVerticalBlock * nHorizontalBlock * nBlockSize2;

        //Check availability of parament
        if ((inputBuffer.length) != (nAlignmentHeight * nAlignmentWidth * 3 / 2))
        {
            AppLog.debug("RP-Transcode", "inputBuffer.length = " + inputBuffer.length + ", nAlignmentHeight = " + nAlignmentHeight + ", nAlignmentWidth = " + nAlignmentWidth);
            AppLog.error("RP-Transcode", "inputBuffer.length ! = nAlignmentHeight * nAlignmentWidth * 3 / 2");
        }
        else if (outputBuffer.length != nWidth * nHeight * 3 / 2)
        {
            AppLog.debug("RP-Transcode", "outputBuffer.length = " + outputBuffer.length + ", nWidth = " + nWidth + ", nHeight = " + nHeight);
            AppLog.error("RP-Transcode", "outputBuffer.length != nWidth * nHeight* 3 / 2");
        }
        else
        {
            AppLog.debug("RP-Transcode", "width = " + nWidth + " height : " + nHeight);
            AppLog.debug("RP-Transcode", "nAlignmentWidth = " + nAlignmentWidth + ", nAlignmentHeight = " + nAlignmentHeight);
            AppLog.debug("RP-Transcode", "nStride = " + nStride + " nSliceHeight : " + nSliceHeight);
            AppLog.debug("RP-Transcode", "nVerticalBlock = " + nVerticalBlock + " nHorizontalBlock : " + nHorizontalBlock);
            // Index errors inside the copy loops are caught below and give a false result.
            try {
                AppLog.debug("RP-Transcode", "inputBuffer size : " + inputBuffer.length + " outputBuffer " + outputBuffer.length);


                //get Y buffer of data
                ByteBuffer bufferY = ByteBuffer.allocate(nWirteSumDataY);
                int nWirteSumDataTemp = 0;

                AppLog.debug("RP-Transcode", "nVerticalBlock = " + nVerticalBlock + "nHorizontalBlock = " + nHorizontalBlock);
                int alignventicalPos = 0;
                int offsetOutputBuffer = 0;
                boolean rowDone = false;
                // Each block row copies 8 bytes (the last block only up to the display width) from
                // every block for each of its 16 pixel rows.
                // Row i of block j sits at block-row start + 128 * j + 8 * i.
                for (int iVerticalPos = 0; iVerticalPos < nVerticalBlock;iVerticalPos++) {
                    // rowDone marks the block row that crosses the display height; the line loop
                    // then stops at line nHeight, so height 50 ends block row 3 after 2 of its 16
                    // lines.
                    if (((iVerticalPos + 1) * 16) > nHeight)
                        rowDone = true;
                    // Start of this block row in the input: 16 lines of the aligned width.
                    int alignHorizontalPos = iVerticalPos * 16 * nAlignmentWidth;
                    for (int i = 0; i < 16; i++) {
                        if ((rowDone) && (alignventicalPos + i) == nHeight)
                        {
                            AppLog.debug("RP-Transcode", "rowDone i = " + i);
                            alignventicalPos += i;
                            break;
                        }
                        for (int j = 0; j < nHorizontalBlock; j++) {
                            int iStart = alignHorizontalPos + nBlockSize * j + i * nWidth;
                            // For width 100, block 12 copies 100 - 96 = 4 bytes, so each output
                            // line is exactly nWidth bytes.
                            int copyLength = Math.min(8, nWidth - j * 8);
                            System.arraycopy(inputBuffer, alignHorizontalPos + nBlockSize * j + i * 8, outputBuffer, offsetOutputBuffer, copyLength);

                            offsetOutputBuffer += copyLength;
                            nWirteSumDataTemp += copyLength;
                        }
                    }
                    alignventicalPos += 16;
                }
                AppLog.debug("RP-Transcode", ", offsetInputBuffer :" + offsetOutputBuffer + ", nWirteSumData =" + nWirteSumDataTemp);

                // uvBuffer collects interleaved chroma lines and uvBufferTemp receives their
                // planar split; both hold width * height / 2 bytes.
                ByteBuffer uvBufferTemp = ByteBuffer.allocate(nHeight * nWidth / 2);
                ByteBuffer uvBuffer = ByteBuffer.allocate(nHeight * nWidth / 2);
                int nUVheight = (nHeight / 2);
                int countLen = 0;
                int verticalPosUV = 0;
                int nTempLen = 0;
                rowDone = false;
                //get UV buffer data
                for (int iVeritcalPos = 0; iVeritcalPos < nVerticalBlock; iVeritcalPos++) {
                    // Chroma block rows are 8 lines; the last one stops at height / 2 chroma
                    // lines, like the luma loop.
                    if (((iVeritcalPos + 1) * 8) > nUVheight)
                        rowDone = true;
                    // Chroma starts after the aligned luma plane (nWirteSumDataY equals aligned
                    // width times aligned height), and line i of block j lies 64 * j + 8 * i bytes
                    // into this block row.
                    int nTempStart = nWirteSumDataY + iVeritcalPos * 8 * nAlignmentWidth;
                    for (int i = 0; i < 8; i++) {
                        if ((rowDone) && (verticalPosUV + i) == nUVheight) {
                            verticalPosUV += i;
                            break;
                        }
                        for (int j = 0; j < nHorizontalBlock; j++) {
                            int nTempStart2 = nTempStart + nBlockSize / 2 * j + i * nWidth;
                            int copyLength = Math.min(8, nWidth - j * 8);
                            System.arraycopy(inputBuffer, nTempStart + nBlockSize / 2 * j + i * 8, uvBuffer.array(), nTempLen, copyLength);
                            nTempLen += copyLength;
                            countLen += copyLength;
                        }

                    }
                    verticalPosUV += 8;
                }
                // Only planar output succeeds; the result comes from interleavedToPlanarUv and the
                // split chroma is placed right after the luma bytes.
                if (colorFormat ==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    byte[] finalBuffer = uvBufferTemp.array();
                    ret =interleavedToPlanarUv(uvBuffer.array(), finalBuffer);
                    System.arraycopy(finalBuffer, 0, outputBuffer, offsetOutputBuffer, nHeight * nWidth / 2);//copy uuuvvvv
                }else {
                    ret = false;
                }
            }catch(Exception e)
            {
                AppLog.warning("RP-Transcode","catch a exception ...............");
                ret = false;
            }
        }
        return (ret);
    }

    /** Convert the input buffer from qcom format  to planar UUUVVV in Y plane and the reserver the format of the buffer
     *@param inputBuffer : the buffer to be converted ,qcom 32X16 format
     *@param outputBuffer : the inputBuffer after converting to output color format .
     */
    private final static boolean convertTiled32x16(DecoderOutputFormat domain, byte[] inputBuffer, int colorFormat, byte[] outputBuffer)
    {
        boolean ret = false;

        //get the field
        int nWidth = domain.displayWidth;
        int nHeight = domain.displayHeight;
        int nStride = domain.stride;
        int nSliceHeight = domain.sliceHeight;

        //caculate alignment of  W/H for convert
        int nAlignmentHeight = alignTo(nHeight, 32);
        // Luma tiles are 16 bytes by 32 lines and chroma tiles 16 by 16; 1920x1080 aligns to
        // 1920x1088, a grid of 120 tile columns by 34 tile rows, so the input must be 1920 * 1088
        // * 3 / 2 = 3133440 bytes.
        int nAlignmentWidth = alignTo(nWidth, 16);

        //calculate how many tiles of H/W, 32X16 for Y and 16x8 for UV
        int nVerticalBlock = (nAlignmentHeight / 32);
        int nHorizontalBlock = (nAlignmentWidth / 16);
        int nBlockSize32X16 = 16 * 32;
        int nBlockSizeInUV = 16 * 16;

        int nWirteSumDataY = nVerticalBlock * nHorizontalBlock * nBlockSize32X16;//get the offset of UV
        int nWirteSumDataUV = nVerticalBlock * nHorizontalBlock * nBlockSizeInUV;

        int nWirteSumData = nWirteSumDataY + nWirteSumDataUV;

        //Check availability of parament
        if ((inputBuffer.length) != (nAlignmentHeight * nAlignmentWidth * 3 / 2))
        {
            AppLog.debug("RP-Transcode", "inputBuffer.length = " + inputBuffer.length + ", nAlignmentHeight = " + nAlignmentHeight + ", nAlignmentWidth = " + nAlignmentWidth);
            AppLog.error("RP-Transcode", "inputBuffer.length ! = nAlignmentHeight * nAlignmentWidth * 3 / 2");
        }
        else if (outputBuffer.length != nWidth * nHeight * 3 / 2)
        {
            AppLog.debug("RP-Transcode", "outputBuffer.length = " + outputBuffer.length + ", nWidth = " + nWidth + ", nHeight = " + nHeight);
            AppLog.error("RP-Transcode", "outputBuffer.length != nWidth * nHeight* 3 / 2");
        }
        else
        {
            AppLog.debug("RP-Transcode", "width = " + nWidth + " height : " + nHeight);
            AppLog.debug("RP-Transcode", "nAlignmentWidth = " + nAlignmentWidth + ", nAlignmentHeight = " + nAlignmentHeight);
            AppLog.debug("RP-Transcode", "nStride = " + nStride + " nSliceHeight : " + nSliceHeight);
            AppLog.debug("RP-Transcode", "nVerticalBlock = " + nVerticalBlock + " nHorizontalBlock : " + nHorizontalBlock);
            //convert;
            try {
                AppLog.debug("RP-Transcode", "inputBuffer size : " + inputBuffer.length + " outputBuffer " + outputBuffer.length);
                AppLog.debug("RP-Transcode", "nVerticalBlock = " + nVerticalBlock + ", nHorizontalBlock = " + nHorizontalBlock);
                //get Y buffer of data
                int offsetOutputBuffer = 0;

                //get Y buffer from input buffer tiled 32X16
                int iRealHeightPos = 1;
                // Tiles are stored one after another, row by row, so line j of tile column k in
                // tile row r starts at (r * columns + k) * 512 + j * 16; each contributes 16 bytes
                // or the rest of the width.
                for (int iRealWidthPos = 1; iRealWidthPos <= nVerticalBlock; iRealWidthPos++)
                {
                    for (int j = 0; j < 32; j++) {
                        // Stops at the display height inside the last tile row: 1080 lines end the
                        // 34th row after 24 lines.
                        if ((iRealWidthPos - 1) * 32 + j == nHeight) {
                            break;
                        }
                        for (int k = 0; k < nHorizontalBlock; k++) {
                            iRealHeightPos = ((iRealWidthPos - 1) * nHorizontalBlock + k) * nBlockSize32X16 + j * 16;
                            int copyLength = Math.min(16, nWidth - k * 16);
                            System.arraycopy(inputBuffer, iRealHeightPos, outputBuffer, offsetOutputBuffer, copyLength);
                            offsetOutputBuffer += copyLength;
                        }
                    }
                }

                ByteBuffer uvBufferTemp = ByteBuffer.allocate(nHeight * nWidth / 2);
                int nTempLen = 0;
                //get UV data from input tiled 16X8, the UV plane starts after alignedHeight * frameStride bytes
                int iStart = domain.alignedHeight * domain.frameStride;
                // Chroma tiles of 16 * 16 = 256 bytes follow the same order from iStart, which
                // comes from the format's alignedHeight and frameStride rather than from the
                // aligned sizes used in the length check.
                iRealHeightPos = 1;
                for (int iRealWidthPos = 1; iRealWidthPos <= nVerticalBlock; iRealWidthPos++)
                {
                    for (int j = 0; j < 16; j++) {
                        // Chroma lines stop at height / 2, so 540 lines end the 34th tile row
                        // after 12 lines.
                        if (((iRealWidthPos - 1) * 32 / 2 + j) == (nHeight / 2)) {
                            break;
                        }
                        for (int k = 0; k < nHorizontalBlock; k++) {
                            iRealHeightPos = iStart + ((iRealWidthPos - 1) * nHorizontalBlock + k) * 16 * 16 + j * 16;
                            int copyLength = Math.min(16, nWidth - k * 16);
                            System.arraycopy(inputBuffer, iRealHeightPos, uvBufferTemp.array(), nTempLen, copyLength);
                            nTempLen += copyLength;
                        }
                    }
                }

                // Planar output splits UV through interleavedToPlanarUv; semi-planar output copies
                // the interleaved UV unchanged and returns true. Either way the chroma lands right
                // after the luma bytes.
                if (colorFormat ==MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    ByteBuffer bufferTemp = ByteBuffer.allocate(nHeight * nWidth / 2);
                    ret =interleavedToPlanarUv(uvBufferTemp.array(), bufferTemp.array());
                    System.arraycopy(bufferTemp.array(), 0, outputBuffer, offsetOutputBuffer, nHeight * nWidth / 2);//copy uuuvvvv
                }else {
                    System.arraycopy(uvBufferTemp.array(), 0, outputBuffer, offsetOutputBuffer, nHeight * nWidth / 2);//copy uvuvuv
                    ret = true;
                }
            }catch(Exception e)
            {
                AppLog.warning("RP-Transcode","catch a exception ...............");
                ret = false;
            }
        }
        return (ret);
    }
}
