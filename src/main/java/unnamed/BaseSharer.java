package unnamed;

/**
 * Shared helpers of the share flows.
 */
public final class BaseSharer {
    private BaseSharer() {
    }

    /**
     * Clears the play history (play counts and last-played dates) of the media items, as of now.
     */
    public static void deleteHistory(MediaItemType type) {
        CloudHistory.resetHistory(new CompletionCallback2() {
            @Override
            public void onComplete(MediaLibrary library, Exception exception) {
                if (exception == null) {
                    MediaLibraryChangeEvent.notifyAdded(null, BaseSharer.class);
                }
            }
        });
    }
}
