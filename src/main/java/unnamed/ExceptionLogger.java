package unnamed;

/**
 * Helpers for places where a failure is expected and deliberately ignored.
 */
final class ExceptionLogger {
    private ExceptionLogger() {
    }

    /** Marks an exception that is ignored on purpose; the caller keeps its earlier value. */
    public static void doNothing() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
