/*
 * Shows the FCAdView for one FCAdObject on black with its close button, and ends it automatically
 * after the entry's duration. newInstance stores the object, onCreateView inflates the view,
 * onViewCreated wires the listener and object and schedules the timeout, and onDestroy cancels it.
 */
package com.melvarex.fcad;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FCAdFragment extends Fragment {

    private FCAdView fcadView;
    private FCAdObject fcAdObject = null;
    private FCAdViewListener adViewListener = null;
    private Handler handler = null;

    public static FCAdFragment newInstance(FCAdObject fcAdObject) {

        FCAdFragment fcAdFragment = new FCAdFragment();
        // The object is kept only in a field, not in arguments, so a fragment re-created by the
        // framework has none and onViewCreated returns early.
        fcAdFragment.fcAdObject = fcAdObject;

        return fcAdFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        FrameLayout frameLayout = new FrameLayout(getActivity());

        // The layout is looked up by name at run time, and its root must be an FCAdView for this
        // cast to hold.
        fcadView = (FCAdView) inflater.inflate(ResourcesManager.getResourseIdByName(getActivity().getPackageName(), "layout", "fcadview"), container, false);
        fcadView.setBackgroundColor(Color.BLACK);
        fcadView.displayCloseButton();

        frameLayout.addView(fcadView);

        return frameLayout;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Drops the pending auto-close so onFCAdEnd is not sent after the fragment is gone.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (fcadView == null || fcAdObject == null) {
            return;
        }

        fcadView.setVisibility(View.VISIBLE);

        fcadView.setFCAdViewListener(adViewListener);
        fcadView.setFCAdObject(fcAdObject);

        // Close automatically the AdView if the user didn't have pushed on the closeButton
        int duration = fcAdObject.getData().getCurrentEntrie().duration;

        // A duration of 0 or less means no auto-close; for example, 5 posts the end check after
        // 5000 ms.
        if (duration > 0) {
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The listener field is read when the timer fires, and the call is skipped if
                    // the user already pressed close.
                    if (adViewListener != null && !fcadView.isCloseButtonPushed()) {
                        adViewListener.onFCAdEnd();
                    }
                }
            }, duration * 1000);
        }
    }

    public void setFCAdViewListener(FCAdViewListener adViewListener) {
        this.adViewListener = adViewListener;
    }
}
