package unnamed;

/**
 * Plain data holder; every field is public and starts as null or 0.
 */
public final class ItemInfo {
    public long date;

    public String extension;

    public String mimeType;

    public String name;

    public String path;

    public CharSequence label;

    public CursorFilter filter;

    /** The contacts directory searched (0: the local address book). */
    public long sourceId;
}
