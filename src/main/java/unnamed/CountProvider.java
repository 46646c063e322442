package unnamed;

/**
 * This interface is meant to be implemented by classes that can provide a
 * count.
 * 
 */
public interface CountProvider {
    /**
     * Number of items that the implementing class can provide.
     */
    int getCount();
}
