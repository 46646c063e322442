/*
 * Renders one notification as a card: setNotification stores the notification and then either
 * fills the card through bind or blanks it through onBindToNull. bind chooses between a single
 * thumbnail and a three-slot album frame, sets the avatar and its badge, builds an HTML message
 * that Html.fromHtml renders, formats the date, and picks a background from a flag bit. The
 * message is chosen first by property type in getMessageText, then by media type in per-action
 * helpers, which end in formatNamedMessage, getUserActivityText or a direct resource lookup. Child
 * views are found in onFinishInflate, so binding and the listener setters need inflation to be
 * finished.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.SharedItemNotification;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.IMP.ui.viewcontroller.ButtonBackgrounds;
import com.altarel.IMP.ui.viewcontroller.AvatarPlaceholders;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.util.Calendar;
import java.util.List;

/**
 * Implements ImageCancelable so an owner can stop pending loads on the single thumbnail and all
 * three album slots.
 */
public final class NotificationCenterCardView extends CardView implements ImageCancelable
{
    private ImageView personIcon;
    private TextView messageView;
    private TextView dateView;
    private ImageView thumbnail;
    private FrameLayout albumThumbnail;
    /**
     * Fixed at three: indices 0, 1 and 2 hold the front, middle and back views, and bind fills
     * exactly three slots from the URL list.
     */
    private ImageView[] albumThumbnails = new ImageView[3];
    /**
     * Supplied by the owner through setCalendar and passed to the date formatter on every bind and
     * refresh; this class never creates one.
     */
    private Calendar calendar;
    private View.OnClickListener contentClickListener;
    private View.OnLongClickListener contentLongClickListener;
    /**
     * The last value given to setNotification, possibly null; getCurrentPlayIcon reads this field
     * rather than a parameter.
     */
    private Notification notification;

    public NotificationCenterCardView(Context context)
    {
        this(context, null);
    }

    public NotificationCenterCardView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NotificationCenterCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // These lookups run once inflation has added the children; before this point every view
        // field is null, so setNotification, refreshDateText and the listener setters must not be
        // called earlier.
        this.personIcon = (ImageView) this.findViewById(R.id.person_icon);
        this.messageView = (TextView) this.findViewById(R.id.message);
        this.dateView = (TextView) this.findViewById(R.id.activity_date);
        this.thumbnail = (ImageView) this.findViewById(R.id.thumbnail);
        this.albumThumbnail = (FrameLayout) this.findViewById(R.id.album_thumbnail);
        this.albumThumbnails[0] = (ImageView) this.findViewById(R.id.album_thumbnail_front);
        this.albumThumbnails[1] = (ImageView) this.findViewById(R.id.album_thumbnail_middle);
        this.albumThumbnails[2] = (ImageView) this.findViewById(R.id.album_thumbnail_back);

        // Badge positions are set once here; bind only changes the badge images afterwards.
        this.personIcon.setBadgeLocation(2);
        this.thumbnail.setBadgeLocation(4);
    }

    @Override
    public void cancelImageLoading()
    {
        // Both the single thumbnail and every album slot are cancelled, whichever of them is
        // currently visible.
        this.thumbnail.cancelImageLoading();
        for (int i = 0; i < this.albumThumbnails.length; i++)
        {
            this.albumThumbnails[i].cancelImageLoading();
        }
    }

    public Notification getNotification()
    {
        return this.notification;
    }

    /**
     * Only stored; the new calendar takes effect on the next bind or refreshDateText call.
     */
    public void setCalendar(Calendar calendar)
    {
        this.calendar = calendar;
    }

    public void setNotification(Notification notification)
    {
        // The field is assigned before binding because getCurrentPlayIcon, called from bind, reads
        // the field and not the argument.
        this.notification = notification;

        if (this.notification == null)
        {
            this.onBindToNull();
        }
        else
        {
            this.bind(this.notification);
        }
    }

    public void setOnContentClickListener(View.OnClickListener listener)
    {
        contentClickListener = listener;
        updateContentClickListener();
    }

    public void setOnContentLongClickListener(View.OnLongClickListener listener)
    {
        contentLongClickListener = listener;
        updateContentLongClickListener();
    }

    public void refreshDateText()
    {
        // Re-formats only the date of the current notification, so the date text can be updated
        // without a full rebind; nothing happens when no notification is set.
        if (this.notification != null)
        {
            this.dateView.setText(this.getDateText(this.notification));
        }
    }

    private void bind(Notification notification)
    {
        int propertyType = notification.getPropertyType();
        int mediaEntityType = notification.getMediaEntityType();
        List<ShareParticipant> participants = notification.getParticipants();

        // Media type 4 uses the stacked album frame; every other type uses the single thumbnail
        // with a play badge. Both views are toggled with INVISIBLE rather than GONE, so each keeps
        // its layout space and exactly one is visible.
        boolean isAlbum = (mediaEntityType == 4);
        if (isAlbum)
        {
            this.albumThumbnail.setVisibility(VISIBLE);
            this.thumbnail.setVisibility(INVISIBLE);

            // Up to three URLs are requested, one per slot. Slots without a URL are set to null,
            // which also clears images left from a previous binding. An empty list leaves all
            // three slots null.
            List<URL> thumbUrls = notification.getMediaUrls(3);
            int numThumb = thumbUrls.size();
            for (int i = 0; i < 3; i++)
            {
                URL thumbUrl = (i < numThumb) ? thumbUrls.get(i) : null;
                this.albumThumbnails[i].setImageURL(thumbUrl);
            }
        }
        else
        {
            this.albumThumbnail.setVisibility(INVISIBLE);
            this.thumbnail.setVisibility(VISIBLE);
            // Only the first URL is requested for the single thumbnail.
            URL url = notification.getMediaUrls(1).get(0);
            this.thumbnail.setImageURL(url);
            // The badge is set on every non-album bind, so a recycled card does not keep the
            // previous item's badge; media types other than 2 and 3 give null.
            this.thumbnail.setBadge(getCurrentPlayIcon());
        }

        // Avatar URL, a placeholder keyed by the user id, and an action badge from the property
        // type are set together on every bind so a recycled card shows none of the previous user's
        // avatar state.
        this.personIcon.setImageURL(notification.getUserPictureUrl());
        this.personIcon.setPlaceholderImage(AvatarPlaceholders.getPlaceholder(notification.getUserIdValue()));
        this.personIcon.setBadge(this.getBadgeResource(notification));

        // getMessageText returns HTML with bold names and, depending on a setting, a <br> before
        // the title, which Html.fromHtml turns into styled text.
        this.messageView.setText(Html.fromHtml(this.getMessageText(notification)));

        this.dateView.setText(this.getDateText(notification));

        // The flag bit with value 4 selects the seen background; the background is set in both
        // branches so a recycled card always gets the matching one.
        boolean seen = ((notification.getFlags() & 4) != 0);
        if (seen)
        {
            this.setBackgroundDrawable(ButtonBackgrounds.getSeenCardBackground());
        }
        else
        {
            this.setBackgroundDrawable(ButtonBackgrounds.getDefaultCardBackground());
        }
    }

    private void onBindToNull()
    {
        // Clears all text and every image URL and restores the single-thumbnail layout, the same
        // visibility state as a non-album bind.
        this.personIcon.setImageURL(null);
        this.messageView.setText("");
        this.dateView.setText("");
        this.thumbnail.setImageURL(null);
        this.thumbnail.setVisibility(VISIBLE);
        this.albumThumbnail.setVisibility(INVISIBLE);
        this.albumThumbnails[0].setImageURL(null);
        this.albumThumbnails[1].setImageURL(null);
        this.albumThumbnails[2].setImageURL(null);
        this.thumbnail.setBadge(null);
    }

    private Bitmap getCurrentPlayIcon()
    {
        // Media type 2 gives the video badge and 3 the story badge; anything else, or no
        // notification, gives null. bind only calls this in its non-album branch, so type 4 never
        // reaches here from bind.
        Bitmap result = null;
        if (notification != null)
        {
            switch (notification.getMediaEntityType())
            {
                case 2:
                    result = ButtonBackgrounds.getVideoPlayBadge(true);
                    break;
                case 3:
                    result = ButtonBackgrounds.getStoryPlayBadge(true);
                    break;
            }
        }
        return result;
    }

    private int getBadgeResource(Notification notification)
    {
        // Maps the property type to a badge drawable; types 4 and any unlisted value give 0, so a
        // shared-to-me notification gets no badge resource here.
        int propertyType = notification.getPropertyType();

        switch (propertyType)
        {
            case 8:
                return R.drawable.ic_sharing_badge_additem;
            case 2:
                return R.drawable.ic_sharing_badge_comment;
            case 1:
                return R.drawable.ic_sharing_badge_like;
            case 16:
                return R.drawable.ic_sharing_badge_reshare;
            default:
                return 0;
        }
    }

    private String getMessageText(Notification notification)
    {
        String result;

        // Chooses the message by property type, and each helper then chooses strings by media
        // type. itemsCount is taken from the notification only for a SharedItemNotification; any
        // other notification counts as one item, which sends property type 8 to the single-item
        // strings. An unknown property type yields the literal text <!>.
        Resources res = this.getResources();
        String name = AppConfiguration.getInstance().getInitiatorName(notification, res);
        String title = notification.getTitle();
        int initiatorsCount = notification.getInitiatorsCount();
        int itemsCount = (notification instanceof SharedItemNotification)
                         ? ((SharedItemNotification) notification).getItemCount()
                         : 1;

        switch (notification.getPropertyType())
        {
            case 4:
                result = this.getSharedToMeText(notification, name, initiatorsCount, title, res);
                break;
            case 16:
                result = this.getResharedText(notification, name, initiatorsCount, title, res);
                break;
            case 1:
                result = this.getLikeText(notification, name, initiatorsCount, title, res);
                break;
            case 2:
                result = this.getCommentText(notification, name, initiatorsCount, title, res);
                break;
            case 8:
                result = this.getSharedAlbumText(notification, name, initiatorsCount, itemsCount, title, res);
                break;
            default:
                result = "<!>";
        }

        return result;
    }

    private String getSharedToMeText(Notification notification, String name, int initiatorsCount,
                                     String title, Resources res)
    {
        // Shared-to-me messages ignore initiatorsCount and use only the name and title; media
        // types 1, 4, 3 and 5 have their own resources, and every other type uses the _video pair.
        int mediaType = notification.getMediaEntityType();

        switch (mediaType)
        {
            case 1:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_shared_to_me_photo, R.string.ncpvc_tile_shared_to_me_photo_with_name,
                        name, title, res);
            case 4:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_shared_to_me_album, R.string.ncpvc_tile_shared_to_me_album_with_name,
                        name, title, res);
            case 3:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_shared_to_me_story, R.string.ncpvc_tile_shared_to_me_story_with_name,
                        name, title, res);
            case 5:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_shared_to_me_photo_collage,
                        R.string.ncpvc_tile_shared_to_me_photo_collage_with_name,
                        name, title, res);

            default:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_shared_to_me_video, R.string.ncpvc_tile_shared_to_me_video_with_name,
                        name, title, res);
        }
    }

    private String getResharedText(Notification notification, String name, int initiatorsCount,
                                   String title, Resources res)
    {
        // Same selection as getSharedToMeText, with the reshared resources.
        int mediaType = notification.getMediaEntityType();

        switch (mediaType)
        {
            case 1:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_reshared_photo, R.string.ncpvc_tile_reshared_photo_with_name,
                        name, title, res);
            case 4:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_reshared_album, R.string.ncpvc_tile_reshared_album_with_name,
                        name, title, res);
            case 3:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_reshared_story, R.string.ncpvc_tile_reshared_story_with_name,
                        name, title, res);
            case 5:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_reshared_photo_collage,
                        R.string.ncpvc_tile_reshared_photo_collage_with_name,
                        name, title, res);

            default:
                return this.formatNamedMessage(
                        R.string.ncpvc_tile_reshared_video, R.string.ncpvc_tile_reshared_video_with_name,
                        name, title, res);
        }
    }

    private String getLikeText(Notification notification, String name, int initiatorsCount, String title,
                               Resources res)
    {
        // likeOtherMedia is true only when a media entity exists and its owner id differs from the
        // first participant's user id; it selects the liked_a_ resource family instead of liked_.
        // Without an entity the liked_ family is used.
        boolean likeOtherMedia = false;

        MediaEntity mediaEntity = notification.getMediaEntity();
        if ((mediaEntity != null)
                && (mediaEntity.getOwnerId() != notification.getParticipants().get(0).getUserIdValue()))
        {
            likeOtherMedia = true;
        }

        int mediaType = notification.getMediaEntityType();
        // Every case returns in both branches, so no case falls through to the next; unlisted
        // media types use the _video resources.
        switch (mediaType)
        {
            case 1:
                if (likeOtherMedia)
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_a_photo, R.string.ncpvc_tile_liked_a_photo_with_name,
                            R.string.ncpvc_tile_n_users_liked_a_photo, R.string.ncpvc_tile_n_users_liked_a_photo_with_name,
                            name, initiatorsCount, title, res);
                }
                else
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_photo, R.string.ncpvc_tile_liked_photo_with_name,
                            R.string.ncpvc_tile_n_users_liked_photo, R.string.ncpvc_tile_n_users_liked_photo_with_name,
                            name, initiatorsCount, title, res);
                }
            case 4:
                if (likeOtherMedia)
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_a_album, R.string.ncpvc_tile_liked_a_album_with_name,
                            R.string.ncpvc_tile_n_users_liked_a_album, R.string.ncpvc_tile_n_users_liked_a_album_with_name,
                            name, initiatorsCount, title, res);
                }
                else
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_album, R.string.ncpvc_tile_liked_album_with_name,
                            R.string.ncpvc_tile_n_users_liked_album, R.string.ncpvc_tile_n_users_liked_album_with_name,
                            name, initiatorsCount, title, res);
                }
            case 3:
                if (likeOtherMedia)
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_a_story, R.string.ncpvc_tile_liked_a_story_with_name,
                            R.string.ncpvc_tile_n_users_liked_a_story, R.string.ncpvc_tile_n_users_liked_a_story_with_name,
                            name, initiatorsCount, title, res);
                }
                else
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_story, R.string.ncpvc_tile_liked_story_with_name,
                            R.string.ncpvc_tile_n_users_liked_story, R.string.ncpvc_tile_n_users_liked_story_with_name,
                            name, initiatorsCount, title, res);
                }
            case 5:
                if (likeOtherMedia)
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_a_photo_collage, R.string.ncpvc_tile_liked_a_photo_collage_with_name,
                            R.string.ncpvc_tile_n_users_liked_a_photo_collage, R.string.ncpvc_tile_n_users_liked_a_photo_collage_with_name,
                            name, initiatorsCount, title, res);
                }
                else
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_photo_collage, R.string.ncpvc_tile_liked_photo_collage_with_name,
                            R.string.ncpvc_tile_n_users_liked_photo_collage, R.string.ncpvc_tile_n_users_liked_photo_collage_with_name,
                            name, initiatorsCount, title, res);
                }

            default:
                if (likeOtherMedia)
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_a_video, R.string.ncpvc_tile_liked_a_video_with_name,
                            R.string.ncpvc_tile_n_users_liked_a_video, R.string.ncpvc_tile_n_users_liked_a_video_with_name,
                            name, initiatorsCount, title, res);
                }
                else
                {
                    return this.getUserActivityText(
                            R.string.ncpvc_tile_liked_video, R.string.ncpvc_tile_liked_video_with_name,
                            R.string.ncpvc_tile_n_users_liked_video, R.string.ncpvc_tile_n_users_liked_video_with_name,
                            name, initiatorsCount, title, res);
                }
        }
    }

    private String getCommentText(Notification notification, String name, int initiatorsCount, String title,
                                  Resources res)
    {
        // Comment messages do not check ownership; they choose by media type only, with the _video
        // resources for any unlisted type, and pass the initiator count so getUserActivityText can
        // pick single or multi-user strings.
        int mediaType = notification.getMediaEntityType();
        switch (mediaType)
        {
            case 1:
                return this.getUserActivityText(
                        R.string.ncpvc_tile_commented_photo, R.string.ncpvc_tile_commented_photo_with_name,
                        R.string.ncpvc_tile_n_users_commented_photo, R.string.ncpvc_tile_n_users_commented_photo_with_name,
                        name, initiatorsCount, title, res);
            case 4:
                return this.getUserActivityText(
                        R.string.ncpvc_tile_commented_album, R.string.ncpvc_tile_commented_album_with_name,
                        R.string.ncpvc_tile_n_users_commented_album, R.string.ncpvc_tile_n_users_commented_album_with_name,
                        name, initiatorsCount, title, res);
            case 3:
                return this.getUserActivityText(
                        R.string.ncpvc_tile_commented_story, R.string.ncpvc_tile_commented_story_with_name,
                        R.string.ncpvc_tile_n_users_commented_story, R.string.ncpvc_tile_n_users_commented_story_with_name,
                        name, initiatorsCount, title, res);
            case 5:
                return this.getUserActivityText(
                        R.string.ncpvc_tile_commented_photo_collage, R.string.ncpvc_tile_commented_photo_collage_with_name,
                        R.string.ncpvc_tile_n_users_commented_photo_collage, R.string.ncpvc_tile_n_users_commented_photo_collage_with_name,
                        name, initiatorsCount, title, res);

            default:
                return this.getUserActivityText(
                        R.string.ncpvc_tile_commented_video, R.string.ncpvc_tile_commented_video_with_name,
                        R.string.ncpvc_tile_n_users_commented_video, R.string.ncpvc_tile_n_users_commented_video_with_name,
                        name, initiatorsCount, title, res);
        }
    }

    private String getSharedAlbumText(Notification notification, String name, int initiatorsCount, int itemsCount,
                                      String title, Resources res)
    {
        // Unlike the other builders, the name is passed without <b> tags. Example: itemsCount 3,
        // title Trip and inline titles on give add_n_items_with_name with the name, " Trip" and 3;
        // itemsCount 1 with no title gives add_item with the name only.
        String localizedTitle = "";
        boolean hasTitle = false;
        if (IMPUtil.isNotEmpty(title))
        {
            // The title prefix depends on the app setting: a leading space keeps the title on the
            // same line, while <br> moves it to a new line once rendered as HTML.
            if (AppSettings.getInstance().useInlineTitle())
            {
                localizedTitle = " " + title;
            }
            else
            {
                localizedTitle = "<br>" + title;
            }
            hasTitle = true;
        }

        // Any count above 1 takes the resources that also receive the count; 0 and 1 both take the
        // single-item resources.
        if (itemsCount > 1)
        {
            if (hasTitle)
            {
                return res.getString(R.string.ncpvc_tile_shared_album_add_n_items_with_name,
                        name, localizedTitle, itemsCount);
            }
            else
            {
                return res.getString(R.string.ncpvc_tile_shared_album_add_n_items,
                        name, itemsCount);
            }
        }
        else
        {
            if (hasTitle)
            {
                return res.getString(R.string.ncpvc_tile_shared_album_add_item_with_name,
                        name, localizedTitle);
            }
            else
            {
                return res.getString(R.string.ncpvc_tile_shared_album_add_item, name);
            }
        }
    }

    /**
     * Picks one of four format resources by user count and by whether a title exists. A count of 1
     * or less, including 0, gives the bold name and the single-user strings. A count of 2 gives
     * nvpvc_tile_user_and_1_other. A count of 3 or more passes the count of other users: 4
     * initiators gives nvpvc_tile_user_and_x_others with 3.
     */
    private String getUserActivityText(int singleUserNoTitleRes, int singleUserWithTitleRes,
                                       int multipleUserNoTitleRes, int multipleUserWithTitleRes,
                                       String userName, int userCount, String title, Resources res)
    {
        String localizedUserName;
        if (userCount > 2)
        {
            localizedUserName = res.getString(R.string.nvpvc_tile_user_and_x_others, userName, userCount - 1);
        }
        else if (userCount > 1)
        {
            localizedUserName = res.getString(R.string.nvpvc_tile_user_and_1_other, userName);
        }
        else
        {
            localizedUserName = "<b>" + userName + "</b>";
        }

        String localizedTitle = "";
        boolean hasTitle = false;
        // Same title prefix rule as in getSharedAlbumText.
        if (IMPUtil.isNotEmpty(title))
        {
            if (AppSettings.getInstance().useInlineTitle())
            {
                localizedTitle = " " + title;
            }
            else
            {
                localizedTitle = "<br>" + title;
            }
            hasTitle = true;
        }

        // The title decides between the with-title and plain resources; any count above 1 uses the
        // multi-user resource, with the name already expanded to include the others.
        if (hasTitle)
        {
            if (userCount > 1)
            {
                return res.getString(multipleUserWithTitleRes, localizedUserName, localizedTitle);
            }
            else
            {
                return res.getString(singleUserWithTitleRes, localizedUserName, localizedTitle);
            }
        }
        else
        {
            if (userCount > 1)
            {
                return res.getString(multipleUserNoTitleRes, localizedUserName);
            }
            else
            {
                return res.getString(singleUserNoTitleRes, localizedUserName);
            }
        }
    }

    private String formatNamedMessage(int onymousFormatResId, int namedFormatResId, String name, String title,
                                      Resources res)
    {
        // The name is bolded in both branches; an empty title uses the first resource with the
        // name as its only argument, otherwise the second resource gets the name and the prefixed
        // title.
        if (!IMPUtil.isNotEmpty(title))
        {
            return res.getString(onymousFormatResId, "<b>" + name + "</b>");
        }
        else
        {
            String ellipsizedTitle;
            if (AppSettings.getInstance().useInlineTitle())
            {
                ellipsizedTitle = " " + title;
            }
            else
            {
                ellipsizedTitle = "<br>" + title;
            }
            return res.getString(namedFormatResId, "<b>" + name + "</b>", ellipsizedTitle);
        }
    }

    private String getDateText(Notification notification)
    {
        // Passes the stored calendar and a fixed false flag to the shared formatter; bind and
        // refreshDateText both go through here, so the two always produce the same text.
        return AvatarPlaceholders.formatActivityDate(notification.getActivityDate(), this.calendar, false, this.getResources());
    }

    private void updateContentClickListener()
    {
        // While the card is selectable the content panel gets no click listener; the stored
        // listener is kept so a later call can apply it again. Selectability is read only at the
        // time of the call.
        boolean selectable = this.isSelectable();
        View contentView = this.getPanelView(4);
        contentView.setOnClickListener(selectable ? null : this.contentClickListener);
    }

    private void updateContentLongClickListener()
    {
        // Same rule for long clicks: none while selectable, the stored listener otherwise.
        boolean selectable = this.isSelectable();
        View contentView = this.getPanelView(4);
        contentView.setOnLongClickListener(selectable ? null : this.contentLongClickListener);
    }
}
