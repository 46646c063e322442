package unnamed;

/**
 * The older layer's name for the application logger.
 */
public class AppLog extends com.altarel.util.Logger {
}
