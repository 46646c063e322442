package unnamed;

/**
 * Another name the older layer uses for the application logger.
 */
public class Logger2 extends com.altarel.util.Logger {
}
