/*
 * Card bound to an EmojimaticSource: it shows artwork, an info line and several buttons through
 * views found after inflation, and it switches click handling between content actions and
 * selection. setEmojimatic stores the source, then either resets the views or fills them, and
 * noteArtworkDidChange reloads the thumbnail from the stored source. When the inherited selectable
 * flag flips, onSelectableChanged shows or hides the select and hide buttons, disables editing,
 * rechecks sharing and reroutes the touch overlay, header and footer listeners. Every public
 * setter touches views looked up in onFinishInflate, so they must be called after inflation.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.emojimatics.EmojimaticSource;
import com.altarel.IMP.ui.view.ImageCancelable;
import com.altarel.RealPlayerCloud.R;

public final class EmojimaticCardView extends CardView implements
        ImageCancelable {

    // Member variables

    private ImageView storyTypeIcon;

    private TextView titleView;

    private ImageButton hideButton;

    private ImageButton selectButton;

    private com.altarel.IMP.ui.view.ImageView thumbnail;

    private LinearLayout textShadow;

    private TextView infoLine1;

    private Button editButton;

    private Button shareButton;

    private OnClickListener selectClickListener;

    private OnClickListener contentClickListener;

    private OnLongClickListener contentLongClickListener;

    /**
     * Currently bound source; null means an empty card, and both the hide and share buttons depend
     * on it.
     */
    private EmojimaticSource emojimatic;

    public EmojimaticSource getEmojimatic() {
        return emojimatic;
    }

    // Constructors

    public EmojimaticCardView(Context context) {
        this(context, null);
    }

    public EmojimaticCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojimaticCardView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    // Custom methods

    public void setShowsActionButtons(boolean showButtons) {
        // Change the visibility for the buttons
        int visibility = showButtons ? View.VISIBLE : View.GONE;

        editButton.setVisibility(visibility);
        shareButton.setVisibility(visibility);
    }

    /**
     * The listener is only stored here; updateClickListeners attaches it, and only while the card
     * is not selectable.
     */
    public void setOnContentClickListener(OnClickListener listener) {
        // Save content click listener
        contentClickListener = listener;

        // Update click listeners
        updateClickListeners();
    }

    /**
     * Likewise, the long click listener is attached only while the card is not selectable.
     */
    public void setOnContentLongClickListener(OnLongClickListener listener) {
        // Save content long click listener
        contentLongClickListener = listener;

        // Update long click listeners
        updateLongClickListeners();
    }

    /**
     * The select button always gets this listener, while the panels get it only while the card is
     * selectable.
     */
    public void setOnSelectClickListener(OnClickListener listener) {
        // Save select click listener
        selectClickListener = listener;

        // Update select button's click listener
        selectButton.setOnClickListener(listener);

        // Update view's click listeners
        updateClickListeners();
    }

    public void setOnEditClickListener(OnClickListener listener) {
        editButton.setOnClickListener(listener);
    }

    public void setOnShareClickListener(OnClickListener listener) {
        shareButton.setOnClickListener(listener);
    }

    public void setOnHideClickListener(OnClickListener listener) {
        hideButton.setOnClickListener(listener);
    }

    public void setEmojimatic(EmojimaticSource emojimatic) {
        // The field is assigned before binding because noteArtworkDidChange and the button updates
        // read it, not the parameter.
        this.emojimatic = emojimatic;

        if (null == emojimatic) {
            // Bind to null
            onBindToNull();
        } else {
            // Bind to the emojimatic
            bindEmojimatic(emojimatic);
        }
    }

    // CardView method

    @Override
    public void noteArtworkDidChange() {
        // With no source the thumbnail is left as is; onBindToNull clears it separately.
        if (emojimatic != null) {
            thumbnail.setImageURL(emojimatic.getArtworkURL());
        }
    }

    // CardView methods

    @Override
    protected void onFinishInflate() {
        // super runs first so the panel slots are assigned before updateClickListeners or the
        // lookups below need them.
        super.onFinishInflate();

        // Get views
        storyTypeIcon = (ImageView) findViewById(R.id.story_type_icon);
        titleView = (TextView) findViewById(com.facebook.core.R.id.title);
        hideButton = (ImageButton) findViewById(R.id.hide_button);
        selectButton = (ImageButton) findViewById(R.id.select_button);
        thumbnail = (com.altarel.IMP.ui.view.ImageView) findViewById(R.id.thumbnail);
        textShadow = (LinearLayout) findViewById(R.id.text_shadow);
        infoLine1 = (TextView) findViewById(R.id.info_line_1);
        editButton = (Button) findViewById(R.id.edit_button);
        shareButton = (Button) findViewById(R.id.share_button);
    }

    @Override
    protected void onSelectableChanged(boolean selectable) {
        // The update helpers below read isSelectable, which also requires the card to be enabled.
        // On a disabled card they therefore act as not selectable, even when the flag passed here
        // is true.
        selectButton.setVisibility(selectable ? View.VISIBLE : View.GONE);
        updateHideButton();

        editButton.setEnabled(!selectable);
        editButton.setClickable(!selectable);

        shareButton.setClickable(!selectable);

        updateShareButton();

        updateLongClickListeners();
        updateClickListeners();
    }

    @Override
    protected void onSelectedChanged(boolean selected) {
        // Mirrors the card's selected flag onto the select button's own selected state.
        selectButton.setSelected(selected);
    }

    // Internal

    private void onBindToNull() {
        // Reset the story type icon
        storyTypeIcon.setImageResource(R.drawable.img_card_story);

        // Reset the title
        titleView.setText("");

        // Reset the info lines
        infoLine1.setText("");

        // Reset the thumbnail
        thumbnail.setImageURL(null);

        // Update hide button
        updateHideButton();

        // Update the share button's enabled state
        updateShareButton();
    }

    private void bindEmojimatic(EmojimaticSource emojimatic) {
        // Update hide button
        updateHideButton();

        // Update thumbnail
        noteArtworkDidChange();

        // Set info line
        String info = emojimatic.getInfoLine();
        if (info == null) {
            info = "";
        }
        infoLine1.setText(info);

        // Show the text shadow only when there is info text
        if (info.length() > 0) {
            textShadow
                    .setBackgroundResource(R.drawable.bkg_gradient_vert_black_00_99);
        } else {
            // Colour 0 is fully transparent, which removes the gradient when there is no info
            // text.
            textShadow.setBackgroundColor(0);
        }

        // Update the share button's enabled state
        updateShareButton();
    }

    /**
     * Assumes the card has touch overlay, header and footer children, since getPanelView returns
     * null for an empty slot. When selectable, taps on all three select the card; otherwise the
     * overlay and header open content and the footer gets no click listener.
     */
    private void updateClickListeners() {
        boolean isSelectable = isSelectable();

        getPanelView(CardView.LayoutParams.SLOT_TOUCH_OVERLAY)
                .setOnClickListener(
                        isSelectable ? selectClickListener
                                : contentClickListener);
        getPanelView(CardView.LayoutParams.SLOT_HEADER).setOnClickListener(
                isSelectable ? selectClickListener : contentClickListener);

        getPanelView(CardView.LayoutParams.SLOT_FOOTER).setOnClickListener(
                isSelectable ? selectClickListener : null);
    }

    /**
     * Long presses reach the content listener only while the card is not selectable; in selectable
     * mode all three panels lose theirs.
     */
    private void updateLongClickListeners() {
        boolean isSelectable = isSelectable();

        getPanelView(CardView.LayoutParams.SLOT_TOUCH_OVERLAY)
                .setOnLongClickListener(
                        isSelectable ? null : contentLongClickListener);
        getPanelView(CardView.LayoutParams.SLOT_HEADER)
                .setOnLongClickListener(
                        isSelectable ? null : contentLongClickListener);

        getPanelView(CardView.LayoutParams.SLOT_FOOTER).setOnLongClickListener(
                isSelectable ? null : contentLongClickListener);
    }

    private void updateHideButton() {
        // Show the hide button only when not selectable and an emojimatic is
        // bound
        int visibility = isSelectable() || (emojimatic == null) ? View.GONE
                : View.VISIBLE;
        hideButton.setVisibility(visibility);
    }

    private void updateShareButton() {
        // Enabled only when the card is not selectable, a source is bound and that source is not
        // marked; the null check runs first so isMarked is never called on null.
        shareButton.setEnabled(!isSelectable() && (emojimatic != null) && !emojimatic.isMarked());
    }

    // ImageCancelable

    @Override
    public void cancelImageLoading() {
        // Delegates to the thumbnail, which does any image loading this card starts.
        thumbnail.cancelImageLoading();
    }
}
