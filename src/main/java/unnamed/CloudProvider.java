/*
 * Resolves URLs by looking up the device named by the URL host and asking that device where the
 * image lives; decoding of the resolved URL comes from the inherited loader.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

public class CloudProvider extends HttpBitmapLoader implements InfoCallback{

    CloudProvider()
    {
    }

    @Override
    public URL resolveUrl(URL requestUrl, int width, int height)
    {
        String deviceId = requestUrl.getHost();
        MediaDevice device = DeviceManager.getInstance().getDeviceById(deviceId);
        if(device == null)
        {
            // An unknown device id gives null, which decodeRequest turns into an IOException.
            return null;
        } else {
        	// the device reports the resolved URL through onInfo
        	resolvedUrl = null;
        	device.fetchInfo(requestUrl, width, height, 0, this);
        	// Only a URL that onInfo stored before fetchInfo returned is seen here; onInfo ignores
        	// its exception argument.
        	return resolvedUrl;
        }
    }

    @Override
    public void onInfo(MediaDevice mediaDevice, URL url, Exception e)
    {
        this.resolvedUrl = url;
    }

	private URL resolvedUrl = null;

}
