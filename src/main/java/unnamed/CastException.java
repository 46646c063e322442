package unnamed;

/**
 * A cast request made while no receiver session is connected.
 */
public class CastException extends Exception {
    private static final long serialVersionUID = 1L;

    public CastException() {
        super("Not connected to a cast device");
    }
}
