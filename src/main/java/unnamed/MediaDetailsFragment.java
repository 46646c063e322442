/*
 * Builds and runs a details dialog for one MediaItem. show stores the item before showDialog, and
 * createContentView, which needs that item, inflates the layout, finds and styles the views, and
 * then calls bindDetails. bindDetails fills in the title, description, artwork, the hero
 * call-to-action button, a column of detail rows, and one button per menu action from a new
 * MediaActionManager. The hero's label, icons and click behaviour all come from ctaState, which is
 * computed once per binding. Each handled click performs its action through the action manager or
 * MediaItemManager and then dismisses the dialog, and onDetached drops the cached resources,
 * inflater, manager and icons.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Date;

public class MediaDetailsFragment
extends Dialog2
implements View.OnClickListener,
View.OnTouchListener {
    private ImageView artwork;
    private TextView descriptionView;
    private ViewGroup detailsFrame;
    private ViewGroup actionsFrame;
    private ViewGroup deleteFrame;
    private Resources resources;
    private LayoutInflater inflater;
    private Button deleteButton;
    private Button doneButton;
    private TextView titleView;
    private TextView heroButton;
    private MediaItem mediaItem;
    /**
     * Set in bindDetails from MediaCtaHelper before the hero label and icons are built;
     * onHeroButtonClick branches on it.
     */
    private int ctaState;
    /**
     * Replaced with a new manager on every addActions call. It holds the single-item selection and
     * connected devices that the delete, play and menu actions run against. It is null after
     * onDetached.
     */
    private MediaActionManager actionManager;
    /**
     * Hero icons for the unpressed and pressed states, built from ctaState in bindDetails and
     * swapped by onTouch.
     */
    private BitmapDrawable normalBackground;
    private BitmapDrawable pressedBackground;

    /**
     * Inflates one location row and fills its horizontal container with one ImageView per bitmap,
     * taken in the SparseArray's ascending key order. A labelId of 0 clears the left label instead
     * of setting one.
     */
    private void addLocationRow(int labelId, SparseArray<Bitmap> sparseArray) {
        View view = this.inflater.inflate(R.layout.media_details_location_item, null);
        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.location_ll);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        // A null array adds no row at all, but an empty array still adds the row, with a label and
        // no icons.
        if (sparseArray != null) {
            int count = sparseArray.size();
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    int key = sparseArray.keyAt(i);
                    android.widget.ImageView imageView = new android.widget.ImageView(view.getContext());
                    imageView.setImageBitmap(sparseArray.get(key));
                    linearLayout.addView(imageView);
                }
            }
            TextView textView = (TextView)view.findViewById(R.id.left_text);
            if (labelId != 0) {
                textView.setText(labelId);
            } else {
                textView.setText(null);
            }
            this.detailsFrame.addView(view);
        }
    }

    /**
     * Adds a label/value row to detailsFrame. A null value adds nothing, even though the row is
     * inflated first. An empty string still produces a row.
     */
    private void addEntryRow(int labelId, String value) {
        View view = this.inflater.inflate(R.layout.media_details_entry_item, null);
        if (value != null) {
            ((TextView)view.findViewById(R.id.right_text)).setText(value);
            TextView textView = (TextView)view.findViewById(R.id.left_text);
            if (labelId != 0) {
                textView.setText(labelId);
            } else {
                textView.setText(null);
            }
            this.detailsFrame.addView(view);
        }
    }

    /**
     * Builds one action button whose left icon comes from drawableForAction, and whose text and
     * tag come from the menu item.
     */
    private void addActionButton(MenuItem menuItem) {
        TextView textView = (TextView)this.inflater.inflate(R.layout.media_details_action_item, null);
        Drawable drawable = this.drawableForAction(menuItem.getId());
        if (drawable != null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        textView.setText(menuItem.getText());
        textView.setOnClickListener(this);
        // onClick reads this tag before any identity check, so a view tagged with a MenuItem is
        // always handled as a menu action.
        textView.setTag(menuItem);
        this.actionsFrame.addView(textView);
    }

    private void setHeroIcon(BitmapDrawable bitmapDrawable) {
        // The icon goes in the left slot at its intrinsic size; the top, right and bottom slots
        // are cleared.
        this.heroButton.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
    }

    /**
     * Maps the value from getId to an icon. 1024, 2048, 3584 and 268435456 share the
     * transfer icon, and 8192 and 16384 share the bookmark icon. 64 and any unlisted value get the
     * rename icon. Every branch assigns a drawable.
     */
    private Drawable drawableForAction(int actionId) {
        Drawable drawable;
        if (actionId != 512) {
            if (actionId != 1024) {
                if (actionId != 2048) {
                    if (actionId == 2097152) {
                        drawable = this.resources.getDrawable(R.drawable.btn_action_add_to_collection);
                    } else if (actionId != 8) {
                        if (actionId != 64) {
                            if (actionId != 8192 && actionId != 16384) {
                                if (actionId != 3584 && actionId != 268435456) {
                                    if (actionId == 1) {
                                        drawable = this.resources.getDrawable(R.drawable.btn_action_share);
                                    } else {
                                        // 524288 and any other action use the rename icon
                                        drawable = this.resources.getDrawable(R.drawable.btn_action_rename);
                                    }
                                } else {
                                    drawable = this.resources.getDrawable(R.drawable.btn_action_transfer);
                                }
                            } else {
                                drawable = this.resources.getDrawable(R.drawable.btn_action_bookmark);
                            }
                        } else {
                            drawable = this.resources.getDrawable(R.drawable.btn_action_rename);
                        }
                    } else {
                        drawable = this.resources.getDrawable(R.drawable.btn_action_download);
                    }
                } else {
                    drawable = this.resources.getDrawable(R.drawable.btn_action_transfer);
                }
            } else {
                drawable = this.resources.getDrawable(R.drawable.btn_action_transfer);
            }
        } else {
            drawable = this.resources.getDrawable(R.drawable.btn_action_upload);
        }
        return drawable;
    }

    /**
     * Passes the item's id and its own tag to the manager, so the manager decides what the action
     * does, and then closes the dialog.
     */
    private void handleActionClick(MenuItem menuItem) {
        this.actionManager.dispatchAction(menuItem.getId(), menuItem.getTag());
        this.dismiss();
    }

    /**
     * Expects every view field and mediaItem to be set already, since each step writes into those
     * views.
     */
    private void bindDetails() {
        this.titleView.setText(this.mediaItem.getTitle());
        String description = this.mediaItem.getDescription();
        // A null or empty description hides the view rather than leaving a blank line.
        if (description != null && description.length() != 0) {
            this.descriptionView.setText(description);
        } else {
            this.descriptionView.setVisibility(View.GONE);
        }
        this.artwork.setPlaceholderImage(ThumbnailOverlays.getMissingVideoBitmap(this.mediaItem.getMediaType()));
        this.artwork.setImageURL(this.mediaItem.getArtworkUrl());
        // The CTA state must be computed before the label and both icons, which are all derived
        // from it. The hero starts with the unpressed icon.
        this.ctaState = MediaCtaHelper.getCtaState(this.mediaItem);
        this.heroButton.setText(MediaCtaHelper.getCtaLabel(this.ctaState));
        this.normalBackground = new BitmapDrawable(MediaCtaHelper.getCtaIcon(this.ctaState, false));
        this.pressedBackground = new BitmapDrawable(MediaCtaHelper.getCtaIcon(this.ctaState, true));
        this.setHeroIcon(this.normalBackground);
        // Detail rows are added before the actions.
        this.addDetailRows();
        this.addActions();
    }

    /**
     * Adds rows in a fixed order. Date added appears only when a date exists. File size and
     * duration always appear, using the not-available text when their value is zero. Location
     * appears only for a non-zero device type, bitrate only when non-zero, and resolution only
     * when both dimensions are non-zero.
     */
    private void addDetailRows() {
        Date date = this.mediaItem.getLibraryInsertionDate();
        if (date != null) {
            this.addEntryRow(R.string.mdvc_detail_date_added, DateFormatCache.getInstance().format(date));
        }
        long fileSize = this.mediaItem.getFileSize();
        // n2 first holds the not-available string id for size and duration, and is then reused at
        // the bitrate step to hold the bitrate value.
        int n2 = R.string.mdvc_not_available;
        String fileSizeText = fileSize != 0L ? LibraryUtils.formatBytes(fileSize) : this.getString(n2);
        this.addEntryRow(R.string.mdvc_detail_file_size, fileSizeText);
        double duration = this.mediaItem.getPlaybackDuration();
        // The cast binds to duration before the multiplication, so the seconds are truncated
        // before scaling: 95.7 becomes 95, which becomes 95000 ms.
        String durationText = duration != 0.0 ? AppUtils.formatDuration((long)duration * 1000L) : this.getString(n2);
        this.addEntryRow(R.string.mdvc_detail_duration, durationText);
        if (this.mediaItem.getDeviceType() != 0) {
            SparseArray<Bitmap> sparseArray = ThumbnailOverlays.getOverlaysByType(this.mediaItem, 1);
            this.addLocationRow(R.string.mdvc_detail_location, sparseArray);
        }
        if ((n2 = this.mediaItem.getVideoBitrate()) != 0) {
            this.addEntryRow(R.string.mdvc_detail_bitrate, String.valueOf(n2));
        }
        int width = this.mediaItem.getVideoWidth();
        int height = this.mediaItem.getVideoHeight();
        if (width != 0 && height != 0) {
            // Width and height are passed, in that order, as the two arguments of the resolution
            // format string.
            String resolution = String.format(this.getActivity().getResources().getString(R.string.mdvc_detail_value_resolution), new Object[]{width, height});
            this.addEntryRow(R.string.mdvc_detail_resolution, resolution);
        }
    }

    /**
     * Looks up the connected devices for the item's device type. These devices both decide whether
     * delete is shown and are handed to the action manager. Each menu item, apart from the skipped
     * ids, then becomes a button in actionsFrame.
     */
    private void addActions() {
        Menu menu = Menu.createDefaultMenu();
        ArrayList<MediaDevice> arrayList = DeviceManager.getInstance().getConnectedDevicesByType(this.mediaItem.getDeviceType());
        MediaItemManager mediaItemManager = MediaItemManager.getInstance();
        MediaItem mediaItem = this.mediaItem;
        boolean inServices = mediaItemManager.isItemInServices(mediaItem, arrayList);
        // Delete is shown only when the item manager can handle this item with the connected
        // devices. Otherwise it is GONE.
        this.deleteFrame.setVisibility(inServices ? View.VISIBLE : View.GONE);
        this.actionManager = new MediaActionManager();
        SelectionSet selectionSet = new SelectionSet(this.mediaItem);
        // The selection and devices are both set before populateMenu runs.
        this.actionManager.setSelection(selectionSet, null);
        this.actionManager.setDevices(arrayList);
        this.actionManager.populateMenu(menu);
        for (MenuItem menuItem : menu.getItems()) {
            int actionId;
            actionId = menuItem.getId();
            // Actions 128, 4 and 32 get no button in this dialog
            if (actionId == 128 || actionId == 4 || actionId == 32) continue;
            this.addActionButton(menuItem);
        }
    }

    /**
     * Deletes through the manager's current selection, which is the single item set in addActions,
     * and then closes.
     */
    private void onDeleteClick() {
        this.actionManager.performDelete();
        this.dismiss();
    }

    /**
     * Tapping the artwork plays the item through the action manager and closes the dialog.
     */
    private void onArtworkClick() {
        this.actionManager.performPlay();
        this.dismiss();
    }

    private void onDoneClick() {
        this.dismiss();
    }

    private void onHeroButtonClick() {
        MediaItemManager mediaItemManager = MediaItemManager.getInstance();
        int state = this.ctaState;
        // State 1 plays the item from its last position and 2 from the start. State 3 processes the
        // item, which must then be a MediaLibraryItem or the cast throws. Any other state only
        // dismisses.
        if (state != 1) {
            if (state != 2) {
                if (state == 3) {
                    MediaItem mediaItem = this.mediaItem;
                    MediaLibraryItem mediaEntry = (MediaLibraryItem)mediaItem;
                    mediaItemManager.processItem(mediaEntry, null);
                }
            } else {
                mediaItemManager.playItem(this.mediaItem, false);
            }
        } else {
            mediaItemManager.playItem(this.mediaItem, true);
        }
        this.dismiss();
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater, Context context, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.media_details_layout, null);
        this.inflater = layoutInflater;
        this.resources = context.getResources();
        DisplayMetrics displayMetrics = this.resources.getDisplayMetrics();
        // Values are rounded up: at density 1.5, 3, 6 and 12 dp become 5, 9 and 18
        // px.
        double pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, displayMetrics);
        int drawablePadding = (int)Math.ceil(pixels);
        pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, displayMetrics);
        int padding = (int)Math.ceil(pixels);
        pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, displayMetrics);
        int rightPadding = (int)Math.ceil(pixels);
        this.titleView = (TextView)view.findViewById(R.id.title);
        this.artwork = (ImageView)view.findViewById(R.id.artwork);
        this.artwork.setOnClickListener(this);
        this.heroButton = (TextView)view.findViewById(R.id.hero_button);
        // The text size is in raw pixels, taken from the dimension resource.
        this.heroButton.setTextColor(Color.WHITE);
        this.heroButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)this.resources.getDimensionPixelSize(R.dimen.mv_s_hero_spec));
        this.heroButton.setGravity(Gravity.CENTER_VERTICAL);
        // The left, top and bottom padding are 6 dp and the right padding is 12 dp, each rounded
        // up to whole pixels. The 3 dp value is the gap between the icon and the text.
        this.heroButton.setPadding(padding, padding, rightPadding, padding);
        this.heroButton.setCompoundDrawablePadding(drawablePadding);
        this.heroButton.setBackgroundDrawable(ThumbnailOverlays.createShadowDrawable());
        this.heroButton.setOnClickListener(this);
        // The touch listener only swaps the icon, while the click listener performs the action.
        // Both are needed because onTouch does not consume the event.
        this.heroButton.setOnTouchListener(this);
        this.detailsFrame = (ViewGroup)view.findViewById(R.id.details_frame);
        this.descriptionView = (TextView)view.findViewById(R.id.description_text);
        this.actionsFrame = (ViewGroup)view.findViewById(R.id.actions_frame);
        this.deleteFrame = (ViewGroup)view.findViewById(R.id.delete_frame);
        this.deleteButton = (Button)view.findViewById(R.id.delete_text);
        this.deleteButton.setOnClickListener(this);
        this.doneButton = (Button)view.findViewById(R.id.done);
        this.doneButton.setOnClickListener(this);
        // Binding runs last, after every view field has been assigned.
        this.bindDetails();
        return view;
    }

    /**
     * The item must be stored before showDialog, because bindDetails reads it when the content
     * view is created.
     */
    public void show(MediaItem mediaItem, DialogCallback dialogCallback) {
        this.mediaItem = mediaItem;
        this.showDialog(dialogCallback);
    }

    @Override
    protected void onDetached() {
        this.resources = null;
        this.inflater = null;
        this.actionManager = null;
        this.normalBackground = null;
        this.pressedBackground = null;
    }

    @Override
    public void onClick(View view) {
        MenuItem menuItem = (MenuItem)view.getTag();
        if (menuItem != null) {
            this.handleActionClick(menuItem);
        } else if (view == this.deleteButton) {
            this.onDeleteClick();
        } else if (view == this.artwork) {
            this.onArtworkClick();
        } else if (view == this.heroButton) {
            this.onHeroButtonClick();
        } else if (view == this.doneButton) {
            this.onDoneClick();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Closes only on key down of KEYCODE_BACK. The up event and other keys are not consumed.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            this.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Down shows the pressed icon; up, cancel and outside restore the normal icon.
        switch (action) {
            default: {
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                this.setHeroIcon(this.pressedBackground);
                break;
            }
            case MotionEvent.ACTION_UP: 
            case MotionEvent.ACTION_CANCEL: 
            case MotionEvent.ACTION_OUTSIDE: {
                this.setHeroIcon(this.normalBackground);
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the hero's click listener still fires on
        // release.
        return false;
    }
}
