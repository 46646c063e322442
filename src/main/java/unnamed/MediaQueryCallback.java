/*
 * Receives a media library query result and moves it to the activity thread, where
 * MediaQueryResultRunnable updates the controller and informs the waiting listener.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

import java.util.List;

/**
 * Called after query completes
 */
class MediaQueryCallback implements QueryCallback<MediaLibraryItem> {

    final VideoPlayerController controller;

    final StateChangeListener callback;

    MediaQueryCallback(final VideoPlayerController aController, final StateChangeListener aCallback) {
        this.controller = aController;
        this.callback = aCallback;
    }

    @Override
    public void onQueryComplete(MediaLibrary library, final List<MediaLibraryItem> items, Exception error) {
        // The error argument is ignored. The items list is passed on as is, and the controller is
        // only changed on the activity thread.
        App.getInstance().runOnActivity(new MediaQueryResultRunnable(this, items));
    }

}
