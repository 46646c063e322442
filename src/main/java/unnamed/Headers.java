/*
 * Keeps header values by name in a Hashtable; handle leaves its connection untouched.
 */
package unnamed;

import java.util.Hashtable;

public final class Headers {
	private static int nextId = 0;
	
	/**
	 * Header values by name.
	 */
	private final Hashtable headers;
	
	public Headers() {
		headers = new Hashtable();
	}
	
	public void handle(HttpRequestConnection request) {
	}
	
	/**
	 * Overwrites any earlier value for the name; Hashtable rejects a null name or value.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

}
