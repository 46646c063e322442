package unnamed;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the desktop players of the signed-in account that made themselves known to this phone:
 * a player that calls the media server with its id and hub port is pinged back (reverse connect)
 * and listed when it answers. start pings the known players again.
 */
public class CloudDeviceManager extends DeviceManager2 {
    private static final int PC_DEVICE_TYPE = 4;

    private final Map<String, String[]> knownPeers = new LinkedHashMap<String, String[]>();
    private ExecutorService executor;

    public CloudDeviceManager(Context context) {
        super(context);
    }

    /** Pings the player at ip:port in the background; it is listed when it answers. */
    public void reverseConnect(final String ip, final String port, final String id) {
        synchronized (this) {
            knownPeers.put(id, new String[] {ip, port});
        }
        ping(id, ip, port);
    }

    private synchronized void ping(final String id, final String ip, final String port) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                pingDevice(id, "http://" + ip + ":" + port, "", ip, port, PC_DEVICE_TYPE);
            }
        });
    }

    @Override
    public synchronized void start() {
        for (Map.Entry<String, String[]> peer : knownPeers.entrySet()) {
            ping(peer.getKey(), peer.getValue()[0], peer.getValue()[1]);
        }
    }

    @Override
    public synchronized void release() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void close() {
        release();
        super.close();
    }
}
