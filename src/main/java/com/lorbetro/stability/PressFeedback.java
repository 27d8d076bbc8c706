/*
 * Dims a view while it is pressed by touch or by the Enter, D-pad centre or Space key, and
 * restores it on release, using alpha animations. apply attaches one instance per view, kept in a
 * view tag, as the view's touch, key and attach listener. The pressed flag stops repeated
 * transitions, and detaching resets the view.
 */
package com.lorbetro.stability;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/** Alpha press feedback for clickable views on touch and key presses. */
final class PressFeedback implements View.OnTouchListener,
        View.OnKeyListener, View.OnAttachStateChangeListener {
    private boolean pressed;

    static void apply(View view) {
        // The tag check makes apply idempotent. setOnTouchListener and setOnKeyListener replace
        // any listeners already set on the view.
        if (view.getTag(R.id.hoplink_press_feedback) instanceof PressFeedback)
            return;
        PressFeedback feedback = new PressFeedback();
        view.setTag(R.id.hoplink_press_feedback, feedback);
        view.setOnTouchListener(feedback);
        view.setOnKeyListener(feedback);
        view.addOnAttachStateChangeListener(feedback);
    }

    static void reset(View view) {
        Object state = view.getTag(R.id.hoplink_press_feedback);
        if (state instanceof PressFeedback) {
            ((PressFeedback) state).pressed = false;
            view.clearAnimation();
        }
    }

    /**
     * Starts from the alpha the running animation has reached, so a release in mid-fade animates
     * from, say, 0.8 back to 1 without a jump. Only the press keeps its end state through
     * fillAfter, so the view stays dimmed until release and then ends at full alpha.
     */
    private void pressed(View view, boolean down) {
        if (pressed == down) return;
        pressed = down;
        float startAlpha = 1f;
        Animation current = view.getAnimation();
        if (current != null) {
            Transformation transform = new Transformation();
            current.getTransformation(AnimationUtils.currentAnimationTimeMillis(),
                    transform);
            startAlpha = transform.getAlpha();
        }
        AlphaAnimation animation =
                new AlphaAnimation(startAlpha, down ? .65f : 1f);
        animation.setDuration(down ? 60 : 140);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(down);
        view.startAnimation(animation);
    }

    @Override public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed(view, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed(view, false);
                break;
        }
        // Returning false leaves the event to the view's normal click handling.
        return false;
    }

    @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER &&
                keyCode != KeyEvent.KEYCODE_DPAD_CENTER &&
                keyCode != KeyEvent.KEYCODE_SPACE)
            return false;
        // Key repeats are ignored, so holding the key does not restart the fade.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getRepeatCount() == 0) pressed(view, true);
        else if (event.getAction() == KeyEvent.ACTION_UP) pressed(view, false);
        return false;
    }

    @Override public void onViewAttachedToWindow(View view) { }

    /**
     * Without this, a view detached while pressed would come back dimmed, and the stale pressed
     * flag would swallow its next press.
     */
    @Override public void onViewDetachedFromWindow(View view) {
        reset(view);
    }
}
