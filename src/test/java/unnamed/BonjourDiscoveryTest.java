package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.CloudSignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;
import javax.jmdns.impl.DNSCache;
import javax.jmdns.impl.DNSIncoming;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.HostInfo;
import javax.jmdns.impl.ServiceInfoImpl;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.constants.DNSRecordClass;

import cloudstandin.CloudStandIn;

/**
 * Job 5: the media server record this phone advertises over mDNS, read back by another phone's
 * listener, is this phone (its id, name, address and media server port). Multicast does not stay
 * on loopback here, so the records go over an in-process link instead of the network.
 */
@RunWith(RobolectricTestRunner.class)
public class BonjourDiscoveryTest {

    /**
     * The LAN as mDNS sees it, in this process: a registered service goes out as the answers
     * jmDNS announces it with (PTR, SRV, TXT and the host's A record, as one DNS packet), a
     * listener of its type hears it, and a resolve reads the service back from those records.
     */
    private static final class Link extends JmDNS {
        private final HostInfo host;
        private final Map<String, ServiceListener> listeners = new HashMap<String, ServiceListener>();
        private DNSIncoming heard;

        Link(InetAddress address) {
            host = HostInfo.newHostInfo(address, null, null); // as JmDNS.create(address) names it
        }

        @Override
        public void registerService(ServiceInfo info) throws IOException {
            DNSOutgoing out = new DNSOutgoing(DNSConstants.FLAGS_QR_RESPONSE | DNSConstants.FLAGS_AA);
            for (DNSRecord answer : ((ServiceInfoImpl) info).answers(DNSRecordClass.CLASS_IN, DNSRecordClass.UNIQUE, DNSConstants.DNS_TTL, host)) {
                out.addAnswer(answer, 0);
            }
            for (DNSRecord answer : host.answers(DNSRecordClass.CLASS_IN, DNSRecordClass.UNIQUE, DNSConstants.DNS_TTL)) {
                out.addAnswer(answer, 0);
            }
            byte[] data = out.data();
            heard = new DNSIncoming(new DatagramPacket(data, data.length, host.getInetAddress(), DNSConstants.MDNS_PORT));
        }

        /** The announcement reaches the listener of each type its pointer records name. */
        void deliver() {
            for (DNSRecord answer : heard.getAllAnswers()) {
                ServiceListener listener = listeners.get(answer.getName());
                if (answer instanceof DNSRecord.Pointer && listener != null) {
                    ServiceInfo service = answer.getServiceInfo(false);
                    listener.serviceAdded(event(service.getType(), service.getName(), null));
                }
            }
        }

        private ServiceEvent event(final String type, final String name, final ServiceInfo info) {
            return new ServiceEvent(this) {
                @Override public JmDNS getDNS() { return Link.this; }
                @Override public String getType() { return type; }
                @Override public String getName() { return name; }
                @Override public ServiceInfo getInfo() { return info; }
            };
        }

        /** How often the service was resolved (asked for). */
        int asked;

        @Override
        public ServiceInfo getServiceInfo(String type, String name, boolean persistent) {
            asked++;
            ServiceInfoImpl info = new ServiceInfoImpl(type, name, "", 0, 0, 0, persistent, (byte[]) null);
            DNSCache cache = new DNSCache();
            for (DNSRecord answer : heard.getAllAnswers()) {
                cache.addDNSEntry(answer);
                info.updateRecord(cache, System.currentTimeMillis(), answer);
            }
            return info;
        }

        @Override
        public void requestServiceInfo(String type, String name, boolean persistent) {
            listeners.get(type).serviceResolved(event(type, name, getServiceInfo(type, name, persistent)));
        }

        @Override
        public void addServiceListener(String type, ServiceListener listener) {
            listeners.put(type, listener);
        }

        // what discovery does not use
        @Override public String getName() { return host.getName(); }
        @Override public String getHostName() { return host.getName(); }
        @Override public InetAddress getInetAddress() { return host.getInetAddress(); }
        @Override public InetAddress getInterface() { return host.getInetAddress(); }
        @Override public ServiceInfo getServiceInfo(String type, String name) { return getServiceInfo(type, name, false); }
        @Override public ServiceInfo getServiceInfo(String type, String name, long timeout) { return getServiceInfo(type, name, false); }
        @Override public ServiceInfo getServiceInfo(String type, String name, boolean persistent, long timeout) { return getServiceInfo(type, name, persistent); }
        @Override public void requestServiceInfo(String type, String name) { requestServiceInfo(type, name, false); }
        @Override public void requestServiceInfo(String type, String name, long timeout) { requestServiceInfo(type, name, false); }
        @Override public void requestServiceInfo(String type, String name, boolean persistent, long timeout) { requestServiceInfo(type, name, persistent); }
        @Override public void addServiceTypeListener(ServiceTypeListener listener) { }
        @Override public void removeServiceTypeListener(ServiceTypeListener listener) { }
        @Override public void removeServiceListener(String type, ServiceListener listener) { listeners.remove(type); }
        @Override public void unregisterService(ServiceInfo info) { heard = null; }
        @Override public void unregisterAllServices() { heard = null; }
        @Override public boolean registerServiceType(String type) { return false; }
        @Override public void printServices() { }
        @Override public ServiceInfo[] list(String type) { return new ServiceInfo[0]; }
        @Override public ServiceInfo[] list(String type, long timeout) { return new ServiceInfo[0]; }
        @Override public Map<String, ServiceInfo[]> listBySubtype(String type) { return new HashMap<String, ServiceInfo[]>(); }
        @Override public Map<String, ServiceInfo[]> listBySubtype(String type, long timeout) { return new HashMap<String, ServiceInfo[]>(); }
        @Override public Delegate getDelegate() { return null; }
        @Override public Delegate setDelegate(Delegate delegate) { return null; }
        @Override public void close() { }
    }

    @After
    public void tearDown() {
        if (MediaServer.getInstance() != null) {
            MediaServer.getInstance().destroy();
        }
        CloudSignIn.signOutOlder();
        CloudStandIn.stop();
    }

    /**
     * Another phone on the LAN: its own discovery, reporting to the app's device manager, with a
     * listener for each type, as StartDiscoveryTask adds them.
     */
    private static BonjourDiscovery listenOn(Link link) {
        BonjourDiscovery phone = new BonjourDiscovery(RuntimeEnvironment.getApplication());
        phone.setCallback(DeviceManager.getInstance());
        phone.jmDns = link;
        for (String type : BonjourDiscovery.serviceTypes) {
            link.addServiceListener(type, new ZeroconfListener(new StartDiscoveryTask(phone)));
        }
        return phone;
    }

    @Test
    public void advertisedMediaServerIsReadBackAsThisPhone() throws Exception {
        CloudSignIn.openHomeSignedInOlder(); // the app starts and signs in on the older cloud device
        assertTrue(LibraryUtils.isCloudSignedIn());
        int port = MediaServer.obtainInstance().getPort();
        assertTrue(port > 0);

        BonjourDiscovery self = new BonjourDiscovery(RuntimeEnvironment.getApplication());
        Link link = new Link(DeviceInfo.getLocalInetAddress());
        self.jmDns = link;
        self.advertiseMediaServer();

        // heard at this phone's own address, the record is ignored
        listenOn(link);
        link.deliver();
        assertNull(DeviceManager.getInstance().getDeviceById(DeviceInfo.getDeviceId()));

        // another phone (its own address elsewhere) resolves it and pings the server it names
        AppUtils.setStringPreference("lan_interface_address", "127.0.0.2");
        listenOn(link);
        link.asked = 0;
        link.deliver();
        // resolved once: the listener reads the service from its event (asking again, persistently,
        // set off another resolution and another call without end)
        assertEquals(1, link.asked);
        MediaDevice found = DeviceManager.getInstance().getDeviceById(DeviceInfo.getDeviceId());
        assertNotNull(found);
        assertEquals(16, found.getType());
        assertEquals(DeviceInfo.getBluetoothName(), found.getName());
        assertEquals("127.0.0.1", found.getAddress().getHostAddress());
        assertEquals(port, found.getPort());
    }
}
