package unnamed;

/**
 * Told that something finished, with no result.
 */
public interface SimpleCallback {
    void onCallback();
}
