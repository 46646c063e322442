/*
 * Builds the list of upload qualities for an item from its local copy, preselects the quality from
 * the upload setting, and shows the list as an exclusive single-choice alert with OK and Cancel.
 * When the alert closes, the listener gets either the chosen VideoQuality or (null, true).
 */
package com.altarel.IMP.ui.viewcontroller.dialogs;

import com.altarel.IMP.activity.video.VideoQuality;
import com.altarel.IMP.medialibrary.EditableMediaItem;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the quality an item is uploaded in: the known qualities up to the one of its local copy
 * (an upload never holds more than the local file), with the upload setting's quality chosen
 * first.
 */
public class QualityPicker {

    public interface QualityListener {
        void onQualitySelected(VideoQuality quality, boolean wasCancelled);
    }

    public void show(EditableMediaItem item, final QualityListener listener) {
        MediaItem localItem = item.getLocalItem();
        // Without a local copy, the ceiling is UNKNOWN, which switches off the upper limit in the
        // loop below, and the preset falls back to STANDARD.
        VideoQuality best = localItem != null ? VideoQuality.fromMediaItem(localItem) : VideoQuality.UNKNOWN;
        VideoQuality preset = localItem != null ? VideoQuality.getUploadQualityFromSettings(localItem) : VideoQuality.STANDARD;

        List<AlertPresenter.DurationChoice> choices = new ArrayList<AlertPresenter.DurationChoice>();
        for (VideoQuality quality : VideoQuality.knownValues()) {
            // LOW is never offered. A quality that compares above the local file's quality is
            // skipped, so a file at a middle quality offers only the known qualities up to and
            // including that one.
            if (quality == VideoQuality.LOW || (best != VideoQuality.UNKNOWN && quality.compareTo(best) > 0)) {
                continue;
            }
            // The third argument flags the preset quality. If the preset was skipped above, no
            // choice starts flagged.
            choices.add(new AlertPresenter.DurationChoice(quality.toString(), quality, quality == preset));
        }

        final AlertPresenter picker = new AlertPresenter();
        picker.setTitle(R.string.setting_video_quality_title);
        picker.setChoices(choices);
        picker.setExclusive(true);
        picker.addButton(R.string.ok, ViewController.RESULT_OK);
        picker.addButton(R.string.cancel, ViewController.RESULT_CANCEL);
        picker.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                // The selection is read from the picker only after it closes. OK with nothing
                // selected is reported the same way as a cancel, as (null, true). The listener is
                // called on every close, so it must not be null.
                AlertPresenter.DurationChoice choice = picker.getSelectedChoice();
                if (result == ViewController.RESULT_OK && choice != null) {
                    listener.onQualitySelected((VideoQuality) choice.getValue(), false);
                } else {
                    listener.onQualitySelected(null, true);
                }
            }
        });
    }
}
