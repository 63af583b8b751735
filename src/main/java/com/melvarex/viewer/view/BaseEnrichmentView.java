/*
 * Defines an abstract enrichment view that starts hidden and is shown and hidden on timers,
 * running optional entry and exit animations. fillViewFromAdapter stores the adapter and posts the
 * activation and deactivation runnables to two handlers. Those runnables call activate and
 * deactivate. releaseResources, run on detach, removes any that are still pending. A touch down
 * posts a HideEnrichmentEvent, while single and double taps are hooks that EnrichmentLayout calls
 * and subclasses override.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;
import com.melvarex.viewer.utils.AnimationHelper;
import com.melvarex.viewer.view.widget.CenteredChildLayout;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseEnrichmentView extends CenteredChildLayout implements PlaceableView {
    protected EnrichmentViewAdapter enrichmentViewAdapter;
    private Runnable activationRunnable = new Runnable() {
        public void run() {
            activate();
        }
    };
    private Handler activationHandler;
    protected boolean isDoubleTapDisabled;
    private EnrichmentViewZone enrichmentLayoutZone = new EnrichmentViewZone();
    /**
     * Hides the view whenever its width differs from the previous layout's, unless no adapter is
     * set yet or the adapter is permanent; a height change alone does not hide it. For example,
     * bounds going from 0..200 to 0..300 give widths 200 and 300, so the view becomes GONE.
     */
    private OnLayoutChangeListener onLayoutChangeListener = new OnLayoutChangeListener() {
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (enrichmentViewAdapter != null && !enrichmentViewAdapter.permanent && right - left != oldRight - oldLeft) {
                setVisibility(View.GONE);
            }
        }
    };
    private Runnable deactivationRunnable = new Runnable() {
        public void run() {
            deactivate();
        }
    };
    private Handler deactivationHandler;

    public BaseEnrichmentView(Context context) {
        super(context);
        // initView is overridable and runs inside this constructor, before subclass field
        // initializers and before the two handlers below exist, so overrides must not use the
        // handlers.
        addOnLayoutChangeListener(onLayoutChangeListener);
        this.initView();
        this.activationHandler = new Handler();
        this.deactivationHandler = new Handler();
        this.isDoubleTapDisabled = false;
    }

    /**
     * Translation, alpha and running animations are reset first so that a view left part-way
     * through an exit animation starts again from its laid-out position, fully opaque. Both this
     * method and deactivate read the adapter, so fillViewFromAdapter must run before either of
     * them.
     */
    public void activate() {
        setVisibility(View.VISIBLE);
        animate().cancel();
        setTranslationX(0);
        setTranslationY(0);
        setAlpha(1f);
        if (enrichmentViewAdapter.entryAnimationType != null) {
            View parentView = (View) getParent();
            AnimationHelper.executeEntryAnimation(parentView, this, enrichmentViewAdapter.entryAnimationType);
        }
        if (!enrichmentViewAdapter.animationEffectList.isEmpty()) {
            for (Enrichment.AnimationEffect animationEffect : enrichmentViewAdapter.animationEffectList) {
                AnimationHelper.startAnimationForViewWithEffect(this, animationEffect);
            }
        }
    }

    /**
     * With an exit animation, making the view disappear is left to AnimationHelper; without one,
     * the view goes GONE at once.
     */
    public void deactivate() {
        if (enrichmentViewAdapter.exitAnimationType != null) {
            View parentView = (View) getParent();
            AnimationHelper.executeExitAnimation(parentView, this, enrichmentViewAdapter.exitAnimationType);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void disableDoubleTap() {
        this.isDoubleTapDisabled = true;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children still see the event, but returning false reports it as unconsumed.
        super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) onDownOccurred();
        return false;
    }

    public void fillViewFromAdapter(EnrichmentViewAdapter adapter) {
        this.enrichmentViewAdapter = adapter;
        this.setBackgroundColor(adapter.backgroundColor);
        // Delays are in seconds and converted to milliseconds for postDelayed. A negative delay
        // posts nothing, and the view stays GONE from initView. The deactivation time counts from
        // the start, so activationDelay 2 and deactivationDelay 5 deactivate at 7000 ms.
        if (this.enrichmentViewAdapter.activationDelay >= 0) {
            this.setVisibility(View.GONE);
            this.activationHandler.postDelayed(this.activationRunnable, enrichmentViewAdapter.activationDelay * 1000);
        }
        if (this.enrichmentViewAdapter.deactivationDelay >= 0) {
            this.deactivationHandler.postDelayed(this.deactivationRunnable, (enrichmentViewAdapter.activationDelay + enrichmentViewAdapter.deactivationDelay) * 1000);
        }
    }

    public EnrichmentViewZone getEnrichmentLayoutZone() {
        return enrichmentLayoutZone;
    }

    void initView() {
        this.setVisibility(View.GONE);
    }

    public boolean isLayoutMaskable() {
        return true;
    }

    /**
     * Activation state is read straight from visibility, so anything that changes visibility also
     * changes what this reports.
     */
    public boolean isViewActivated() {
        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseResources();
        super.onDetachedFromWindow();
    }

    /**
     * Returns true unless double tap was disabled; subclasses use the result to decide whether to
     * notify their listeners.
     */
    boolean onDoubleTapOccurred() {
        return !isDoubleTapDisabled;
    }

    /**
     * Posts only when a tag is set. The tag is swapped for an empty string while the event is
     * posted and restored afterwards, so subscribers running during the post see this view with an
     * empty tag.
     */
    boolean onDownOccurred() {
        if (this.getTag() != null) {
            String tag = this.getTag().toString();
            this.setTag("");
            EventBus.getDefault().post(new HideEnrichmentEvent());
            this.setTag(tag);
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        for (int i = 0; i < this.getChildCount(); ++i) {
            // Bring the first shaped image child on top of the others
            View child = this.getChildAt(i);
            if (child instanceof ShapedImageView) {
                child.bringToFront();
                break;
            }
        }
    }

    /**
     * Does nothing here; EnrichmentLayout calls it on the topmost visible, enabled child under a
     * single tap.
     */
    void onSingleTapOccurred() {

    }

    /**
     * Removes pending activate and deactivate callbacks so that neither fires after the view has
     * left the window.
     */
    void releaseResources() {
        this.activationHandler.removeCallbacks(this.activationRunnable);
        this.deactivationHandler.removeCallbacks(this.deactivationRunnable);
    }

    /**
     * Inner class, so each instance is tied to an enclosing view. The delays are in seconds, and a
     * negative value turns that timer off.
     */
    public class EnrichmentViewAdapter {
        public int activationDelay;
        public List<Enrichment.AnimationEffect> animationEffectList;
        public int backgroundColor;
        public int deactivationDelay;
        public EnrichmentLifeCycle.ExitAnimationType exitAnimationType;
        public EnrichmentLifeCycle.EntryAnimationType entryAnimationType;
        public boolean handlesDoubleTap;
        public boolean permanent;
    }
}
