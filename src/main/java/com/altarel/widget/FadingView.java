/*
 * Fades its children in and out: it starts transparent, show makes it visible and animates alpha
 * to 1, and hide animates alpha to 0, setting GONE only once that fade ends.
 */
package com.altarel.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FadingView extends FrameLayout {

	private long showAnimationDuration = 300;
	private long hideAnimationDuration = 300;

	public FadingView(Context context) {
		this(context, null, 0);
	}

	public void hide() {
		// With no fade the view goes GONE at once and keeps whatever alpha it had.
		if (hideAnimationDuration == 0) {
			setVisibility(View.GONE);
			return;
		}
		
		animate().alpha(0).setDuration(hideAnimationDuration)
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						// nothing to do
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
						// nothing to do
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						// nothing to do
					}
				});
	}

	public void show() {
		// Visibility comes first or the fade-in would run unseen; the null listener drops the GONE
		// callback that hide put on the view's shared animator.
		setVisibility(View.VISIBLE);
		animate().alpha(1).setDuration(showAnimationDuration)
				.setListener(null);
	}

	public void setHideAnimationDuration(long duration) {
		this.hideAnimationDuration = duration > 0 ? duration : 0;
	}

	public void setShowAnimationDuration(long duration) {
		this.showAnimationDuration = duration > 0 ? duration : 0;

		// Zero or negative durations make the view opaque at once; otherwise alpha goes back to 0
		// so show fades in from transparent.
		if (this.showAnimationDuration == 0) {
			setAlpha(1);
		} else {
			setAlpha(0);
		}
	}

	public FadingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setAlpha(0);
	}

	public FadingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
}
