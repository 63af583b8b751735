/*
 * Runs view animations for enrichment overlays: entry animations slide or fade a view into place,
 * exit animations move or fade it and then set it to GONE, and looping effects pulse, swing or
 * scale a view until stopped elsewhere. Entry and exit share the view's ViewPropertyAnimator. Its
 * listener persists between animate() calls, so the hide listener set by an exit must be cleared
 * before the next entry. Looping effects use separate ObjectAnimators that repeat forever in
 * reverse mode.
 */
package com.melvarex.viewer.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;

public class AnimationHelper {

    /**
     * Holds the view it will hide, so each exit animation gets its own listener bound to that
     * view.
     */
    private static class HideViewAnimatorListener implements Animator.AnimatorListener {

        private View animatedView = null;

        HideViewAnimatorListener(View animatedView) {
            this.animatedView = animatedView;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Collapses the view only once the exit motion has fully finished, so the animation
            // stays visible while it plays.
            animatedView.setVisibility(View.GONE);
        }

        /**
         * Cancelling does nothing, so a cancelled exit leaves the view visible where it stopped.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * The ViewPropertyAnimator starts on its own at the next frame, so no start() call is needed;
     * every case animates translation back to 0 and alpha to 1 over ANIMATION_DURATION.
     */
    public static void executeEntryAnimation(View parentView, View animatedView, EnrichmentLifeCycle.EntryAnimationType animationType) {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        // Starts fully transparent so every entry case fades in while it moves.
        animatedView.setAlpha(0F);
        // Clears any HideViewAnimatorListener left by an earlier exit; otherwise that listener
        // would set the view to GONE when this entry animation ended.
        animatedView.animate().setListener(null);
        switch (animationType) {
            case FROM_LEFT:
                // Offsets the view left by the parent's right coordinate, e.g. getRight() of 1080
                // gives translationX -1080, placing it off to the left before it slides back to 0.
                animatedView.setTranslationX(-parentView.getRight());
                animatedView.animate().setInterpolator(interpolator).translationX(0).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
                break;
            case FROM_TOP:
                animatedView.setTranslationY(-parentView.getBottom());
                animatedView.animate().setInterpolator(interpolator).translationY(0).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
                break;
            case FROM_RIGHT:
                animatedView.setTranslationX(parentView.getRight());
                animatedView.animate().setInterpolator(interpolator).translationX(0).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
                break;
            case FROM_BOTTOM:
                animatedView.setTranslationY(parentView.getBottom());
                animatedView.animate().setInterpolator(interpolator).translationY(0).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
                break;
            // No offset is applied, so the view fades in at its layout position.
            case FADE_IN:
                animatedView.animate().setInterpolator(interpolator).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
                break;
            default:
                break;
        }
    }

    /**
     * Each case attaches a fresh HideViewAnimatorListener, so the view becomes GONE only when the
     * exit animation ends.
     */
    public static void executeExitAnimation(View parentView, View animatedView, EnrichmentLifeCycle.ExitAnimationType animationType) {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        HideViewAnimatorListener listener = new HideViewAnimatorListener(animatedView);
        switch (animationType) {
            case TO_LEFT:
                // Translating by minus the view's own right edge puts that right edge at x 0 of
                // the parent, e.g. a view spanning 200 to 500 moves by -500 and ends at -300 to 0.
                animatedView.animate().setInterpolator(interpolator).translationX(-animatedView.getRight()).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(listener);
                break;
            case TO_TOP:
                animatedView.animate().setInterpolator(interpolator).translationY(-animatedView.getBottom()).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(listener);
                break;
            case TO_RIGHT:
                // Adds the view's measured width to the parent's right edge, so the view ends
                // beyond the parent's right side.
                animatedView.animate().setInterpolator(interpolator).translationX(parentView.getRight() + animatedView.getMeasuredWidth()).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(listener);
                break;
            case TO_BOTTOM:
                animatedView.animate().setInterpolator(interpolator).translationY(parentView.getBottom() + animatedView.getMeasuredHeight()).alpha(1).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(listener);
                break;
            case FADE_OUT:
                // Only this case animates alpha toward 0; the movement cases keep alpha at 1.
                animatedView.animate().setInterpolator(interpolator).alpha(0).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(listener);
                break;
            default:
                break;
        }
    }

    /**
     * ALPHA pulses between 0 and 1, ROTATE swings between -15 and 15 degrees, and BUMP hands off
     * to the scale animation; each half cycle lasts 1000 ms.
     */
    public static void startAnimationForViewWithEffect(View view, Enrichment.AnimationEffect animationEffect) {
        ObjectAnimator animator = null;
        switch (animationEffect) {
            case ALPHA:
                animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
                break;
            case ROTATE:
                animator = ObjectAnimator.ofFloat(view, "rotation", -15f, 15f);
                break;
            case BUMP:
                startBumpAnimationForView(view);
                return;
        }
        // Reverse mode with infinite repeats makes the value run forth and back forever instead of
        // jumping to its start.
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Scales the view up to 1.2 on both axes and back, forever, in 1000 ms half cycles.
     */
    private static void startBumpAnimationForView(View view) {
        // With a single target value, the animator starts from the view's current scaleX, so a
        // view at scale 1 pulses between 1 and 1.2.
        ObjectAnimator sx = ObjectAnimator.ofFloat(view, "scaleX", 1.2f);
        sx.setRepeatMode(ValueAnimator.REVERSE);
        sx.setRepeatCount(ValueAnimator.INFINITE);
        sx.setInterpolator(new AccelerateDecelerateInterpolator());
        sx.setDuration(1000);

        ObjectAnimator sy = ObjectAnimator.ofFloat(view, "scaleY", 1.2f);
        sy.setRepeatMode(ValueAnimator.REVERSE);
        sy.setRepeatCount(ValueAnimator.INFINITE);
        sy.setInterpolator(new AccelerateDecelerateInterpolator());
        sy.setDuration(1000);

        AnimatorSet animSetXY = new AnimatorSet();
        // play().with() starts both axes together, so the view grows evenly instead of stretching
        // one axis first.
        animSetXY.play(sx).with(sy);

        animSetXY.start();
    }
}
