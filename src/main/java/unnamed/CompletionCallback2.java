/*
 * Notified with the library and any failure when a save or batch write completes.
 */
package unnamed;

public interface CompletionCallback2
{

    public abstract void onComplete(MediaLibrary medialibrary, Exception exception);
}
