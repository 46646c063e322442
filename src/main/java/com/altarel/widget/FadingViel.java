/*
 * A FrameLayout that fades in and out by animating its alpha. It starts transparent; show() makes
 * it visible and fades it to opaque; hide() fades it to transparent and passes the end to a
 * ViewHideListener, or goes GONE at once when the hide duration is 0.
 */
package com.altarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.ViewHideListener;

/**
 * View that can fade in and fade out.
 *
 */
public class FadingViel extends FrameLayout {

    private long showDuration;
    private long hideDuration;
    
    
    public void setHideAnimationDuration(final long duration) {
        hideDuration = duration > 0 ? duration : 0;
    }
    
    public void setShowAnimationDuration(final long duration) {
        showDuration = duration > 0 ? duration : 0;

        // With a zero duration the view becomes opaque right away. Otherwise it is reset to
        // transparent so that show() fades in from 0.
        setAlpha(showDuration == 0 ? 1.0f : 0);
    }

    public FadingViel(final Context context) {
        this(context, null, 0);
    }

    public FadingViel(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
	public FadingViel(final Context context, final AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        showDuration = 300;
        hideDuration = 300;

        setAlpha(0f);

	}

    public void show() {
        setVisibility(View.VISIBLE);

		animate().alpha(1.0f).setDuration(showDuration).setListener(null);
    }

    public void hide() {
    	if(hideDuration == 0 ) {
    		setVisibility(View.GONE);
    	} else {
            animate().alpha(0.0f).setDuration(hideDuration).setListener(new ViewHideListener(this));
    	}
    }
}
