package unnamed;

/**
 * The item's media could not be resolved because the source refuses it (rights or region). The
 * player reports it with its legal-restriction message.
 */
class MediaResolveException extends Exception {
    private static final long serialVersionUID = 1L;

    MediaResolveException(String message) {
        super(message);
    }
}
