package unnamed;

/**
 * The named style a caption of the older subtitle code is drawn with.
 */
public class CaptionStyle {
    public String id;

    public CaptionStyle(String id) {
        this.id = id;
    }
}
