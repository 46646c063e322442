/*
 * Keeps a remote media server, reached over HTTP at an address and port, in step with the media
 * library: it builds the device URL, checks reachability with a self-rescheduling PingTask, and
 * runs notification registration through RefreshTask2 on a shared scheduled executor. Listing
 * answers are parsed with an XmlPullParser into items by the subclass's parseItems, and the
 * collected entries are turned into media items and handed to the library by
 * performFullReconciliation. The ping objects and refresh objects are created lazily and only when
 * null, so they are reused until close() clears them. The identifier must be set from the address
 * before the friendly name or HTTP client are built.
 */
package unnamed;

import com.altarel.IMP.device.cloud.HttpClientBase;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.content.Context;
import android.os.SystemClock;
import android.util.Xml;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.VirtualMediaItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class NimbusDevice extends RemoteDevice {
	/**
	 * Delay between two pings, in milliseconds (15 seconds).
	 */
	public static final Long pingInterval = 15000L;
	static private final String LOG_TAG = "RP-NimbusDevice";
	private String path = null;	
	WebDavClient client = null;
	/**
	 * Created once by createLibraryThread and reused for every refresh until close().
	 */
	RefreshTask2 refreshTask2 = null;
	DevicePingClient pinger = null;
	protected SimpleDateFormat httpDateFormat = null; // Example: "EEE, dd MMM
														// yyyy HH:mm:ss Z"
	protected SimpleDateFormat isoDateFormat = null; // example: yyyy-MM-dd'T'HH:mm:ssZ
	/**
	 * Value of SystemClock.elapsedRealtime() at the last registration; connectTo uses it to keep
	 * refreshes at least 5000 ms apart.
	 */
	long lastRefreshTime = 0L;
	/**
	 * Set by connectTo while a refresh is running so that RefreshTask2 schedules itself again when
	 * it finishes.
	 */
	boolean refreshing = false;
	PingTask pingTask = null;
	/**
	 * Holds the next pending ping run; while it is non-null, startPinging schedules nothing new.
	 */
	ScheduledFuture<?> pingFuture = null;
	List<MediaEntry> activeItems = null;
	NimbusItemToMediaItem reconciler = null;
	/**
	 * A null namespace makes XmlPullParser.require skip the namespace check, so tags match
	 * whatever namespace they have.
	 */
	private static final String namespace = null;
	
	


	synchronized private long getLastRefreshTime() {
		return lastRefreshTime;
	}

	final synchronized boolean isRefreshing() {
		return refreshing;
	}

	synchronized void setLastRefreshTime(long val) {
		lastRefreshTime = val;
	}

	/**
	 * Builds the asset URL as the device identifier followed by the item's path, so it always
	 * points at the current address. A DOWNLOAD request goes to MetadataCallback.onComplete; any
	 * other request type goes to PropertiesCallback.onProperties.
	 */
	private void deliverCallback(String urlSuffix, HttpClientBase.RequestType requestType, Object callback) {

		final HashMap<PropertyKey, Object> propMap = new HashMap<PropertyKey, Object>();
		String url = this.getIdentifierString() + urlSuffix;
		AppLog.debug(LOG_TAG, "server response: url = " + url);
		propMap.put(MediaItem.assetUrlKey, new URL(url.toString()));

		if(requestType == HttpClientBase.RequestType.DOWNLOAD) {
			MetadataCallback mcb = (MetadataCallback) callback;
			if(mcb != null) {
				mcb.onComplete(this, propMap, false, null);
			}
		} else {
			PropertiesCallback pcb = (PropertiesCallback) callback;
			if(pcb != null) {
				pcb.onProperties(this, propMap, false, 2, null);
			}				
		}
	}
	synchronized void setRefreshing(boolean val) {
		refreshing = val;
	}

	
	public NimbusDevice(Context context, int type, String id, String group,
			String ip, String port) {
		super(context, type, id, group, 3);
		AppLog.debug(LOG_TAG, "NimbusDevice ++ type: " + type + " identifier: "
				+ id + " name: " + group + " ip: " + ip + " port: " + port);
		// The address and port have to be resolved before setIdentifier, because the identifier is
		// built from them.
		setInetAddressAndPort(ip, port);
		setIdentifier((String) null);
		// getUrlSuffix and initialize are subclass overrides that run here, before the subclass
		// constructor body, so they can rely only on state that exists at this point.
		setFriendlyName(getIdentifierString() + getUrlSuffix());
		this.client = new WebDavClient(getIdentifierString(), getUrlSuffix(),
				this.getType());

		if (this.httpDateFormat == null) {
			this.httpDateFormat = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss Z");
		}

		if (this.isoDateFormat == null) {
			this.isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		}
		initialize();
		// Start pinging the device to notify if device is reachable
		startPingDevice();
		stop();
		AppLog.debug(LOG_TAG, "NimbusDevice --");
	}

	protected boolean initialize() {
		return false;
	}

	/**
	 * Creates the reconciler and the entry list on first use, then empties the list, so a new
	 * collection pass starts empty while reusing both objects.
	 */
	protected void resetReconciler() {
		if (reconciler == null)
			reconciler = new NimbusItemToMediaItem((NimbusDevice)this);
		if (activeItems == null)
			activeItems = new ArrayList<MediaEntry>();

		activeItems.clear();
	}

	/**
	 * Method - performFullReconciliation : 
	 * 	This method takes all the in memory Mediaentries 
	 * 	collected so far from the device &
	 * 	converts them to Mediaitems & calls the reconcileGroups method.
	 */
	protected void performFullReconciliation() {
		// Does nothing until resetReconciler has created the reconciler and the list.
		if (reconciler != null && activeItems != null) {
			MediaListing response = reconciler.parseMediaInfoAnswer(
					activeItems, getId());
			AppLog.debug(LOG_TAG, "performFullReconciliation mActiveItems.size() = " + response.items.size());
			// call reconcile on media-library.
			MediaLibrary library = MediaLibrary.getInstance();
			AppLog.debug(LOG_TAG, "performFullReconciliation deltaForNimbus reconciling...");
			library.reconcileGroups(getId(), response.items, response.groups);
		}
	}

	protected void clearActiveItems() {
		if (activeItems != null)
			activeItems.clear();
	}

	protected String getNamespace() {
		return namespace;
	}

	
	
	/**
	 * Returns the raw answer string last stored with setPath.
	 */
	protected final String getPath2() {
		return path;
	}

	/** A parser over the stored answer (setPath), at its root tag; null when it does not parse. */
	protected XmlPullParser getAnswerParser() {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new java.io.StringReader(path));
			parser.nextTag();
			return parser;
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	protected abstract String getUrlSuffix();

	@Override
	public synchronized int start(HashMap<String, String> map) {
		// Integer.valueOf throws NumberFormatException when "type" or "state" is missing or not
		// numeric.
		int type = Integer.valueOf(map.get(("type"))).intValue();
		String identifier = map.get("identifier");

		String name = map.get("name");

		String ip = map.get("ip");
		String port = map.get("port");
		int serverState = Integer.valueOf(map.get("state")).intValue();

		// Order matters: disconnect, resolve the new address, rebuild the identifier from it, then
		// create a client for that identifier before connecting.
		disconnect();
		setInetAddressAndPort(ip, port);
		setIdentifier((String) null);
		client = new WebDavClient(getIdentifierString(), getUrlSuffix(), getType());
		connect(1);
		return 0;
	}

	protected abstract void registerNotifications();

	
	/**
	 * Parse and read the Simplest XML tag in format, e.g. <start>hello
	 * world</start>
	 * 
	 */
	protected String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// For an empty element the next event is END_TAG, so the result stays null and the parser
		// is left on that END_TAG. Text is followed by nextTag, which moves to the end tag that
		// the callers then require.
		String result = null;
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	protected String readTextElement(XmlPullParser parser, String tag)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, namespace, tag);
		return text;
	}

	/**
	 * Parse the XML listing answer.
	 * 
	 */
	public List parseListingAnswer(InputStream in, String xAttr,
			boolean isMediaAll, String server) {
		
		 // On a parse or I/O error the stack trace is printed and null is returned. The finally
		 // block closes the stream on every path, including the early return.
		 AppLog.debug(LOG_TAG,"parseListingAnswer ++");
		List items = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			items = parseItems(parser, xAttr, isMediaAll, server);
			return items;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		AppLog.debug(LOG_TAG,"parseListingAnswer --");
		return items;
	}

	/** 
	 * Convert the nimbus answer XML string into a stream and parse it
	 * 
	 * 
	 */
	protected List readNimbusAnswer(String nimbusAnswer, String xAttr,
			boolean isMediaAll, String server) {
		List items = null;
		 AppLog.debug(LOG_TAG,"readNimbusAnswer ++ nimbusAnswer : " + nimbusAnswer);
		 
		// The answer is encoded as UTF-8 bytes; if that encoding fails, the stream stays null and
		// the method returns null.
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(nimbusAnswer.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		if (is != null)
			items = parseListingAnswer(is, xAttr, isMediaAll, server);
		
		 AppLog.debug(LOG_TAG,"readNimbusAnswer --");
		return items;

	}

	/**
	 * Must be called while positioned on a START_TAG and returns on its matching END_TAG. For
	 * example, on <a><b/></a> the depth goes 1, 2 at <b>, 1 at </b>, and 0 at </a>.
	 */
	protected void skipSubTree(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	public synchronized void pingDevice(String messageBody) {
		 AppLog.debug(LOG_TAG,"pingDevice  ++ MessageBody : " +  messageBody);
		startPinging(pingInterval, null, messageBody);
		 AppLog.debug(LOG_TAG,"pingDevice -- ");
	}
	

	/**
	 * Each object is created only when null. A second call while a ping is scheduled therefore
	 * starts no second chain, and an existing pingTask keeps its first interval, path and body
	 * until close() clears it.
	 */
	public synchronized void startPinging(long pingInterval, String pingUrlPath,
			String pingBody) {
		if (pinger == null)
			pinger = new DevicePingClient(getIdentifierString(), getUrlSuffix(),
					this.getType());

		if (pingTask == null) {
			pingTask = new PingTask(this, pingUrlPath, pingBody, pingInterval);
		}
		if (scheduleTaskExecutor == null)
			scheduleTaskExecutor = Executors.newScheduledThreadPool(2);
		if (pingFuture == null) {
			pingFuture = scheduleTaskExecutor.schedule(pingTask, 0,
					TimeUnit.MILLISECONDS);
		}
	}

	protected void setPath(String path) {
		this.path = path;
	}

	/**
	 * Reports at once with null values and makes no request.
	 */
	@Override
	public void fetchInfo(URL info, int callbackThread, int completionThread,
			int priority, InfoCallback cb) {
		if (cb != null) {
			cb.onInfo(this, null, null);
		}

	}

	@Override
	public void fetchMetadata(MediaItem item, int priority,
			MetadataCallback metaDataCB) {

		 AppLog.debug(LOG_TAG,"resolveDownloadURL ++");
		deliverCallback(item.getAssetUrl().getPath(), HttpClientBase.RequestType.DOWNLOAD, metaDataCB);
		 AppLog.debug(LOG_TAG,"resolveDownloadURL --");

	}

	protected boolean isVideoType(String upnpClass, String fileName) {
		 	
		 // True when the class string starts with "video/" or when the file extension maps to a
		 // known container type.
		 if (upnpClass.startsWith("video/") || (hasValidFileExtension(fileName) )) {
			 return true;
		 } 		
		 return false;
	}
	 
	 protected boolean hasValidFileExtension(String originalFileName) {
		 
		 boolean bhasValidFileExtension = false;
		 
		 String fileExt = PathUtils.getExtension(originalFileName);
	        int containerType = MediaFormats.getContainerTypeFromExtension(fileExt);
	        
	        // Both -1 and 0 from getContainerTypeFromExtension count as no valid container.
	        if ((containerType != -1) && (containerType != 0)) {
	        	 bhasValidFileExtension = true;
	        }
	        
	        AppLog.debug(LOG_TAG,"hasValidFileExtension -- originalFileName : " + originalFileName + " bhasValidFileExtension : " + bhasValidFileExtension );
	        
		 return bhasValidFileExtension;
		 
	}


	protected int readIntElement(XmlPullParser parser, String tag)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String text = readText(parser);
		// When the element is empty, readText returns null and Integer.valueOf throws
		// NumberFormatException.
		int res = Integer.valueOf(text);
		parser.require(XmlPullParser.END_TAG, namespace, tag);
		return res;
	}

	protected Long readLongElement(XmlPullParser parser, String tag)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		String text = readText(parser);
		Long res = Long.valueOf(text);
		parser.require(XmlPullParser.END_TAG, namespace, tag);
		return res;
	}



	protected abstract List parseItems(XmlPullParser parser, String xAttr,
			boolean isMediaAll, String server) throws IOException,
			XmlPullParserException;

	/**
	 * Refused when this device already holds the item, or when neither of the two low bits of the
	 * device kind is set. For example, kind 4 gives 4 & 3 = 0 and is refused, while kind 2 is
	 * accepted.
	 */
	@Override
	public boolean canPlay(MediaItem mediaItem) {
		
		boolean bRet = true;
		
		// items already held by this device are not offered again
		MediaItem existingItem = findMatchingItem(mediaItem);
		if (existingItem != null) {
			bRet = false;
		}
        else if ((mediaItem.getDeviceKind() & 3) == 0) {
        	bRet = false; 
        }
        
        
		return bRet;
	}

	/**
	 * Returns the item (or, for a virtual item, the child item) that belongs to this device, or null.
	 */
	protected MediaItem findMatchingItem(MediaItem item) {
		String deviceId = getId();
		// For a virtual item, the first child whose device id equals this device's id is returned.
		if (item.isVirtual()) {
			Iterator<MediaItem> iterator = ((VirtualMediaItem) item).getMediaItems().iterator();
			while (iterator.hasNext()) {
				MediaItem child = iterator.next();
				if (deviceId.equals(child.getDeviceId())) {
					return child;
				}
			}
			return null;
		}
		if (deviceId.equals(item.getDeviceId())) {
			return item;
		}
		return null;
	}

	/**
	 * A non-numeric port or a host that cannot be resolved falls back to a null address and port
	 * 0, so setIdentifier then takes its null-address branch.
	 */
	synchronized protected void setInetAddressAndPort(String ip, String port) {
		 AppLog.debug(LOG_TAG, "setInetAddressAndPort ++ " + " ip: " + ip
				 + " port: " + port);
		try {
			InetAddress address = InetAddress.getByName(ip);
			super.setAddress(address, Integer.valueOf(port));
		}

		catch (NumberFormatException e2) {
			super.setAddress((InetAddress) null, 0);
			e2.printStackTrace();
			
		} catch (UnknownHostException e) {
			super.setAddress((InetAddress) null, 0);
			e.printStackTrace();
		}

		 AppLog.debug(LOG_TAG, "setInetAddressAndPort --"); 
	}

	@Override
	synchronized public void setIdentifier(String name) {
		try {

			if (getAddress() != null) {
			String mServerIp = "http://" + getAddress().getHostAddress();

			String mServerNameURL = mServerIp + ":";

			super.setIdentifier(mServerNameURL + getPort());
			
			} else {
				super.setIdentifier(name);
			}
			 AppLog.debug(LOG_TAG, "mServerNameURl :" + label);
		} catch (Exception e) {
			AppLog.error(LOG_TAG, "mServerNameURl exeception :" + e);
		}

	}

	@Override
	public void fetchProperties(MediaItem mediaItem, int priority,
			boolean downloadedOnly, ItemCallback cb) {
		
		 AppLog.debug(LOG_TAG,"resolvePlaybackURL ++");
		deliverCallback(mediaItem.getAssetUrl().getPath(), HttpClientBase.RequestType.PROGRESSIVE_DOWNLOAD, cb);
		 AppLog.debug(LOG_TAG,"resolvePlaybackURL --");

	}

	@Override
	public void connectTo(String mediaType, int options) {
		 AppLog.debug(LOG_TAG,"beginRefreshGroupWithOptions ++");
		
		if (!isConnected()) {
			// tryCancelRefresh is true only when no refresh future is held, so at most one refresh
			// is pending at a time.
			if (this.tryCancelRefresh()) {
				 AppLog.debug(LOG_TAG,"beginRefreshGroupWithOptions not refreshing yet");

					 setRefreshTask(createLibraryThread());

					 AppLog.debug(LOG_TAG,"beginRefreshGroupWithOptions forcing refresh");
				if (getRefreshTask() != null) {
					// Keeps refreshes 5000 ms apart. For example, with the last refresh at 10000
					// and the clock at 12000, the delay is 3000; at 20000 the delay is negative
					// and is clamped to 0.
					long delay = getLastRefreshTime() + 5000L
							- SystemClock.elapsedRealtime();
					delay = Math.max(0l, delay);

					// scheduleTaskExecutor exists at this point because createLibraryThread
					// creates it when it is null.
					ScheduledFuture<?> result = scheduleTaskExecutor.schedule(getRefreshTask(), delay,
							TimeUnit.MILLISECONDS);
					setRefreshFuture(result);
				} else {
					AppLog.error(LOG_TAG, "No task have been defined");
				}
			} else {
				AppLog.warning(LOG_TAG, "No task have been scheduled");
			}
		} else {
			// While a refresh is running, the request is only recorded, and RefreshTask2
			// reschedules itself after 5000 ms.
			setRefreshing(true);
		}
	
		 AppLog.debug(LOG_TAG,"beginRefreshGroupWithOptions --");
	}

	@Override
	public synchronized void close() {
		// Stops pinging and drops the pinger, tasks, client and stored answer, so that later calls
		// build fresh ones.
		super.close();
		stopPingDevice();

		if (pinger != null) {
			pinger.reset();
			pinger = null;
		}

		pingTask = null;
		client = null;
		refreshTask2 = null;
		path = null;
	};

	
	/**
	 * Aborts the pinger and cancels the scheduled ping task.
	 */
	public synchronized void stopPingDevice()
	{
		 AppLog.debug(LOG_TAG,"stopPingDevice ++ ");
		if (pinger != null)
		{
			pinger.abort();
		}
		
		if (pingFuture != null)
		{
			pingFuture.cancel(true);
			// Clearing the future allows a later startPinging to schedule again.
			pingFuture = null;
		}
		
		 AppLog.debug(LOG_TAG,"stopPingDevice -- ");
	}
	

	
	/**
	 * The ping thread is created if not yet created and ping interval is set to constant : pingInterval.
	 * pinger is created of type DevicePingClient and a pingTask runnable is created and submitted to scheduleTaskExecutor.
	 */

	public synchronized void startPingDevice() {		
			startPinging(pingInterval, null, null);		
	}
	
	@Override
	protected synchronized boolean tryCancelRefresh() {
		return (refreshFuture == null);
	}

	@Override
	public Runnable createLibraryThread() {

		AppLog.debug(LOG_TAG, "createLibraryThreadAndRunnable ++ ");
		if (scheduleTaskExecutor == null)
			scheduleTaskExecutor = Executors.newScheduledThreadPool(2);
		if (refreshTask2 == null) {
			refreshTask2 = new RefreshTask2(this, "video");
		}
		AppLog.debug(LOG_TAG, "createLibraryThreadAndRunnable -- ");
		return refreshTask2;
	}
	
	 /**
	 * Stops the ping task and, unless the device is on a cellular or Wi-Fi network,
	 * marks it unreachable.
	 */
	@Override
	public synchronized int stopIncrementalRefresh() {
		
		 AppLog.debug(LOG_TAG,"stopIncrementalRefresh ++ for : " + getId() );
		 		
		 		stopPingDevice();
				// Leaves the state alone on cellular or Wi-Fi, or when it is already 1.
				if ((isOnCellular() == false) && getState2() != 1)
				{
					 AppLog.debug(LOG_TAG,"inside stopIncrementalRefresh setting STATE_UNREACHABLE for : " + getId() );
					
					setState(1);
				}
		 
		 		 AppLog.debug(LOG_TAG,"stopIncrementalRefresh  --" + "for : " + getId() );
		// Always returns 0.
		return 0;
	}
	
	@Override
	public synchronized int resumeIncrementalRefresh() {
		
		startPingDevice();
				
		return 0;
	}
       
}
