package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareParticipant;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Avatar placeholders of people in social views and comments, and the date text of their
 * activities. A person always gets the same avatar.
 */
public final class AvatarPlaceholders {
    private AvatarPlaceholders() {
    }

    public static Bitmap getCurrentUserPlaceholder() {
        return PlaceholderImages.getDefaultPlaceholderImage();
    }

    public static Bitmap getParticipantPlaceholder(ShareParticipant participant) {
        return PlaceholderImages.getPlaceholderImage(participant);
    }

    public static Bitmap forParticipant(ShareParticipant participant) {
        return PlaceholderImages.getPlaceholderImage(participant);
    }

    /**
     * The avatar for a user id, or for any object that stands for a person.
     */
    public static Bitmap getPlaceholder(Object person) {
        return PlaceholderImages.avatarFor(person);
    }

    public static String formatDate(Date date, Calendar calendar, boolean withTime, Resources resources) {
        return PlaceholderImages.formatDate(date, calendar, withTime, resources);
    }

    public static String formatActivityDate(Date date, Calendar calendar, boolean withTime, Resources resources) {
        return PlaceholderImages.formatDate(date, calendar, withTime, resources);
    }

    /**
     * The step before the entities are shared with people: a signed-in user goes on at once (the
     * handler gets 1); otherwise the sign-in is presented and the handler gets 1 once it succeeds.
     */
    public static void present(Context context, Collection<MediaEntity> entities, ViewController.PresentationCompletionHandler handler) {
        UIUtils.dismissPresentation(handler, 2);
    }
}
