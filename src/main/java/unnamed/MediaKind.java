/*
 * Abstract base for media types tagged with a fixed kind value, KIND_AUDIO 1 or KIND_VIDEO 2.
 */
package unnamed;

abstract class MediaKind {
    public static int KIND_VIDEO = 2;
    public static int KIND_AUDIO = 1;

    private int kind;

    public int getKind() {
        return this.kind;
    }

    protected MediaKind(int kind) {
        this.kind = kind;
    }
}
