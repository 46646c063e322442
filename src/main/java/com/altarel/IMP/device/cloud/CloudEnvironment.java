package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppSettings;

/**
 * The cloud service the app talks to. Every host and URL comes from one setting,
 * {@link #SERVER_SETTING}, holding "address:port" of the server; it points at this machine
 * (127.0.0.1). A test or the start harness stores the port of the local cloud server there before
 * the cloud device starts.
 *
 * Hosts are "address:port" without a scheme (what requests put in front of their version path);
 * URLs are "http://address:port". The API, media, info, account, share and service roles are all
 * served by that one server.
 */
public final class CloudEnvironment {

	/** Setting: "address:port" of the cloud server. */
	public static final String SERVER_SETTING = "cloud.server";
	/** Setting: the client id sent with every signed request. */
	public static final String CLIENT_ID_SETTING = "cloud.client_id";
	/** Setting: the key requests are signed with, shared with the server. */
	public static final String SIGNING_KEY_SETTING = "cloud.signing_key";

	public static final String DEFAULT_SERVER = "127.0.0.1:8080";
	private static final String DEFAULT_CLIENT_ID = "rpc-android";
	private static final String DEFAULT_SIGNING_KEY = "local-cloud";
	private static final String PRODUCT_CODE = "rpc";

	private static CloudEnvironment current;

	private final String server;

	private CloudEnvironment(String server) {
		this.server = server;
	}

	/**
	 * The environment the setting names now; a changed setting gives a new environment.
	 */
	public static synchronized CloudEnvironment getInstance() {
		String server = AppSettings.getString(SERVER_SETTING, DEFAULT_SERVER);

		if (current == null || !current.server.equals(server)) {
			current = new CloudEnvironment(server);
		}
		return current;
	}

	/**
	 * The environment accounts are kept in: the configured one.
	 */
	public static CloudEnvironment getDefault() {
		return getInstance();
	}

	/** "address:port" of the server, as stored in the setting. */
	public String getEnvironment() {
		return server;
	}

	public String getEnvironmentName() {
		return "local " + server;
	}

	public String getDomain() {
		return server;
	}

	public String getHost() {
		return server;
	}

	public String getApiHost() {
		return server;
	}

	public String getMediaHost() {
		return server;
	}

	public String getInfoHost() {
		return server;
	}

	public String getAccountHost() {
		return server;
	}

	/** The address alone: share links are matched by their host, which carries no port. */
	public String getShareHost() {
		return server.replaceFirst(":\\d+$", "");
	}

	public String getServerUrl() {
		return "http://" + server;
	}

	public String getServiceUrl() {
		return getServerUrl();
	}

	public String getApiEndpoint() {
		return getServerUrl();
	}

	public String getClientId() {
		return AppSettings.getString(CLIENT_ID_SETTING, DEFAULT_CLIENT_ID);
	}

	public String getSigningKey() {
		return AppSettings.getString(SIGNING_KEY_SETTING, DEFAULT_SIGNING_KEY);
	}

	public String getProductCode() {
		return PRODUCT_CODE;
	}

	/**
	 * The production service elsewhere on the network; a server on this machine is not.
	 */
	public boolean isRemote() {
		String address = server.contains(":") ? server.substring(0, server.lastIndexOf(':')) : server;
		return !("127.0.0.1".equals(address) || "localhost".equals(address));
	}
}
