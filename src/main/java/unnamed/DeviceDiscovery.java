/*
 * Finds devices on the local network by UDP broadcast and registers the ones that answer. start
 * schedules one pass on a single-thread executor. The pass opens a broadcast socket, sends a
 * framed discovery message, then receives answers until suspended or until a 5-second receive
 * timeout ends it, and it closes the socket either way. An answer with the expected prefix is
 * probed over HTTP, its length-framed XML payload is parsed for a MAC address, and the device is
 * reported through onDeviceFound. refresh, resumeDeviceDiscovery and release manage the executor
 * and the suspended flag under the object's lock, while the pass runs unlocked on the executor
 * thread.
 */
package unnamed;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceDiscovery extends DeviceManager2
{
	private Context	context = null;
	/**
	 * Last ssid seen in any answer; readMacAddress writes it even when that answer is then
	 * rejected.
	 */
	private String	ssid = null;
	/**
	 * Created by start and dropped by refresh; while non-null, start does nothing and
	 * resumeDeviceDiscovery reuses it together with discoveryTask.
	 */
	private ScheduledExecutorService executor = null;
	private ScheduledFuture discoveryFuture;
	private DiscoveryTask discoveryTask = null;

	/**
	 * A null namespace makes parser.require skip the namespace check, so only the tag name must
	 * match.
	 */
	private final static String namespace = null;
	
	public DeviceDiscovery(Context context)
	{
		super(context, false);
		this.context = context;
		
		start();
	}
	
	
	/**
	 * Prints the lowest byte first, as the DhcpInfo fields hold it; 0x0100A8C0 gives 192.168.0.1.
	 * The 0xFF masks stop sign extension of the top byte.
	 */
	public static String intToIpAddress(int ipAddress)
    {
        return (ipAddress & 0xFF)+ "." +
              ((ipAddress >> 8 ) & 0xFF) + "." +
              ((ipAddress >> 16 ) & 0xFF)+ "." +
              ( ipAddress >> 24 & 0xFF);
    }
	
	
	/**
	 * The parser must sit on a nimbus start tag, or require throws. Children may come in any
	 * order, later duplicates overwrite earlier ones, and unknown children go to skipSubtree so
	 * the loop ends at the root's end tag. mac_addr is returned only when token is "1" and
	 * function is "Discovery"; otherwise the result is null.
	 */
	private String readMacAddress(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String	macAddress = null;
		
		AppLog.debug("RP-DevicesManagement", "readFeed ++");

		parser.require(XmlPullParser.START_TAG, namespace, "nimbus");
		String currTagName = parser.getName();
		AppLog.debug("RP-DevicesManagement", "readFeed currTagName : " + currTagName);

		String token = null;
		String function = null;
		
		
		//read children of nimbus tag
		if (currTagName.equals("nimbus"))
		{
			
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				currTagName = parser.getName();
				AppLog.debug("RP-DevicesManagement", "readFeed currTagName 2 : " + currTagName);
				
				if (currTagName.equals("token"))
				{
					token = XmlFunctionHelper.readTagText(parser, null, "token");
					continue;
				}
				
				if (currTagName.equals("function"))
				{
					function = XmlFunctionHelper.readTagText(parser, null, "function");
					continue;
				}
				
				if (currTagName.equals("mac_addr"))
				{
					macAddress = XmlFunctionHelper.readTagText(parser, null, "mac_addr");
					continue;
				}
				
				if (currTagName.equals("ssid"))
				{
					ssid = XmlFunctionHelper.readTagText(parser, null, "ssid");
					continue;
				}
				
				XmlFunctionHelper.skipSubtree(parser);
			}
			
			if ( "1".equals(token) && "Discovery".equals(function) )
			{
				AppLog.debug("RP-DevicesManagement", "readFeed early -- macAddress : " + macAddress);
				return macAddress;
			}
		}

		
		AppLog.debug("RP-DevicesManagement", "readFeed -- macAddress : " + null);
		return null;

	}
	
	
	/**
	 * Frame layout is the NsId1! prefix, the message's checksum padded to 5 digits, its length
	 * padded to 3 digits, then the message. "token=1\nfunction=Discovery" has 26 characters, so
	 * the length field is 026. listenForAnswers decodes answers in the same layout.
	 */
	private void sendDiscoveryBroadcast(DatagramSocket datagramSocket) throws IOException
	{
	    String broadcastAddress = getBroadcastAddress();
	    AppLog.debug("RP-DevicesManagement", "broadcastAddress: " + broadcastAddress);
	    InetAddress inetAddress = InetAddress.getByName(broadcastAddress);
	    String	message = String.format("token=%s\nfunction=%s", "1", "Discovery");

	    int	checksum = computeChecksum(message);
	    String numberWithLeadingZeros = String.format("%05d", checksum);
	    AppLog.debug("RP-DevicesManagement", "Number with leading zeros: " + numberWithLeadingZeros);
	    
	    String strToSend = "NsId1!" + numberWithLeadingZeros;
	    
	    String formattedMessageLength = String.format("%03d", message.length());
	    AppLog.debug("RP-DevicesManagement", "formattedMessageLength: " + formattedMessageLength);

	    strToSend = strToSend + formattedMessageLength;
	    strToSend = strToSend + message;
	    
	    AppLog.debug("RP-DevicesManagement", "strToSend: " + strToSend);
	    
	    // getBytes uses the default charset; every character here is ASCII, so the byte count
	    // matches the length field.
	    byte[] messageByte = strToSend.getBytes();
	    
	    int UDP_PORT_NUMBER = 2650;
	    DatagramPacket datagramPacketToSend = new DatagramPacket(messageByte, messageByte.length, inetAddress, UDP_PORT_NUMBER);
	    
	    AppLog.debug("RP-DevicesManagement", "message packet created");
	    
	    AppLog.debug("RP-DevicesManagement", "setting client socket options finished");

	    datagramSocket.send(datagramPacketToSend);
	    AppLog.debug("RP-DevicesManagement", "message packet sent");
	}
	
	
	/**
	 * Counts the device as reachable when a getNimbusInfo POST to /NimbusAPI on port 80 gets any
	 * status other than -1 from DevicePingClient.
	 */
	private boolean probeNimbus(String nimbusIP, int nimbusPort)
	{
		DevicePingClient pinger 				= null;
		String baseUrl							= null;
		final String nimbusAnswer = NimbusDevice2.buildRequest("getNimbusInfo");
		
		baseUrl = "http://" + nimbusIP + ":" + String.valueOf(80);
		
		if ( true )
		{
			pinger = new DevicePingClient(baseUrl, "/NimbusAPI", -1);
		}

		pinger.post(null, nimbusAnswer);
		final int responseCode = pinger.getLastStatus();

		if ( responseCode != -1 )
			return true;

		return false;
		
	}
	
	
	/**
	 * Wraps the payload in a UTF-8 byte stream for parseDiscoveryAnswer; if encoding fails, the
	 * result is null.
	 */
	private String readDiscoveryAnswer(String nimbusAnswer)
	{
	    AppLog.debug("RP-DevicesManagement",  "readDiscoveryAnswer ++ nimbusAnswer : " + nimbusAnswer);
	    InputStream readStream = null;
	    String macAddress = null;
	    
		try
		{
			readStream = new ByteArrayInputStream(nimbusAnswer.getBytes("UTF-8"));
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		if ( readStream != null )
			macAddress = parseDiscoveryAnswer(readStream);
		
	    AppLog.debug("RP-DevicesManagement", "readDiscoveryAnswer --");
		return macAddress;
	}	
	
	
    /**
     * Waits for incoming UDP answers and registers every device that answers
     * and can be reached over HTTP.
     * @param datagramSocket
     * @throws IOException
     */
    private void listenForAnswers(DatagramSocket datagramSocket) throws IOException
    {
	    // receive blocks for at most the timeout set in discoverDevices and then throws
	    // SocketTimeoutException, an IOException, which ends the loop and the pass. Suspension is
	    // checked only between packets.
	    int MAX_ANSWER_SIZE = 800;
    	while (!isSuspended())
	    {
	    	byte[] buffer = new byte[MAX_ANSWER_SIZE];
	        DatagramPacket packet =  new DatagramPacket(buffer, buffer.length);
		    datagramSocket.receive(packet);
		    
		    InetAddress nimbusDevIP = packet.getAddress();
		    AppLog.debug("RP-DevicesManagement", "nimbusDevIP:" + nimbusDevIP.getHostAddress());
		    
		    
		    // Decodes the whole 800-byte buffer, not just the received length, so the text ends in
		    // zero characters; the length field is what cuts the payload out.
		    String serverAnswer = new String(packet.getData());
		    AppLog.debug("RP-DevicesManagement", "FROM SERVER:" + serverAnswer);
		    
		    
		    // The HTTP probe runs before any parsing, so a device that does not answer it is never
		    // reported.
		    if ( serverAnswer.startsWith("NsId1!") )
		    {
		    	//check if nimbus is reachable
			    if ( probeNimbus(nimbusDevIP.getHostAddress(), packet.getPort()) == true )
			    {
				    StringBuilder answerBuilder = new StringBuilder(serverAnswer);	

				    // header: service id, 5-digit checksum, 3-digit payload length
				    final int headerLength = "NsId1!".length() + 5 + 3;
				    // The header is 6 + 5 + 3 = 14 characters. For "NsId1!12345042…",
				    // payloadLength is 42 and the payload spans indexes 14 up to 56. A short or
				    // non-numeric header leaves -1, which the next check rejects.
				    int payloadLength = -1;
				    if ( answerBuilder.length() >= headerLength )
				    {
				    	try
				    	{
				    		payloadLength = Integer.parseInt(answerBuilder.substring("NsId1!".length() + 5, headerLength));
				    	}
				    	catch (NumberFormatException e)
				    	{
				    		payloadLength = -1;
				    	}
				    }
				    
				    if ( payloadLength < 0 || headerLength + payloadLength > answerBuilder.length() )
				    {
				    	AppLog.debug("RP-DevicesManagement", "invalid answer length, ignoring packet");
				    	continue;
				    }
				    
				    String nimbusAnswer = answerBuilder.substring(headerLength, headerLength + payloadLength); 
				    String macAddress = readDiscoveryAnswer(nimbusAnswer);
				    
				    AppLog.debug("RP-DevicesManagement", "macAddress:" + macAddress);
				    if ( macAddress == null )
				    	continue;
			    	// Colons become underscores, so 00:11:22:33:44:55 is registered as
			    	// 00_11_22_33_44_55.
			    	onDeviceFound(0x20, macAddress.replace(":", "_"), "SanDisk Media", nimbusDevIP.getHostAddress(), "80", 3);
			    }
		    }
	    }
	}
    


	/**
	 * Sums the char values and keeps the low 16 bits; "ab" gives 97 + 98 = 195, sent as 00195. The
	 * result stays between 0 and 65535, so the %05d field never exceeds five digits.
	 */
	public int computeChecksum(String strformCalc)
	{
	   int c = 0; 
	   for (char d : strformCalc.toCharArray())
	   {
	      c += d; 
	   } 
	   c = (c & 0xFFFF);
       return c;
	}
   
	
	/**
	 * Namespace processing is off and a null encoding lets the parser detect it; nextTag moves to
	 * the root start tag that readMacAddress requires. Errors are only printed, leaving null, and
	 * the stream is closed in every case.
	 */
	public String parseDiscoveryAnswer(InputStream inputStream)
	{
		AppLog.debug("RP-DevicesManagement", "parseDiscoveryAnswer ++");
		
		String	macAddress = null;

		try 
		{
			XmlPullParser parser = Xml.newPullParser();				
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			parser.nextTag();
			
			macAddress = readMacAddress(parser);
		}
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			try 
			{
				inputStream.close();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		AppLog.debug("RP-DevicesManagement", "parseDiscoveryAnswer --");
		return macAddress;
	}

	
   /**
    * Does nothing while an executor exists, so repeated calls add no threads. After refresh it
    * builds a new executor and task and schedules one non-repeating pass one second later.
    */
   @Override
   public synchronized void start()
   {
		AppLog.debug("RP-DevicesManagement", "startDeviceDiscovery ++");

	   	if(this.executor == null)
		{
			this.executor = Executors.newScheduledThreadPool(1);
			discoveryTask = new DiscoveryTask(this);
		    discoveryFuture = executor.schedule(discoveryTask, 1, TimeUnit.SECONDS);
		}

		AppLog.debug("RP-DevicesManagement", "startDeviceDiscovery --");
   }
   
   
   /**
    * Every IOException, including the usual receive timeout, is only logged. finally closes the
    * socket so the next pass can open its own.
    */
   public void discoverDevices()
   {
	    DatagramSocket datagramSocket = null;
	    int	TIMEOUT = 5000;
	    
    	try 
    	{
	    	datagramSocket = new DatagramSocket();
	    	datagramSocket.setBroadcast(true);
	    	datagramSocket.setSoTimeout(TIMEOUT);
		    sendDiscoveryBroadcast(datagramSocket);
		    listenForAnswers(datagramSocket);
		} 
    	catch (IOException e) 
		{
    		AppLog.debug("RP-DevicesManagement", "exception from sendBroadcastAndHandleAnswer:" + e.getMessage());
    		AppLog.warning("RP-DevicesManagement", "error while discoverying Sandisk devices");
		}
    	finally
    	{
    		if (datagramSocket != null)
    			datagramSocket.close();
    	}
   }
 	
   
   
   
   /**
    * start assigns the executor and discoveryFuture together, so discoveryFuture is set whenever
    * the executor is non-null.
    */
   @Override
   public synchronized void refresh()
   {
		// Interrupts the scheduled or running pass and drops the executor, so start can create a
		// fresh one.
		if(this.executor != null)
		{
			discoveryFuture.cancel( true );
			this.executor.shutdownNow();
			this.executor = null;
			discoveryTask = null;
		}
   }
   

   /**
    * The pool has one thread, so a pass scheduled here waits for any earlier pass still in its
    * receive loop.
    */
   @Override
   public synchronized void resumeDeviceDiscovery()
   {
		AppLog.debug("RP-DevicesManagement", "resumeDeviceDiscovery ++");

		// Resumes only from the suspended state, and only when on the local network with the app
		// active. The pass is scheduled at once, or by start after a refresh.
		if ( isSuspended() == true )
		{
			if( isOnLocalNetwork() == true && isAppActive() == true)
			{
			    AppLog.debug("RP-DevicesManagement", "resumeDeviceDiscovery resuming conditions are met");
				setSuspended(false);
				if (executor == null)
					start();
				else
					executor.schedule(discoveryTask, 0, TimeUnit.SECONDS);
			}
		}
		
		AppLog.debug("RP-DevicesManagement", "resumeDeviceDiscovery --");
   }
   
   
   /**
    * Only sets flags. A running pass stops after its current receive returns or times out, and the
    * executor is kept for resumeDeviceDiscovery.
    */
   @Override
   public synchronized void release()
   {
		AppLog.debug("RP-DevicesManagement", "pauseDeviceDiscovery");
		setSuspended(true);
		setConnected(true);
	}
   

	
	
    
    public String getBroadcastAddress()
	{
		// The discovery broadcast goes to the LAN interface setting (loopback by default).
		String lanAddress = AppUtils.getStringPreference("lan_interface_address", "127.0.0.1");
		if (lanAddress != null && lanAddress.length() > 0)
			return lanAddress;
		WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifiManager.getDhcpInfo();
	
	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    
	    
	    return intToIpAddress(broadcast);
	}
   
}
