package com.altarel.IMP.device.verizon;

import com.altarel.IMP.configuration.AppSettings;
import com.altarel.util.URL;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Simple helper class to build up Verizon specific REST urls to communicate
 * with the Verizon cloud server. 
 */
public class VerizonRestUtil {
    private static final String sScheme = "https";
    private static final String sHost = "api.cloudapi.verizon.com";
    private static final String sVerizonFileRestUrl = "cloud/1/files/";
    private static final String sVerizonThumbnailRestUrl = "cloud/1/thumbnails/";
    private static final String sThumbnailWidthParam = "th";
    private static final String sThumbnailHeightParam = "td";
    private static final int sPort = -1;

    /** The Verizon cloud server: the VerizonRestService setting, else the real host. */
    private static URI server() {
        return URI.create(AppSettings.getString(VerizonRestService.SERVER_SETTING, sScheme + "://" + sHost + (sPort > 0 ? ":" + sPort : "")));
    }

    /**
     * 
     * @param path   path of requested resource under /cloud/1/files/
     * @return url for Verizon REST API call
     */
    public static URL fileUrl(String path)
    {
        //path cannot be null.  Just there as safeguard
        if (path == null){
            throw new IllegalArgumentException();
        }
        
        if (path.startsWith("/")){
            path = path.substring(1);
        }
        try {

            // The multi-argument URI constructor quotes characters not legal in a path, such as a
            // space becoming %20. toASCIIString then percent-encodes non-ASCII characters as
            // UTF-8.
            URI uri = new URI(server().getScheme(), null, server().getHost(), server().getPort(), "/" + sVerizonFileRestUrl + path, null, null);
            return new URL(uri.toASCIIString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Reached only after a URISyntaxException, so callers receive null in that case.
        return null;
    }
    /**
     * 
     * @param path   path of requested resource under /cloud/1/thumbnails/
     * @return url for Verizon REST API call
     */
    public static URL thumbnailUrl(String path, VerizonThumbnailSize size) {
        if (path == null){
            throw new IllegalArgumentException();
        }

        if (path.startsWith("/")){
            path = path.substring(1);
        }
        
        return new URL(server().getScheme(), server().getHost(), server().getPort(),
                sVerizonThumbnailRestUrl + path,
                sThumbnailWidthParam,
                Integer.toString(size.getWidth()), 
                sThumbnailHeightParam,
                Integer.toString(size.getHeight()));
    }

    public enum VerizonThumbnailSize{
        //Ex: width = 1024 height = 768
        SIZE_128_128("w128h128", 128, 128),
        SIZE_640_480("w640h480", 640, 480),
        SIZE_1024_768("w1024h768", 1024, 768);

        private String mStringSize;
        private int mLowerValue;
        private int mHigherValue;
        //Constructor
        VerizonThumbnailSize(final String aSize, final int aLower, final int aHigher){
            mStringSize = aSize;
            mLowerValue = aHigher;
            mHigherValue = aLower;
        }
        
        public int getWidth(){
            return mHigherValue;
        }
        public int getHeight(){
            return mLowerValue;
        }
        
    }
}
