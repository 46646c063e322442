package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay that routes touches to registered target views. A down event picks the target, and the
 * rest of that gesture goes only to it with coordinates rewritten to its center, or to a point
 * outside it.
 */
public final class CardTouchOverlayView extends View {
    private TouchTarget pressedTarget;
    /**
     * The first visible target in insertion order that consumes the down event wins.
     */
    private final List<TouchTarget> targets = new ArrayList<>(1);

    private final Rect hitRect = new Rect();
    private final Rect targetRect = new Rect();
    private final Rect touchBounds = new Rect();

    private final int[] targetLocation = new int[2];
    private final int[] overlayLocation = new int[2];

    private int touchSlop;

    private static final class TouchTarget {
        View view;
        int desiredTouchSizePx;
    }

    public CardTouchOverlayView(final Context context) {
        this(context, null);
    }

    /**
     * Duplicates are detected by identity, and a repeat call returns without changes.
     */
    public void addTouchTarget(final View newTarget, final int desiredTouchSize) {
        // Don't add the same target twice
        for (final TouchTarget target : targets) {
            if (target.view == newTarget) {
                return;
            }
        }

        // Translate the desiredTouchSize from density independent pixels to
        // pixels, and convert to an integer
        final int desiredTouchSizePx = (int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, desiredTouchSize, getResources().getDisplayMetrics()));

        // Create target and add it to the list
        final TouchTarget concreteTarget = new TouchTarget();
        concreteTarget.view = newTarget;
        concreteTarget.desiredTouchSizePx = desiredTouchSizePx;
        targets.add(concreteTarget);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Forget the pressed target when leaving the window
        pressedTarget = null;

        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Down events that hit a visible target are routed to that target, and
        // all subsequent events from the same gesture are offered only to that
        // target
        final int action = ev.getAction();
        // Only ACTION_DOWN selects a target. Other action values, such as pointer events, fall
        // through to super.
        if (action == MotionEvent.ACTION_DOWN) {
            final int targetCount = targets.size();
            for (int i = 0; i < targetCount; i++) {
                // Offer events to visible targets
                final TouchTarget target = targets.get(i);
                if (target.view.getVisibility() == VISIBLE && dispatchTouch(target, ev)) {
                    // When the down event is consumed, keep the target as the pressed one
                    pressedTarget = target;
                    return true;
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_CANCEL) {
            if (pressedTarget != null) {
                // The result of the pressed target decides whether the overlay consumes the event.
                return dispatchTouch(pressedTarget, ev);
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        // A hidden overlay stops forwarding the current gesture.
        if (visibility != VISIBLE) {
            // A hidden overlay drops the pressed target
            pressedTarget = null;
        }

        super.onVisibilityChanged(changedView, visibility);
    }

    public CardTouchOverlayView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardTouchOverlayView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Scaled slop for this display. It widens the bounds that count as inside after a down
        // event.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private boolean dispatchTouch(final TouchTarget target, final MotionEvent ev) {
        // Event coordinates
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int action = ev.getAction();

        // Compute whether the event should be rejected, offered, or synthesized
        boolean reject = false;
        boolean offer = false;
        boolean synthesize = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Hit rect of the target in its own coordinates, mapped into this view
                target.view.getHitRect(hitRect);
                // getHitRect is in parent coordinates, so subtracting the view's left and top
                // moves the rect to the target's own origin.
                hitRect.left -= target.view.getLeft();
                hitRect.top -= target.view.getTop();
                hitRect.right -= target.view.getLeft();
                hitRect.bottom -= target.view.getTop();
                // Grow the rect around its center up to the desired touch size
                final int growX = Math.max(0, (target.desiredTouchSizePx - hitRect.width() + 1) / 2);
                final int growY = Math.max(0, (target.desiredTouchSizePx - hitRect.height() + 1) / 2);
                hitRect.inset(-growX, -growY);
                // Then shifted by the screen offset between target and overlay so it can be tested
                // against this view's event coordinates.
                mapRect(hitRect, target.view, this, targetRect);

                // Reject the event if it falls outside of the target bounds
                if (!targetRect.contains(x, y)) {
                    offer = false;
                    synthesize = false;
                    reject = true;
                } else {
                    offer = true;
                    synthesize = true;
                    reject = false;

                    // Move and up events count as inside when they occur
                    // within the touch slop of the target bounds
                    touchBounds.set(targetRect);
                    // A negative inset grows the rect. With slop 8, the rect 0,0,48,48 becomes
                    // -8,-8,56,56.
                    touchBounds.inset(-touchSlop, -touchSlop);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (action == MotionEvent.ACTION_UP) {
                    // Always clear the pressed target on an up event
                    pressedTarget = null;
                }
                // touchBounds is shared by all targets and comes from the last accepted down
                // event.
                if (touchBounds.contains(x, y)) {
                    offer = true;
                    synthesize = true;
                } else {
                    offer = false;
                    // Outside the slop the event is still sent, but moved outside so the target
                    // sees the finger leave its bounds.
                    synthesize = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressedTarget = null;
                // A cancel is always delivered so the target can end its gesture.
                offer = true;
                synthesize = true;
                break;
            default:
                reject = true;
                offer = false;
                synthesize = false;
                break;
        }

        if (reject) {
            return false;
        }

        // The original location is kept so it can be restored after dispatch
        final float originalX = ev.getX();
        final float originalY = ev.getY();

        // The event is moved to appear inside or outside the target,
        // whichever is appropriate
        if (offer) {
            if (synthesize) {
                // Place the event at the center of the target
                final float cx = target.view.getWidth() / 2;
                final float cy = target.view.getHeight() / 2;
                ev.setLocation(cx, cy);
            }
        } else {
            if (synthesize) {
                // Generate a synthetic event with coordinates outside of the target that is
                // guaranteed to fall outside the target's bounds.
                final float negativeTouchSlop = -(touchSlop * 2);
                ev.setLocation(negativeTouchSlop, negativeTouchSlop);
            } else {
                return false;
            }
        }

        // Give the event to the target, then restore the original location
        final boolean handled = target.view.dispatchTouchEvent(ev);
        if (!handled) {
            ev.setLocation(originalX, originalY);
        }
        return handled;
    }

    /**
     * Translation only, by the difference of screen positions. For a target at screen (100, 300)
     * and overlay at (80, 250) the rect moves by (+20, +50).
     */
    private void mapRect(final Rect source, final View target, final View destination, final Rect out) {
        // Compute polarity of the map operation
        target.getLocationOnScreen(targetLocation);
        destination.getLocationOnScreen(overlayLocation);
        int xPolarity = targetLocation[0] - overlayLocation[0];
        int yPolarity = targetLocation[1] - overlayLocation[1];

        // Translate the hit rect by the polarity
        out.left = source.left + xPolarity;
        out.top = source.top + yPolarity;
        out.right = source.right + xPolarity;
        out.bottom = source.bottom + yPolarity;
    }
}
