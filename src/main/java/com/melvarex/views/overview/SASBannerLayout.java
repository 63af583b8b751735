/*
 * Wraps an ad banner view that is found by class name at runtime, so this layout works whether or
 * not the banner SDK is on the classpath. initView builds the banner and its loader view by
 * reflection and adds the banner as the only child, or hides this layout if the banner could not
 * be built. fillViewWithData then creates a placement, sets a refresh interval, registers a
 * dynamic proxy as the banner listener and starts loading; a load failure hides the layout.
 * onMeasure sizes the banner to the full width and its reported optimal height, with 50dp as the
 * fallback, and onDetachedFromWindow calls the banner's onDestroy.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The container for the SASBannerView to work in dynamic lay-out
 */

public class SASBannerLayout extends ViewGroup {
    /**
     * Each name is resolved with Class.forName every time it is used; the listener name uses the
     * '$' binary form because the listener is a nested interface.
     */
    private static final String SAS_BANNER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView";
    private static final String SAS_BANNER_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView$BannerListener";
    private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";
    private static final String SAS_LOADER_VIEW_CLASS_NAME = "com.smartadserver.android.library.ui.SASRotatingImageLoader";

    /**
     * Null when the banner constructor failed, in which case initView sets the layout to GONE;
     * onMeasure and onLayout touch it only while the layout is visible.
     */
    private View sasBannerView;
    /**
     * Holds the last optimal height above 5 px that the banner reported and stays 0 until one is
     * seen; a later smaller report leaves the earlier value in place.
     */
    private int bannerOptimalHeight;

    /**
     * Backs the proxy listener given to setBannerListener: every listener method returns null, and
     * only onBannerAdFailedToLoad has any effect.
     */
    private InvocationHandler invocationHandler = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("onBannerAdFailedToLoad")) {
                // The failure callback may arrive off the UI thread, so the visibility change is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                });

                return null;
            }

            return null;
        }
    };

    public SASBannerLayout(Context context) {
        super(context);
        initView();
    }

    public SASBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SASBannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Read the optimal height of the banner view through reflection.
     */
    private void computeBannerOptimalHeight() {
        // Runs on every visible measure pass, so the height follows what the banner reports at
        // that moment; a reflection failure is printed and leaves bannerOptimalHeight unchanged.
        try {
            Class<?> viewClass = Class.forName(SAS_BANNER_CLASS_NAME);

            Method optimalHeightMethod = viewClass.getMethod("getOptimalHeight");
            Object result = optimalHeightMethod.invoke(sasBannerView);

            // values of 5 or less are not considered a valid optimal height
            if ((int)result > 5) {
                // Example: a result of 90 is stored, while 0 or 5 keeps the earlier value, so
                // onMeasure falls back to 50dp if nothing larger was ever stored.
                bannerOptimalHeight = (int)result;
            }
        } catch (ClassNotFoundException | InvocationTargetException |
                IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        try {
            // sasBannerView is assigned before the loader lookup, so a missing loader class still
            // leaves a usable banner that is added below, only without a loader view.
            Class<?> viewClass = Class.forName(SAS_BANNER_CLASS_NAME);
            Constructor<?> viewConstructor = viewClass.getConstructor(Context.class);
            sasBannerView = (View) viewConstructor.newInstance(getContext());

            Class<?> loaderClass = Class.forName(SAS_LOADER_VIEW_CLASS_NAME);
            Constructor<?> loaderConstructor = loaderClass.getConstructor(Context.class);
            View sasLoaderView = (View) loaderConstructor.newInstance(getContext());

            Method setLoaderViewMethod = viewClass.getMethod("setLoaderView", View.class);
            setLoaderViewMethod.invoke(sasBannerView, sasLoaderView);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // If the banner constructor threw, sasBannerView is still null here and the layout is
        // hidden instead of receiving a child.
        if (sasBannerView == null) {
            // If the sdk is not integrated, we just hide the view.
            setVisibility(GONE);
        } else {
            addView(sasBannerView);
        }
    }

    /**
     * Load the ad for specific banner view.
     */
    public void fillViewWithData(long siteId, String pageName, long adUnitId) {
        try {
            Class<?> placementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
            Constructor<?> placementConstructor = placementClass.getConstructor(long.class,
                    String.class,
                    long.class,
                    String.class);


            Object adPlacement = placementConstructor.newInstance(siteId, pageName, adUnitId, "");

            Class<?> viewClass = Class.forName(SAS_BANNER_CLASS_NAME);
            Method refreshMethod = viewClass.getMethod("setRefreshInterval", int.class);
            refreshMethod.invoke(sasBannerView, 30);

            // The proxy uses the banner class's class loader and implements only the listener
            // interface; the cast matches the parameter type that setBannerListener expects.
            ClassLoader classLoader = viewClass.getClassLoader();
            Class<?> bannerListenerClass = Class.forName(SAS_BANNER_LISTENER_CLASS_NAME);
            Object sasProxy = Proxy.newProxyInstance(classLoader,
                    new Class[]{bannerListenerClass}, invocationHandler);
            Method bannerListenerMethod = viewClass.getMethod("setBannerListener", bannerListenerClass);
            bannerListenerMethod.invoke(sasBannerView, bannerListenerClass.cast(sasProxy));

            // The listener is registered before loadAd, so a failure reported during loading
            // reaches the handler.
            Method loadMethod = viewClass.getMethod("loadAd", placementClass);
            loadMethod.invoke(sasBannerView, placementClass.cast(adPlacement));
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException |
                NoSuchMethodException | InstantiationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Destroy the current sasBannerView when detached from window.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The banner is destroyed before super.onDetachedFromWindow; a reflection failure is
        // printed and detaching still continues.
        try {
            Class<?> viewClass = Class.forName(SAS_BANNER_CLASS_NAME);

            Method destroyMethod = viewClass.getMethod("onDestroy");
            destroyMethod.invoke(sasBannerView);
        } catch (ClassNotFoundException | InvocationTargetException |
                IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Layout the view after measure.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the banner child is placed, at the top-left corner with its measured size; while
        // hidden it is not laid out.
        if (getVisibility() == VISIBLE) {
            sasBannerView.layout(0, 0, sasBannerView.getMeasuredWidth(), sasBannerView.getMeasuredHeight());
        }
    }

    /**
     * Measure the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the spec size whatever the mode; height starts at 50dp converted to pixels.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = Utils.convertDpToPx(getContext(), 50);

        if (getVisibility() == VISIBLE) {
            // Example: with a stored optimal height of 120 px the banner is measured EXACTLY at
            // the full width by 120 px; when hidden no child is measured and the 50dp default is
            // reported.
            computeBannerOptimalHeight();
            if (bannerOptimalHeight > 0) {
                viewHeight = bannerOptimalHeight;
            }

            sasBannerView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));

            // The child's measured height, not the requested one, becomes this layout's height.
            viewHeight = sasBannerView.getMeasuredHeight();
        }

        setMeasuredDimension(viewWidth,
                viewHeight);
    }
}
