/*
 * Draws a circular record button whose red front circle tracks live audio amplitude and animates
 * between a small paused size and a recording size. startRecording and stopRecording switch the
 * stopped flag and run the resume or pause animation; setMaxAmplitude then resizes the circle
 * between frames. The pausing and resuming flags, set by animator listeners, decide what onDraw
 * paints and block amplitude updates while an animation runs. Paints, radii and the pause drawable
 * are static, so every instance draws with the attributes read by the first one constructed.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import com.altarel.RealPlayerCloud.R;

public class RealTimesRecordingButton extends View {
	
	
	// paint
	private static Paint backgroundPaint;
	
	/**
	 * Shared by all instances, like the other static fields, and created once in readAttributes.
	 */
	private static Paint frontPaint;
	
	/**
	 * Created only when a pause drawable is configured; onLayout recenters it, so with several
	 * instances it holds the last laid-out center.
	 */
	private static Rect pauseDrawableBounds;

	// sizes and values
	private static float pausedRadius;

	private static float recordingRadius;

	/**
	 * Upper bound for the amplitude-driven radius; onMeasure also uses it to size the view.
	 */
	private static float maxRadius;

	private static float backgroundRadius;

	private static Drawable pauseDrawable;
	
	private static float pauseDrawableWidth;
	
	private static float pauseDrawableHeight;
	
	/**
	 * Set when this instance is laid out.
	 */
	private float centerX;

	private float centerY;

	// state
	private boolean stopped = true;

	/**
	 * Must be true, together with not stopped, for setMaxAmplitude to change the radius and for
	 * onDraw to draw the recording state outside an animation.
	 */
	private boolean receivingAmplitudeUpdates = false;

	private boolean pausing = false;

	private boolean resuming = false;

	/**
	 * Written both by amplitude updates and, through setFrontCircleCurrentRadius, by the radius
	 * animators.
	 */
	private float currentRadius = 0;

	/**
	 * Range 0..255, driven by the fade animators; 0 hides the pause drawable.
	 */
	private int pauseDrawableAlpha = 0;

	
	public RealTimesRecordingButton(Context context) {
		this(context, null);
	}

	public RealTimesRecordingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	/**
	 * Shrinks the circle from its current radius to pausedRadius while fading the pause drawable
	 * out, both over 150 ms in parallel; the set's duration overrides the children's.
	 */
	public void pauseRecording() {

		ObjectAnimator animator1 = getTransitionToPausedState();
		ObjectAnimator animator2 = getFadeOutPauseDrawable();

		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.setDuration(150);

		if (animator2 != null) {
			animSetXY.play(animator1).with(animator2);
		} else {
			animSetXY.play(animator1);
		}

		animSetXY.start();
	}

	/**
	 * Grows the circle from pausedRadius to recordingRadius and fades the pause drawable in, so
	 * the drawable is fully shown while recording.
	 */
	public void resumeRecording() {

		ObjectAnimator animator1 = getTransitionToRecordingMode();
		ObjectAnimator animator2 = getFadeInPauseDrawable();

		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.setDuration(150);

		if (animator2 != null) {
			animSetXY.play(animator1).with(animator2);
		} else {
			animSetXY.play(animator1);
		}

		animSetXY.start();
	}


	public void startRecording() {
		// The guard keeps a repeated start from replaying the resume animation.
		if (stopped) {
			stopped = false;
			resumeRecording();
		}
	}

	public void stopRecording() {

		if (!stopped) {
			stopped = true;
			// Cleared here so that, once the pause animation ends, onDraw falls through to
			// drawStopped.
			receivingAmplitudeUpdates = false;
			pauseRecording();
		}
	}
	
	public void setMaxAmplitude(int amplitude) {
		// Amplitude is ignored during transitions so it does not fight the animator writing
		// currentRadius.
		if (!stopped && receivingAmplitudeUpdates && !pausing && !resuming) {
			currentRadius = amplitudeToRadius(amplitude);
			invalidate();
		}
	}

	public void setIsReceivingAmplitudeUpdates(boolean receiving) {
		receivingAmplitudeUpdates = receiving;
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Checked in this order: an animation in progress wins over amplitude mode, which wins
		// over stopped; if none hold, nothing is drawn.
		if (resuming) {
			drawRecording(canvas, currentRadius);
		} else if (pausing) {
			drawRecording(canvas, currentRadius);
		} else if (receivingAmplitudeUpdates) {
			drawRecording(canvas, currentRadius);
		} else if (stopped) {
			drawStopped(canvas);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Integer halving; for example a width of 101 gives a center of 50.
		centerX = (right - left) / 2;
		centerY = (bottom - top) / 2;

		if (pauseDrawable != null) {
			float halfWidth = pauseDrawableWidth / (float) 2;
			float halfHeight = pauseDrawableHeight / (float) 2;
			// Centers the drawable on the view; with center 50 and width 24 the horizontal bounds
			// are 38..62.
			pauseDrawableBounds.set((int) (centerX - halfWidth),
					(int) (centerY - halfHeight), (int) (centerX + halfWidth),
					(int) (centerY + halfHeight));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Measure width
		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
		} else {
			int width = 0;
			width += getPaddingLeft();
			width += getPaddingRight();

			if (widthMode == MeasureSpec.AT_MOST) {
				// Wants padding plus the diameter of the larger circle, capped by the parent's
				// limit; for example padding 8+8 with maxRadius 40 gives 96.
				widthSize = Math.min(width + (int) (2 * Math.max(maxRadius, backgroundRadius)), MeasureSpec.getSize(widthMeasureSpec));
			} else {
				// With an unspecified mode, only the padding and the suggested minimum count.
				widthSize = width;
				widthSize = Math.max(widthSize, getSuggestedMinimumWidth());
			}
		}

		// Measure Height
		if (heightMode == MeasureSpec.EXACTLY) {
			// Must be this size
		} else {
			int height = 0;
			height += getPaddingTop();
			height += getPaddingBottom();

			if (heightMode == MeasureSpec.AT_MOST) {
				heightSize = Math.min(height + (int) (2 * Math.max(maxRadius, backgroundRadius)), MeasureSpec.getSize(heightMeasureSpec));
			} else {
				heightSize = height;
				heightSize = Math.max(heightSize, getSuggestedMinimumHeight());
			}
		}

		setMeasuredDimension(widthSize, heightSize);
	}
	

	/**
	 * Setter found by name for the "pauseDrawableCurrentAlpha" property of the fade animators.
	 */
	public void setPauseDrawableCurrentAlpha(int alpha) {
		pauseDrawableAlpha = alpha;
		invalidate();
	}

	/**
	 * Setter for the "frontCircleCurrentRadius" property animated by the transition animators.
	 */
	public void setFrontCircleCurrentRadius(float radius) {
		currentRadius = radius;
		invalidate();
	}

	// private methods
	private void readAttributes(Context context, AttributeSet attrs) {
		// Attributes are read only once for the whole class; later instances skip this block and
		// reuse the static values.
		if (backgroundPaint == null) {
			getResources();
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.RealTimesRecordingButton);
			// The indices must match the order of entries in
			// R.styleable.RealTimesRecordingButton.
			final int backgroundCircleColor = a.getColor(0, 0xffffffff);
			// Defaults are opaque white for the background circle and opaque red for the front
			// circle.
			final int frontCircleColor = a.getColor(2, 0xffff0000);
			backgroundRadius = a.getDimension(1, 0.0f);
			pausedRadius = a.getDimension(5, 0.0f);
			recordingRadius = a.getDimension(4, 0.0f);
			maxRadius = a.getDimension(3, 0.0f);
			pauseDrawable = a.getDrawable(6);
			pauseDrawableWidth = a.getDimension(8, 0.0f);
			pauseDrawableHeight = a.getDimension(7, 0.0f);
			a.recycle();

			backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			backgroundPaint.setColor(backgroundCircleColor);
			backgroundPaint.setStyle(Paint.Style.FILL);

			frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			frontPaint.setColor(frontCircleColor);
			frontPaint.setStyle(Paint.Style.FILL);

			if (pauseDrawable != null) {
				pauseDrawableBounds = new Rect();
			}
		}

	}

	/**
	 * Paints the background circle, then the front circle at pausedRadius on top, then the pause
	 * drawable if it is visible.
	 */
	private void drawStopped(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawCircle(centerX, centerY, backgroundRadius, backgroundPaint);
		canvas.drawCircle(centerX, centerY, pausedRadius, frontPaint);

		if (pauseDrawable != null && pauseDrawableAlpha > 0) {
			pauseDrawable.setAlpha(pauseDrawableAlpha);
			pauseDrawable.setBounds(pauseDrawableBounds);
			pauseDrawable.draw(canvas);
		}
	}

	/**
	 * Unlike drawStopped, no background circle is drawn and the radius comes from the caller.
	 */
	private void drawRecording(Canvas canvas, float radius) {
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawCircle(centerX, centerY, radius, frontPaint);

		if (pauseDrawable != null && pauseDrawableAlpha > 0) {
			pauseDrawable.setAlpha(pauseDrawableAlpha);
			pauseDrawable.setBounds(pauseDrawableBounds);
			pauseDrawable.draw(canvas);
		}

	}

	// maps a 16-bit amplitude linearly onto the range recordingRadius..maxRadius
	private float amplitudeToRadius(int amplitude) {
		// Zero or negative amplitude maps to the resting recording size.
		if (amplitude <= 0) {
			return recordingRadius;
		} else {
			// For example, with recordingRadius 20 and maxRadius 40, amplitude 16384 gives 20 +
			// 16384 * 20 / 32768 = 30.
			float difference = maxRadius - recordingRadius;
			float radius = recordingRadius + (amplitude * difference)
					/ (float) 32768;
			return radius;
		}
	}

	/**
	 * Returns null without a pause drawable; the callers then play only the radius animation.
	 */
	private ObjectAnimator getFadeInPauseDrawable() {
		if (pauseDrawable == null) {
			return null;
		}

		return ObjectAnimator.ofInt(this, "pauseDrawableCurrentAlpha", new int[] { 0, 255 });
	}

	private ObjectAnimator getFadeOutPauseDrawable() {
		if (pauseDrawable == null) {
			return null;
		}

		return ObjectAnimator.ofInt(this, "pauseDrawableCurrentAlpha", new int[] { 255, 0 });
	}

	
	/**
	 * Starts from the current radius, so a pause mid-amplitude shrinks smoothly from wherever the
	 * circle is.
	 */
	private ObjectAnimator getTransitionToPausedState() {
		ObjectAnimator animation = ObjectAnimator.ofFloat(this,
				"frontCircleCurrentRadius", new float[] { currentRadius,
						pausedRadius });

		animation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
				pausing = false;
				invalidate();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Snaps the radius to its exact target; cancel only clears the flag and leaves the
				// radius where the animation stopped.
				pausing = false;
				currentRadius = pausedRadius;
				invalidate();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationStart(Animator animation) {
				// Set on start so onDraw keeps drawing the front circle and amplitude updates are
				// ignored.
				pausing = true;
			}
		});

		return animation;
	}

	
	/**
	 * Always starts at pausedRadius rather than the current radius, so the circle may jump if it
	 * was not already paused.
	 */
	public ObjectAnimator getTransitionToRecordingMode() {
		ObjectAnimator animation = ObjectAnimator.ofFloat(this,
				"frontCircleCurrentRadius", new float[] { pausedRadius,
						recordingRadius });

		animation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
				resuming = false;
				invalidate();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				resuming = false;
				// After this, amplitude updates may resize the circle again, provided receiving is
				// enabled.
				currentRadius = recordingRadius;
				invalidate();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationStart(Animator animation) {
				resuming = true;
			}
		});

		return animation;
	}

}
