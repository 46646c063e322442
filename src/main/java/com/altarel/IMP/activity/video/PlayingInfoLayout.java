/*
 * Overlay view that shows a title line with an optional icon, an optional badge row and a second
 * text line, and fades itself in and out. setInfo stores the four values and rewrites the child
 * views at once. showFor fades the view in over 250 ms when it is not already shown, and posts
 * message 1 to messageHandler after the given delay. hide cancels that message and fades out over
 * 500 ms. After destroy, showFor and hide return without doing anything, so destroy must be the
 * last call.
 */
package com.altarel.IMP.activity.video;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

import unnamed.AppLog;
import unnamed.HideLayoutOnAnimEnd;
import unnamed.LayoutHandler;
import unnamed.ShowLayoutOnAnimStart;

public class PlayingInfoLayout extends LinearLayout {

    /**
     * Set by destroy. Once true, showFor and hide return at once.
     */
    private boolean released;

    private LayoutHandler messageHandler;

    private View rootView;

    private View playingFromTitleRect;
    private TextView playingFromTitle;
    private View surePlayTitle;
    private TextView surePlayText;
    private TextView playingOnTitle;

    /**
     * Values last passed to setInfo. refreshViews reads them each time it redraws the children.
     */
    private BitmapDrawable titleIcon;
    private String titleText;
    private String playingOnText;
    private boolean showSurePlay;
    /**
     * Decoded once in initViews and reused on every refresh. applyTitleIcon resets its bounds each
     * time.
     */
    private BitmapDrawable surePlayIcon;

    public PlayingInfoLayout(Context context) {
        super(context);
        initViews(context);
    }

    public PlayingInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        messageHandler = new LayoutHandler(this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root adds the layout's views as children of this
        // LinearLayout, so findViewById on rootView finds them.
        rootView = inflater.inflate(R.layout.playing_info_layout, this);

        playingFromTitleRect = rootView.findViewById(R.id.playing_from_title_rect);
        playingFromTitle = (TextView)rootView.findViewById(R.id.playing_from_title);

        surePlayTitle = rootView.findViewById(R.id.sure_play_title);
        surePlayText = (TextView)rootView.findViewById(R.id.sure_play_text);

        playingOnTitle = (TextView)rootView.findViewById(R.id.playing_on_title);

        Resources resources = getResources();
        surePlayIcon = new BitmapDrawable(BitmapFactory.decodeResource(resources, R.drawable.icn_sureplay));
    }

    /**
     * Scales the drawable's minimum size by the screen density, rounds to the nearest pixel and
     * places the icon left of the text. Bounds must be set first because setCompoundDrawables uses
     * them as given. Example: a 25 x 16 icon at density 1.5 gives 37.5 + 0.5, truncated to 38, by
     * 24 + 0.5, truncated to 24.
     */
    private void applyTitleIcon(TextView textView, BitmapDrawable icon) {
        float screenDensity = App.getInstance().getResources().getDisplayMetrics().density;
        icon.setBounds(0, 0, (int)(icon.getMinimumWidth() * screenDensity + 0.5), (int)(icon.getMinimumHeight() * screenDensity + 0.5));
        textView.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Replaces any pending message 1 with one delivered after duration ms. A duration of 0 only
     * cancels the pending message and schedules none.
     */
    private void scheduleHide(int duration) {
        Message osd = messageHandler.obtainMessage(1);
        if (duration != 0) {
            messageHandler.removeMessages(1);
            messageHandler.sendMessageDelayed(osd, duration);
        }
        else {
            messageHandler.removeMessages(1);
        }
    }

    /**
     * With a null titleText the badge row is not touched and keeps whatever visibility it had
     * before.
     */
    private void refreshViews() {
        if (titleText != null) {
            if (showSurePlay) {
                applyTitleIcon(surePlayText, surePlayIcon);
                surePlayTitle.setVisibility(View.VISIBLE);
            }
            else {
                surePlayTitle.setVisibility(View.GONE);
            }

            if (titleIcon != null) {
                applyTitleIcon(playingFromTitle, titleIcon);
                // The two leading spaces separate the text from the icon drawn on its left.
                playingFromTitle.setText("  " + titleText);
            }
            else {
                playingFromTitle.setText(titleText);
            }
            playingFromTitleRect.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the row's space in the layout, unlike the GONE used for the badge
            // row.
            playingFromTitleRect.setVisibility(View.INVISIBLE);
        }
        if (playingOnText != null) {
            playingOnTitle.setText(playingOnText);
            playingOnTitle.setVisibility(View.VISIBLE);
        }
        else {
            playingOnTitle.setVisibility(View.INVISIBLE);
        }

    }

    public void show() {
        // Default display time of 2000 ms.
        showFor(2000);
    }

    public void showFor(int duration) {
        AppLog.debug("RP-VideoPlayer", "playing info layout: show " + duration + " ms");

        if (released) {
            return;
        }

        // isShown is true only when this view and all its ancestors are visible and attached. An
        // overlay already on screen therefore keeps its content and only has its timer reset.
        if (isShown()) {
            scheduleHide(duration);
        }
        else {

            refreshViews();

            scheduleHide(duration);

            ValueAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
            anim.setDuration(250);
            anim.addListener(new ShowLayoutOnAnimStart(this));
            anim.start();
        }
    }

    public void setInfo(BitmapDrawable titleIcon, String titleText, String playingOnText, boolean showSurePlay) {
        this.titleIcon = titleIcon;
        this.titleText = titleText;
        this.playingOnText = playingOnText;
        this.showSurePlay = showSurePlay;

        // Redraws even while visible, because showFor does not refresh an overlay that is already
        // shown.
        refreshViews();
    }

    public void hide() {
        AppLog.debug("RP-VideoPlayer", "playing info layout: hide");

        if (released) {
            return;
        }

        // Cancelled before the fade so the delayed message cannot arrive during or after the
        // fade-out.
        messageHandler.removeMessages(1);

        if (isShown()) {
            ValueAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
            anim.setDuration(500);
            anim.addListener(new HideLayoutOnAnimEnd(this));
            anim.start();
        }
    }

    public void destroy() {
        // hide runs before released is set, because hide returns early once released is true.
        hide();
        released = true;

        if (messageHandler != null) {
            messageHandler.detach();
        }
    }
}
