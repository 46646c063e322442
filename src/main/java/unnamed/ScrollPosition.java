package unnamed;

/**
 * Where a list was scrolled to: its first visible position and that row's top offset.
 */
public class ScrollPosition {
    public int position;
    public int offset;
}
