/*
 * Shows subtitles from a HelixMediaPlayer as text: each onSubtitle callback replaces the text with
 * the subtitle bytes rendered as HTML, so tags such as i or b become styled text.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class SubtitleView extends TextView implements HelixMediaPlayer.OnSubtitleListener {

    /** The subtitle view tag. */
    private static final String TAG = "SubtitleView";
    
    /** The subtitle style constants. */
    private static final int ALIGN_START = 0;
    private static final int ALIGN_MIDDLE = 1;
    private static final int ALIGN_END = 2;
    private static final int ALIGN_LEFT = 3;
    private static final int ALIGN_RIGHT = 4;
    private static final int KEY_VERTICAL = 1;
    private static final int KEY_LINE = 2;
    private static final int KEY_POSITION = 3;
    private static final int KEY_SIZE = 4;
    private static final int KEY_ALIGN = 5;
    private static final int KEY_ITALIC = 6;
    private static final int KEY_BOLD = 7;
    private static final int KEY_UNDERLINE = 8;
    private static final int KEY_RUBY = 9;
    private static final int VERTICAL_RIGHT_LEFT = 5;
    private static final int VERTICAL_LEFT_RIGHT = 6;
    
    /**
     * Constructs a new instance.
     * @param context the context
     * @param attrSet the attribute set
     */
    public SubtitleView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }
    
    @Override
    public void onSubtitle(final int type, final long start, final long duration, long theData, final byte[] theSubtitle) {
        
        // The bytes are decoded with the platform default charset; the type, timing and data
        // arguments play no part in what is shown.
        this.setText(Html.fromHtml(new String(theSubtitle)));
    }
}
