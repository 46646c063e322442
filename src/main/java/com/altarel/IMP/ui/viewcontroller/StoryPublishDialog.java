/*
 * Creates a StoryPublishTask with the current profile and a listener that wraps the caller's two
 * listeners, shows the dialog modally, then starts the task. When the task finishes, the wrapper
 * first closes the dialog if it is still shown. It then forwards the outcome unchanged, and
 * finally puts the story into exactly one of the published, skipped or failed lists for the action
 * result.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.RealPlayerCloud.R;
import com.altarel.transcoder.HelixVideoTranscoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a story being published (its name and a message, with Cancel) while a StoryPublishTask
 * runs, and closes when it ends. The publish listener hears the task's outcome, and the action
 * listener gets action 14 with the story as published, skipped (cancelled) or failed.
 */
public class StoryPublishDialog extends AlertPresenter {
    /**
     * The default profile is read from the app configuration when the dialog is constructed.
     */
    private HelixVideoTranscoder.Profile publishSettings = AppConfiguration.getInstance().getPublishSettings();
    private StoryPublishTask task;

    public StoryPublishDialog() {
        addButton(R.string.cancel, RESULT_CANCEL);
    }

    /** The profile the story's videos are uploaded in. */
    public void setPublishSettings(HelixVideoTranscoder.Profile publishSettings) {
        // A null argument keeps the current profile.
        if (publishSettings != null) {
            this.publishSettings = publishSettings;
        }
    }

    public void publish(final RealTimesGroup story, boolean uploadAll, final StoryPublishTask.PublishListener listener,
                        final ActionManager.ActionResultListener resultListener) {
        // The task takes the profile when it is constructed, so setPublishSettings only affects
        // publish calls made after it. Each publish builds a new task, because an AsyncTask can be
        // executed only once.
        task = new StoryPublishTask(story, uploadAll, publishSettings, new StoryPublishTask.PublishListener() {
            @Override
            public void onPublishFinished(StoryPublishTask finished, List<MediaItem> uploadedItems,
                                          List<RealTimesGroup> expandedRealTimesGroups, Throwable uploadError,
                                          boolean wasCancelled) {
                // Dismissing with RESULT_OK means the completion handler below does not try to
                // cancel a task that has already ended.
                if (isShownModally()) {
                    dismiss(RESULT_OK);
                }
                if (listener != null) {
                    listener.onPublishFinished(finished, uploadedItems, expandedRealTimesGroups, uploadError, wasCancelled);
                }
                if (resultListener != null) {
                    List<MediaRecord> published = new ArrayList<MediaRecord>();
                    List<MediaRecord> skipped = new ArrayList<MediaRecord>();
                    List<MediaRecord> failed = new ArrayList<MediaRecord>();
                    List<Exception> errors = new ArrayList<Exception>();
                    // Cancellation is checked first. A cancelled task that also returned an error
                    // is reported as skipped, not failed.
                    if (wasCancelled) {
                        skipped.add(story);
                    } else if (uploadError != null) {
                        failed.add(story);
                        // The errors list holds Exceptions, so any other Throwable, such as an
                        // Error, is wrapped.
                        errors.add(uploadError instanceof Exception ? (Exception) uploadError : new Exception(uploadError));
                    } else {
                        published.add(story);
                    }
                    resultListener.onActionResult(ActionManager.getInstance(), 14, story.getTitle(), published, skipped, failed, errors);
                }
            }
        });
        showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                // Cancel stops the uploads not yet queued; the task then reports as cancelled.
                if (result == RESULT_CANCEL && task.getStatus() != android.os.AsyncTask.Status.FINISHED) {
                    // With false, the thread is not interrupted, so a startTransfer call already
                    // running completes before doInBackground sees the cancel.
                    task.cancel(false);
                }
            }
        });
        // The task starts only after the modal is shown, so isShownModally can be true when the
        // finish callback runs.
        task.execute();
    }
}
