package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.activity.video.subtitles.Subtitle;
import com.altarel.IMP.activity.video.subtitles.SubtitlesManager;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the subtitles of the video that plays: the subtitles offered for it and the subtitle
 * files found beside it, with the chosen one marked, and OK (RESULT_OK) or Cancel. A found file
 * that is chosen is added to the offered list (getSubtitleList); none are removed
 * (getSubtitleOptions).
 */
public class SubtitleChooser extends AlertPresenter {
    private final List<Subtitle> offered;

    public SubtitleChooser() {
        SubtitlesManager manager = SubtitlesManager.getInstance();
        offered = new ArrayList<Subtitle>(manager.getAvailableSubtitles(null));
        Subtitle current = manager.getSelectedSubtitle();

        List<DurationChoice> choices = new ArrayList<DurationChoice>();
        for (Subtitle subtitle : offered) {
            choices.add(new DurationChoice(subtitle.getTitle(), subtitle, subtitle.equals(current)));
        }
        for (Subtitle subtitle : manager.getPotentialSubtitles()) {
            if (!offered.contains(subtitle)) {
                choices.add(new DurationChoice(subtitle.getTitle(), subtitle, false));
            }
        }

        setTitle(R.string.subtitles);
        setChoices(choices);
        setExclusive(true);
        addButton(R.string.ok, RESULT_OK);
        addButton(R.string.cancel, RESULT_CANCEL);
    }

    public Subtitle getSelectedSubtitle() {
        DurationChoice choice = getSelectedChoice();
        return choice != null ? (Subtitle) choice.getValue() : null;
    }

    /** The subtitles to add to the offered list: the chosen one when it was only found. */
    public List<Subtitle> getSubtitleList() {
        List<Subtitle> added = new ArrayList<Subtitle>();
        Subtitle selected = getSelectedSubtitle();
        if (selected != null && !offered.contains(selected)) {
            added.add(selected);
        }
        return added;
    }

    /** The subtitles to take off the offered list. */
    public List<Subtitle> getSubtitleOptions() {
        return new ArrayList<Subtitle>();
    }
}
