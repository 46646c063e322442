/*
 * Jetty handler at the front of the media server. Each request passes, in order, a liveness check,
 * a thread-based overload check, authentication, and a gate. The gate requires network sharing to
 * be on and either an accepted client record or the current cast device. Requests that pass are
 * given to a RequestHandler chosen by path prefix; the rest get a 401 or 503 with a JSON cause.
 * Every branch marks the Jetty request handled, including the exception catch, which sends a 500
 * if the response is still uncommitted.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Handler for all requests of the media server.
 * 
 */
public class MediaServerHandler extends AbstractHandler {

	/**
	 * Shared by all instances. SimpleDateFormat is not thread-safe, so formatDate locks on it.
	 */
	public static final DateFormat dateFormat = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	public MediaServerHandler() {
		// This sets the time zone on the shared static formatter, so it affects every instance.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private static String formatDate(Date date) {
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	}

	/**
	 * Prefixes are tested in order and the first match wins, so /imagefoo also goes to
	 * ThumbnailHandler. A null pathInfo throws here and ends in the 500 from handle's catch.
	 */
	private RequestHandler createHandler(String pathInfo) {
		if (pathInfo.startsWith("/image")) {
			return new ThumbnailHandler();
		} else if (pathInfo.startsWith("/speedtest")) {
			// 26214400 is 25 × 1024 × 1024.
			return new ZeroFillHandler(26214400L);
		} else if (pathInfo.startsWith("/download")) {
			return new MediaStreamHandler();
		} else if (pathInfo.startsWith("/subtitles")) {
			return new MediaDownloadHandler();
		} else {
			return new MediaRequestRouter();
		}
	}

	/**
	 * Registers the peer with the <code>DeviceManager</code> when the request
	 * comes from an address other than the local Wi-Fi address. The device id
	 * and hub port are taken from the request headers.
	 * 
	 */
	private void registerClient(HttpServletRequest request) {
		String peerAddress = request.getRemoteAddr();

		if (peerAddress != null
				&& !peerAddress.equals(DeviceInfo.getWifiIpAddress())) {
			String deviceId = request.getHeader("RPDeviceID");
			String hubPort = request.getHeader("RPHubPort");

			if (hubPort != null && deviceId != null) {
				// create entry and connect
				DeviceManager.getInstance().reverseConnect(peerAddress,
						hubPort, deviceId);
			}
		}
	}

	/**
	 * Log response
	 * 
	 */
	private void logResponse(HttpServletResponse response) {
		AppLog.debug("RP-MediaServer", "Response:");

		Collection<String> headers = response.getHeaderNames();

		for (String name : headers) {
			AppLog.debug("RP-MediaServer",
					"Header -> " + name + ":" + response.getHeader(name));
		}

		AppLog.debug("RP-MediaServer", "Status: " + response.getStatus());
	}

	/**
	 * Log request
	 * 
	 */
	private void logRequest(HttpServletRequest request) {
		AppLog.debug("RP-MediaServer", "Request:");
		AppLog.debug("RP-MediaServer", "Verb -> " + request.getMethod());
		AppLog.debug("RP-MediaServer", "Path -> " + request.getPathInfo());

		// headers
		List<String> list = Collections.list(request.getHeaderNames());

		for (String name : list) {
			AppLog.debug("RP-MediaServer",
					"Header -> " + name + ":" + request.getHeader(name));
		}

		// parameters
		list = Collections.list(request.getParameterNames());

		for (String name : list) {
			AppLog.debug("RP-MediaServer",
					"Parameter -> " + name + ":" + request.getParameter(name));
		}
	}

	@Override
	public void handle(String url, Request request,
			HttpServletRequest servletRequest,
			HttpServletResponse servletResponse) {
		// Any exception is logged and answered with an error status, and the request is marked as handled.
		try {
			// Handle Media Server not init.
			if (MediaServer.getInstance() == null
					|| MediaServer.getInstance().getDying()) {
				servletResponse.setContentType("text/html");
				servletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				servletResponse.getWriter().println(
						"{\"cause\":\"Server is dying.\"}");
				((Request) servletRequest).setHandled(true);
				return;
			}

			// Server overload mode, based on the number of available threads
			// out of 32: with 2 or fewer available, only media_info/status
			// is answered; with 4 or fewer available, only media_info/status,
			// status and media_info are answered.
			int threadsNumber = MediaServer.obtainInstance()
					.getThreadCount();
			int idleThreadsNumber = MediaServer.obtainInstance()
					.getIdleThreadCount();
			// For example, 30 pool threads with 0 idle gives 32 - 30 + 0 = 2, so only
			// /media_info/status passes. 29 threads with 1 idle gives 4, which admits the three
			// listed paths.
			int availableThreads = 32 - threadsNumber + idleThreadsNumber;
			String pathInfo = servletRequest.getPathInfo();
			if (availableThreads <= 2
					&& !("/media_info/status").equals(pathInfo)) {
				AppLog.info("RP-MediaServer",
						"Currently overloaded, responding only to media_info/status requests");
				ResponseUtils
						.writeTextWithStatus(
								servletResponse,
								HttpServletResponse.SC_SERVICE_UNAVAILABLE,
								"{\"cause\":\"Currently overloaded, try again later.\"}");
				request.setHandled(true);
				return;
			} else if (availableThreads <= 4
					&& (!("/media_info/status").equals(pathInfo)
							&& !("/status").equals(pathInfo) && !("/media_info")
								.equals(pathInfo))) {
				AppLog.info(
						"RP-MediaServer",
						"Currently overloaded, responding only to /media_info/status , /status and /media_info requests");
				ResponseUtils
						.writeTextWithStatus(
								servletResponse,
								HttpServletResponse.SC_SERVICE_UNAVAILABLE,
								"{\"cause\":\"Currently overloaded, try again later.\"}");
				request.setHandled(true);
				return;
			}

			boolean authenticated = false;

			RequestAuthenticator authenticator = new RequestAuthenticator();
			// Runs before the gate because recordEntry takes the authentication result.
			AuthResult authResult = authenticator.authenticate(servletRequest);
			authenticated = authResult.getAuthenticated();

			String clientAddress = request.getRemoteAddr();

			CastDevice2 castDevice = null;

			boolean castPeer = false;

			// A request comes from the cast peer when its remote address equals the current cast
			// device's host address; this check runs only in cast mode.
			if (AppConfig.chromecastMode) {
				castDevice = ChromeController.getInstance().getCurrentDevice();
				if (castDevice != null) {
					if (castDevice.getAddress().getHostAddress()
							.equals(clientAddress)) {
						castPeer = true;
					}
				}

			}

			// Because of short-circuiting, recordEntry runs only when sharing is enabled. It runs
			// even for the cast peer, since it is the left operand of the ||.
			if (MediaServer.obtainInstance().getNetworkSharingEnabled()
					&& (MediaServer.obtainInstance().getServerHelper()
							.recordEntry(clientAddress, authenticated) || castPeer)) {
				// media sharing enabled and connection accepted
				if (AppLog.isLoggable("RP-MediaServer", 3)) {
					logRequest(servletRequest);
				}

				// Routing needs one of three things: authentication, a ping or status request, or
				// a media path from a client that hasEntry already knows or from the cast peer.
				// Otherwise a 401 carries the authenticator's error message.
				if (authenticated || authenticator.isPingOrStatus(servletRequest) ||
						(authenticator.isMediaPath(servletRequest) && (MediaServer.obtainInstance().getServerHelper().hasEntry(clientAddress) || castPeer))) {
					// route the request
					RequestHandler handler = createHandler(pathInfo);
					handler.handle(url, request, servletRequest,
							servletResponse);

					if (authenticated) {
						// Registration happens only after the handler has run, and only for
						// authenticated requests.
						registerClient(servletRequest);
					}
				} else {
					servletResponse.setCharacterEncoding("UTF-8");
					servletResponse.setContentType("text/html");
					servletResponse
							.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					servletResponse.getWriter().println(
							"{\"cause\":\"" + authResult.getErrorMessage()
									+ "\"}");

					AppLog.info("RP-MediaServer",
							authResult.getErrorMessage());
				}

				String currentDate = formatDate(new Date());
				// Cuts off anything from the plus sign on, so a value ending in GMT+00:00 ends in
				// GMT.
				String lastDate = currentDate.contains("GMT+") ? currentDate
						.substring(0, currentDate.indexOf("+")) : currentDate;
				servletResponse.setHeader("Date", lastDate);

				if (AppLog.isLoggable("RP-MediaServer", 3)) {
					logResponse(servletResponse);
				}

				((Request) servletRequest).setHandled(true);
			}

			else {
				// Servlet request unauthorized, return 401

				servletResponse.setContentType("text/html");
				servletResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				servletResponse.setCharacterEncoding("UTF-8");

				// Tells apart the two ways the gate can fail: sharing is off, or recordEntry
				// refused a client that is not the cast peer.
				if (!MediaServer.obtainInstance().getNetworkSharingEnabled()) {
					AppLog.info("RP-MediaServer",
							"Network sharing is disabled.");
					servletResponse.getWriter().println(
							"{\"cause\":\"Network sharing is disabled.\"}");
				} else {

					AppLog.info("RP-MediaServer",
							"Not accepting new connections at the moment.");
					servletResponse
							.getWriter()
							.println(
									"{\"cause\":\"Not accepting new connections at the moment.\"}");
				}
				String lastDate = formatDate(new Date());
				String currentDate = lastDate.contains("GMT+") ? lastDate
						.substring(0, lastDate.indexOf("+")) : lastDate;
				servletResponse.setHeader("Date", currentDate);
				((Request) servletRequest).setHandled(true);
			}

		} catch (Exception e) {
			AppLog.error("RP-MediaServer", e.getMessage(), e);
			// Once committed, the status has already gone out, so sendError is tried only before
			// that; its IOException is dropped.
			if (!servletResponse.isCommitted()) {
				try {
					servletResponse
							.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException ignored) {
				}
			}
			request.setHandled(true);
		}
	}

}
