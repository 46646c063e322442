/*
 * Starts a Chromecast speed test by handing a SpeedTestStartMessage to the controller as its load
 * request. Every start carries the local media server's /speedtest URL. When the user is signed in
 * to the cloud and a cloud item is found, it also carries that item's playback URL. The library
 * query runs here, but the playback info arrives later in SpeedTestQueryListener. If no item is
 * found, a dialog is shown and SpeedTestDialogListener starts the test without a cloud URL once it
 * closes.
 */
package unnamed;

import com.altarel.util.URL;

import android.content.res.Resources;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

/**
 * Controller for running a speedtest for Chromecast
 */

public class SpeedTestController {

    /**
     * Built when the controller is created, so it uses the Wi-Fi address and server port of that
     * moment.
     */
    final URL speedTestUrl = new URL(
            "http",
            DeviceInfo.getWifiIpAddress(),
            MediaServer.obtainInstance().getPort(),
            "/speedtest"
    );

    private void showNoCloudDialog(DialogHideListener listener) {
        Resources res = App.getInstance().getApplicationContext().getResources();

        AlertDialogFragment.show(res.getString(R.string.speedtest_no_cloud_content_title),
                res.getString(R.string.speedtest_no_cloud_content_text), res.getString(R.string.ok),
                listener);
    }

    final void sendSpeedTestStart(URL deviceUrl, URL cloudUrl) {
        String language = AppUtils.getLocaleTag();
        SpeedTestStartMessage msg = new SpeedTestStartMessage(deviceUrl, cloudUrl, language);
        ChromeController controller = ChromeController.getInstance();
        controller.setLoadRequest(msg);
    }

    void startWithItem(MediaItem item) {
        if (item != null) {
            // Fetching is asynchronous. SpeedTestQueryListener sends the start message, with or
            // without the item's URL.
            item.fetchPlaybackInfo(-1, 8, true, new SpeedTestQueryListener(this));
        } else {
            sendSpeedTestStart(speedTestUrl, null);
        }
    }

    private void findCloudItem() {
        if (!LibraryUtils.isCloudSignedIn()) {
            //start without cloud if not cloud signed in
            startWithItem(null);
        } else {
            LibraryQuery query = new LibraryQuery(0);
            MediaFilter audioAssetPredicate = new MediaFilter("", MediaItem.assetKey, 1);
            MediaFilter cloudAssetPredicate   = new MediaFilter("RPCLOUD", MediaItem.sourceKey, 0);
            query.addCondition(audioAssetPredicate);
            query.addCondition(cloudAssetPredicate);
            query.setDistinct(false);
            query.setDefaultSortDescriptor(new SortDescriptor(MediaItem.fileSizeKey, true));

            List objects = MediaLibrary.getInstance().queryEntities(query);
            // A null or empty result means there is no cloud item, so the dialog is shown instead
            // of starting right away.
            if(objects != null && !objects.isEmpty()) {
                //grab last file size
                startWithItem((MediaItem) objects.get(objects.size() - 1));
            } else {
                showNoCloudDialog(new SpeedTestDialogListener(this));
            }
        }
    }

    public void start() {
        findCloudItem();
    }

}
