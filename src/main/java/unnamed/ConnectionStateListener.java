package unnamed;

/**
 * Listener to be notified about state changes of requests.
 */
public interface ConnectionStateListener {
	
	void onStateChanged(AbstractConnectionRequest request, boolean increment);
}
