/*
 * Builds a horizontal row of image buttons, one for each STICKERS row, each showing the sticker's
 * drawable with its name string as the content description. A tap turns its row into a
 * StickerSelection, builds a StickerItem for a new StickerOverlay of that selection, stores both
 * and dismisses with RESULT_OK. Callers read the pick through getSelection and getItem once the
 * picker has closed.
 */
package com.altarel.IMP.activity.stickeredphotoeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

/**
 * The sticker picker: one button a sticker; a tap picks it and closes with RESULT_OK, back closes
 * with RESULT_CANCEL. getSelection and getItem tell what was picked.
 */
public final class StickerPickerViewController extends ViewController {
    /**
     * Each row is {drawable resource, name string resource}: index 0 goes to the button image and
     * index 1 to its content description. The rows' order is the buttons' left-to-right order.
     */
    static final int[][] STICKERS = {
        { R.drawable.img_stickers_emoji_1, R.string.sticker_emoji_1 },
        { R.drawable.img_stickers_emoji_2, R.string.sticker_emoji_2 },
        { R.drawable.img_stickers_emoji_5, R.string.sticker_emoji_5 },
        { R.drawable.img_stickers_emoji_13, R.string.sticker_emoji_13 },
        { R.drawable.img_stickers_emoji_15, R.string.sticker_emoji_15 },
        { R.drawable.img_stickers_emoji_18, R.string.sticker_emoji_18 },
    };

    private StickerSelection selection;
    /**
     * Can stay null even after a pick, because StickerItem.create gives null when the drawable
     * cannot be loaded.
     */
    private StickerItem item;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.HORIZONTAL);
        // The row is final so that each anonymous click listener captures its own row.
        for (final int[] sticker : STICKERS) {
            ImageButton button = new ImageButton(inflater.getContext());
            button.setImageResource(sticker[0]);
            button.setContentDescription(inflater.getContext().getString(sticker[1]));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pick(new StickerSelection(sticker[0], sticker[1]));
                }
            });
            root.addView(button);
        }
        return root;
    }

    /** Picks the sticker and closes the picker with RESULT_OK. */
    public void pick(StickerSelection selection) {
        this.selection = selection;
        // Both fields are set before dismiss, so they already hold this pick when the picker
        // closes; the activity serves as the Context for loading the drawable.
        this.item = StickerItem.create(getActivity(), new StickerOverlay(selection));
        dismiss(RESULT_OK);
    }

    public StickerSelection getSelection() {
        return selection;
    }

    public StickerItem getItem() {
        return item;
    }
}
