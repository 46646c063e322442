package unnamed;

/**
 * A piece of work that AsyncTaskRunner runs off the main thread.
 */
public abstract class AsyncRunnable {
    public abstract void execute();
}
