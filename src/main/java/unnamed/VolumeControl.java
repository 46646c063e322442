/*
 * Contract for reading and setting an integer volume, with a reported maximum.
 */
package unnamed;

public interface VolumeControl {
    int getVolume();

    void setVolume(int volume);

    int getMaxVolume();
}
