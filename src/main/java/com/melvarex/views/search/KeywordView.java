/*
 * Draws a removable keyword chip: a text label followed by a 20dp cancel icon over a 30dp-tall
 * background. The constructors inflate the layout and wire the icon before any measuring happens.
 * onMeasure sizes the chip from the label's width, and onLayout then places the children from
 * those measured sizes. setKeyword stores the keyword both as the shown text and as the view's
 * tag, and a tap on the icon hands that tag to the callback set through setKeywordViewCallback.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class KeywordView extends ViewGroup {

    //Elements
    private ImageView cancelImageView;
    private TextView keywordTextView;
    private View backgroundView;

    //Callbacks
    public interface KeywordViewCallback {
        /**
         * Receives the keyword stored as the tag by the latest setKeyword call, so the listener
         * can tell which chip was dismissed.
         */
        public void onCancelButtonClicked(String keyword);
    }

    //Callback weak reference
    private WeakReference<KeywordViewCallback> keywordViewCallbackWeakReference;

    //Click
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callback is held weakly, so once its owner has been collected the tap is dropped
            // rather than keeping that owner alive.
            if(keywordViewCallbackWeakReference.get() == null) {
                return;
            }

            keywordViewCallbackWeakReference.get().onCancelButtonClicked(KeywordView.this.getTag().toString());
        }
    };


    //Constructors
    public KeywordView(Context context) {
        super(context);
        initView();
    }

    public KeywordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public KeywordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    //Initialization
    private void initView() {
        //Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.keyword_layout, this, true);

        //set the elements
        this.backgroundView = findViewById(R.id.background_view);
        this.keywordTextView = (TextView) findViewById(R.id.keyword_text_view);
        this.cancelImageView = (ImageView) findViewById(R.id.cancel_image_view);
        this.cancelImageView.setOnClickListener(onClickListener);

        //initialize the weak reference
        this.keywordViewCallbackWeakReference = new WeakReference<>(null);
    }

    //Displaying
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;

        //background view
        backgroundView.layout(0, 0, backgroundView.getMeasuredWidth(), backgroundView.getMeasuredHeight());

        //keyword textview
        int keywordLeft = Utils.convertDpToPx(getContext(), 10);
        // Centres the label vertically; with the 30dp height set in onMeasure and an 18dp-tall
        // label, the top lands at (30 - 18) / 2 = 6dp.
        int keywordTop = (height - keywordTextView.getMeasuredHeight()) / 2;
        int keywordRight = keywordLeft + keywordTextView.getMeasuredWidth();
        int keywordBottom = keywordTop + keywordTextView.getMeasuredHeight();

        keywordTextView.layout(keywordLeft, keywordTop, keywordRight, keywordBottom);

        //cancel imageview
        int cancelImageViewLeft = keywordTextView.getRight() + Utils.convertDpToPx(getContext(), 5);
        // The icon sits 5dp right of the label, and the label starts at 10dp, so the content spans
        // 10 + label + 5 + 20 dp. That leaves 5dp of the label + 40dp background free on the
        // right.
        int cancelImageViewTop = (height - cancelImageView.getMeasuredHeight()) / 2;
        int cancelImageViewRight = cancelImageViewLeft + cancelImageView.getMeasuredWidth();
        int cancelImageViewBottom = cancelImageViewTop + cancelImageView.getMeasuredHeight();

        cancelImageView.layout(cancelImageViewLeft, cancelImageViewTop, cancelImageViewRight, cancelImageViewBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The label is measured with no limit, so a long keyword widens the chip instead of being
        // constrained by the parent.
        keywordTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int cancelImageViewWidth = Utils.convertDpToPx(getContext(), 20);
        int cancelImageViewHeight = Utils.convertDpToPx(getContext(), 20);
        cancelImageView.measure(MeasureSpec.makeMeasureSpec(cancelImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cancelImageViewHeight, MeasureSpec.EXACTLY));

        // Background width is the label plus the 20dp icon plus 20dp of padding. For example, a
        // 60dp label gives a 100dp background, and the view itself reports 105dp wide.
        int newWidth = keywordTextView.getMeasuredWidth() + cancelImageView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 20);
        int newHeight = Utils.convertDpToPx(getContext(), 30);
        backgroundView.measure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));

        //add 5dp of margin on the right hand side for spacing
        this.setMeasuredDimension(newWidth + Utils.convertDpToPx(getContext(), 5), newHeight);

    }

    //Setting from the outside
    public void setKeyword(String keyword) {
        keywordTextView.setText(keyword);
        // The cancel click reports the tag, so the tag and the shown text match only when the
        // keyword is set through this method.
        setTag(keyword);
    }

    //Callback setting
    public void setKeywordViewCallback(KeywordViewCallback keywordViewCallback) {
        keywordViewCallbackWeakReference = new WeakReference<>(keywordViewCallback);
    }
}
