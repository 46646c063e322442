package unnamed;

/**
 * Receives the result of a page popped off a navigation stack.
 */
public interface DequeItem<T> {
    void onResult(T result);
}
