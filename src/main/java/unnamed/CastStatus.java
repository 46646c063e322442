package unnamed;

/**
 * Whether an item can be cast: 0 castable, 1 not castable, 2 bitrate too high.
 */
public interface CastStatus {
    int getStatus();
}
