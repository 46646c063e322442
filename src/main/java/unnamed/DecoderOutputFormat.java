/*
 * Parses a format description of the form {key=value, key=value} into public fields, then derives
 * the visible frame size, frame stride and aligned height that ColorConverter reads. All parsing
 * happens in the constructor; getFrameSize then gives the byte count of a visible 4:2:0 frame.
 */
package unnamed;

/** <p>A Wrapper class of decoder output format.</p>
 */
public final class DecoderOutputFormat
{
    public int height;
    public int width;
    public int colorFormat;
    public int cropLeft;
    public int cropRight;
    public int cropBottom;
    public int cropTop;
    public int sliceHeight;
    public int messageType;
    public int stride;
    public String mime;

    public int displayHeight;//cropBottom - cropTop + 1
    public int displayWidth;//cropRight - cropLeft + 1

    public int frameStride;
    /**Aligned Height is equal sliceHeight when sliceHeight is not zero, height otherwise*/
    public int alignedHeight;

    /** The constructor of DecoderOutputFormat class
     */
    public DecoderOutputFormat(String outputFormatString)
    {
        // A null string leaves every field at zero or null, including displayWidth and
        // displayHeight.
        if(outputFormatString == null)
            return;

        String[] array = outputFormatString.replace('}', ' ').replace('{', ' ').split(",");

        try{

            // Keys match by substring in this order, so slice-height is tested before height, and
            // any other key containing a listed word fills that field; the value is everything
            // after the first '=', e.g. slice-height=736 gives 736.
            for (String temp:array)
            {
                temp = temp.trim();
                AppLog.debug("RP-Transcode","temp : " + temp);
                if (temp.contains("slice-height"))
                {
                    temp = temp.substring(temp.indexOf("=") + 1);
                    AppLog.debug("RP-Transcode","temp : " + temp);
                    sliceHeight = Integer.parseInt(temp);
                }
                else if (temp.contains("what"))
                    messageType = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else if (temp.contains("color-format"))
                    colorFormat = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else if(temp.contains("height"))
                    height = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else if (temp.contains("crop-left"))
                    cropLeft = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else if (temp.contains("width"))
                    width = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else if (temp.contains("crop-bottom"))
                    cropBottom = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else if (temp.contains("crop-top"))
                    cropTop = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else if (temp.contains("mime"))
                    mime = temp.substring(temp.indexOf("=") + 1).toString();
                else if (temp.contains("stride"))
                    stride = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else if (temp.contains("crop-right"))
                    cropRight = Integer.parseInt(temp.substring(temp.indexOf("=") + 1));
                else
                    AppLog.debug("RP-Transcode", "unprocessed tag " + temp);
            }

            //Caculate the display width and display height
            displayWidth = (cropRight - cropLeft + 1);
            // Crop bounds are inclusive: cropLeft 0 and cropRight 1279 give 1280; missing crop
            // keys give a size of 1.
            displayHeight = (cropBottom - cropTop + 1);

            //Caculate frame stride
            frameStride = stride;

            //Caculate align height
            alignedHeight = (sliceHeight != 0) ? sliceHeight : height;

        }catch(Exception e)
        {
            // A non-numeric value stops parsing there, leaving later entries and the derived
            // fields at their defaults.
            AppLog.error("RP-Transcode", "DecoderOutputFormat constructor failed");
        }

    }

    /**
     * Luma plus half as much chroma: 1280x720 gives 1382400, the output length the tiled
     * converters require.
     */
    public int getFrameSize(){
        return (displayHeight * displayWidth * 3 / 2);
    }
}
