package com.altarel.IMP.ui.viewcontroller;

import android.os.AsyncTask;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.transcoder.HelixVideoTranscoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Publishes a story to the cloud off the main thread: each of its items that the cloud does not
 * hold yet (every item with uploadAll) is queued for upload in the publish profile; a container
 * sends its local copy. The listener hears on the main thread which items went up, the stories
 * the publish covered, the first error, and whether it was cancelled.
 */
public class StoryPublishTask extends AsyncTask<Void, Void, Throwable> {

    public interface PublishListener {
        void onPublishFinished(StoryPublishTask task, List<MediaItem> uploadedItems,
                               List<RealTimesGroup> expandedRealTimesGroups, Throwable uploadError,
                               boolean wasCancelled);
    }

    private final RealTimesGroup story;
    private final boolean uploadAll;
    private final HelixVideoTranscoder.Profile profile;
    private final PublishListener listener;
    private final List<MediaItem> uploadedItems = new ArrayList<MediaItem>();
    private final List<RealTimesGroup> expandedStories = new ArrayList<RealTimesGroup>();

    public StoryPublishTask(RealTimesGroup story, boolean uploadAll, HelixVideoTranscoder.Profile profile,
                            PublishListener listener) {
        this.story = story;
        this.uploadAll = uploadAll;
        this.profile = profile;
        this.listener = listener;
    }

    public RealTimesGroup getStory() {
        return story;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        Device cloud = DeviceManager.getInstance().getDevice(8);
        if (cloud == null) {
            return new DeviceException();
        }
        expandedStories.add(story);
        for (MediaItem item : new ArrayList<MediaItem>(story.getItems())) {
            if (isCancelled()) {
                return null;
            }
            MediaItem source = item.isContainer() ? ((EditableMediaItem) item).getLocalItem() : item;
            if (source == null || !(uploadAll || item.needsUpload())) {
                continue;
            }
            try {
                cloud.startTransfer(source, profile);
                uploadedItems.add(source);
            } catch (Exception e) {
                return e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Throwable error) {
        if (listener != null) {
            listener.onPublishFinished(this, uploadedItems, expandedStories, error, false);
        }
    }

    @Override
    protected void onCancelled(Throwable error) {
        if (listener != null) {
            listener.onPublishFinished(this, uploadedItems, expandedStories, error, true);
        }
    }
}
