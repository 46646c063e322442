package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.RealPlayerCloud.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Placeholder images for people shown on cards, and the date text of shared items.
 */
public final class PlaceholderImages {
    private static final int[] AVATARS = {
            R.drawable.avatar_01, R.drawable.avatar_02, R.drawable.avatar_03, R.drawable.avatar_04,
            R.drawable.avatar_05, R.drawable.avatar_06, R.drawable.avatar_07
    };

    private PlaceholderImages() {
    }

    public static Bitmap getDefaultPlaceholderImage() {
        return TileIcons.bitmap(R.drawable.icn_avatar_placeholder);
    }

    public static Bitmap getSharerPlaceholder() {
        return TileIcons.bitmap(R.drawable.person_placeholder);
    }

    /**
     * One of the avatar images, always the same one for the same person.
     */
    public static Bitmap getPlaceholderImage(ShareParticipant participant) {
        if (participant == null) {
            return getDefaultPlaceholderImage();
        }
        return avatarFor(participant.getUserIdValue() != null ? participant.getUserIdValue() : participant.getDisplayName());
    }

    static Bitmap avatarFor(Object key) {
        if (key == null) {
            return getDefaultPlaceholderImage();
        }
        return TileIcons.bitmap(AVATARS[(key.toString().hashCode() & 0x7fffffff) % AVATARS.length]);
    }

    /**
     * The participant shown for a share: the first one with a display name, else the first one.
     */
    public static ShareParticipant getPrimaryParticipant(List<ShareParticipant> participants) {
        if (participants == null || participants.isEmpty()) {
            return null;
        }
        for (ShareParticipant participant : participants) {
            String name = participant.getDisplayName();
            if (name != null && name.length() > 0) {
                return participant;
            }
        }
        return participants.get(0);
    }

    /**
     * The time for a date of today, the date without the year for one of this year, the full date
     * otherwise. withTime adds the time to dates of other days.
     */
    public static String formatDate(Date date, Calendar calendar, boolean withTime, Resources resources) {
        if (date == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = calendar != null ? calendar : Calendar.getInstance();
        then.setTime(date);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return time.format(date);
        }
        String day;
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            day = android.text.format.DateFormat.format("MMM d", date).toString();
        } else {
            day = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }
        return withTime ? day + " " + time.format(date) : day;
    }
}
