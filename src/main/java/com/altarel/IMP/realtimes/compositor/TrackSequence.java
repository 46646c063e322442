package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

/**
 * Sections ordered by their target start. Looks up the section playing at a story time and the
 * section boundaries around it.
 */
public class TrackSequence {
    protected final List<TrackSection> sections = new ArrayList<TrackSection>();

    public void addSection(TrackSection section) {
        int i = sections.size();
        while (i > 0 && sections.get(i - 1).getTargetStart() > section.getTargetStart()) {
            i--;
        }
        sections.add(i, section);
    }

    public List<TrackSection> getSections() {
        return sections;
    }

    /** The last-starting section that holds timeMs, or null. */
    public TrackSection getSectionAt(long timeMs) {
        TrackSection found = null;
        for (TrackSection s : sections) {
            if (s.contains(timeMs)) {
                found = s;
            }
        }
        return found;
    }

    /** First section start after timeMs, or -1 when none follows. */
    public int getNextSectionStart(long timeMs) {
        for (TrackSection s : sections) {
            if (s.getTargetStart() > timeMs) {
                return s.getTargetStart();
            }
        }
        return -1;
    }

    /** First section start at or after timeMs, or -1. */
    public int getSectionStartAfter(long timeMs) {
        for (TrackSection s : sections) {
            if (s.getTargetStart() >= timeMs) {
                return s.getTargetStart();
            }
        }
        return -1;
    }

    /** Last section start at or before timeMs, or -1. */
    public int getSectionStartBefore(long timeMs) {
        int start = -1;
        for (TrackSection s : sections) {
            if (s.getTargetStart() <= timeMs) {
                start = s.getTargetStart();
            }
        }
        return start;
    }

    /** The latest target end of the sequence. */
    public int getTrackEnd() {
        int end = 0;
        for (TrackSection s : sections) {
            end = Math.max(end, s.getTargetEnd());
        }
        return end;
    }

    /**
     * Drops the sections that start at or after timeMs and ends the others by timeMs; a cut
     * section loses as much source as target.
     */
    public void truncateTo(int timeMs) {
        for (int i = sections.size() - 1; i >= 0; i--) {
            TrackSection s = sections.get(i);
            if (s.getTargetStart() >= timeMs) {
                sections.remove(i);
            } else if (s.getTargetEnd() < 0) {
                s.setTargetEnd(timeMs);
            } else if (s.getTargetEnd() > timeMs) {
                if (s.getSourceEnd() >= 0) {
                    s.setSourceEnd(s.getSourceEnd() - (s.getTargetEnd() - timeMs));
                }
                s.setTargetEnd(timeMs);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TrackSection s : sections) {
            sb.append("  ").append(s).append('\n');
        }
        return sb.toString();
    }
}
