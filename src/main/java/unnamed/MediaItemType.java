package unnamed;

/**
 * The kinds of media whose play history can be cleared.
 */
public enum MediaItemType {
    MEDIA
}
