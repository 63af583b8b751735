/*
 * Draws a square info panel with a description, an action button below it and, when a background
 * URL is given, a square image loaded by Glide. The image's bottom edge lines up with the middle
 * of the button. fillViewWithData fills the views, onMeasure sizes them against the width in
 * portrait or the height in landscape, and onLayout centres the text and button as one block.
 * Button taps go to a weakly held InfoViewCallback with this view's tag and are ignored while none
 * is set.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class InfoView extends ViewGroup {

    private TextView descriptionTextView;
    private ImageView backgroundImageView;
    private TextView actionButtonTextView;

    /**
     * Starts out wrapping null, so taps are ignored until setInfoViewCallback supplies a callback.
     */
    private WeakReference<InfoViewCallback> infoViewCallbackWeakReference;

    public InfoView(Context context) {
        super(context);
        initView();
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.overview_info_layout, this, true);
        descriptionTextView = findViewById(R.id.description_text_view);
        backgroundImageView = findViewById(R.id.background_image_view);
        actionButtonTextView = findViewById(R.id.action_button);
        actionButtonTextView.setOnClickListener(onClickListener);

        infoViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The image view is made visible only for a non-empty backgroundURL, and that visibility is
     * what lets onMeasure and onLayout size and place it. An empty buttonTitle leaves the button's
     * existing text.
     */
    public void fillViewWithData(InfoViewAdapter infoViewAdapter){
        descriptionTextView.setText(infoViewAdapter.description);
        if(!Utils.isEmptyString(infoViewAdapter.backgroundURL)){
            backgroundImageView.setVisibility(VISIBLE);
            Glide.with(getContext().getApplicationContext()).load(infoViewAdapter.backgroundURL).listener(new ImageRequestListener(getContext())).into(backgroundImageView);
        }
        if(!Utils.isEmptyString(infoViewAdapter.buttonTitle)){
            actionButtonTextView.setText(infoViewAdapter.buttonTitle);
        }
    }

    /**
     * Expects a tag under R.string.view_tag_key on this view and passes its string form to
     * onButtonClicked.
     */
    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view){
            if (infoViewCallbackWeakReference.get() != null) {
                infoViewCallbackWeakReference.get().onButtonClicked(getTag(R.string.view_tag_key).toString());
            }
        }
    };

    /**
     * Centres the description and button as one block, using their heights plus 40dp, while the
     * gap placed between them is 20dp. The pair therefore sits 10dp above exact centre. For
     * example, a height of 1000, a description of 200, a button of 100 and 40dp as 120 px give a
     * top of (1000 - 420) / 2 = 290.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int totalHeight = descriptionTextView.getMeasuredHeight() + actionButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);

        int xTextView = (width - descriptionTextView.getMeasuredWidth()) / 2;
        int yTextView = (height - totalHeight) / 2;

        descriptionTextView.layout(xTextView, yTextView, xTextView + descriptionTextView.getMeasuredWidth(), yTextView + descriptionTextView.getMeasuredHeight());

        int xButton = (width - actionButtonTextView.getMeasuredWidth()) / 2;
        int yButton = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);

        actionButtonTextView.layout(xButton, yButton, xButton + actionButtonTextView.getMeasuredWidth(), yButton + actionButtonTextView.getMeasuredHeight());

        // The image is centred horizontally, with its bottom at the button's vertical middle, so
        // it extends upward over the area of the text.
        if(backgroundImageView.getVisibility() == VISIBLE){
            int xImage = (width - backgroundImageView.getMeasuredWidth()) / 2;
            int bottom =  actionButtonTextView.getTop() + (int) (0.5 * actionButtonTextView.getMeasuredHeight());
            int top = bottom - backgroundImageView.getMeasuredHeight();
            backgroundImageView.layout(xImage, top, xImage + backgroundImageView.getMeasuredWidth(), bottom);
        }
    }

    /**
     * In portrait the description is capped at 80% of the width and the image is a square of half
     * the width. Landscape uses the height for both, and tablets divide each size by GOLDEN_RATIO.
     * The view always reports a square: a width of 1000 and height of 1500 in portrait give 800 px
     * of text, a 500 px image and 1000 x 1000. Landscape at 2000 x 1000 gives the same.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int textViewWidth = width * 8 / 10;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            textViewWidth = height * 8 / 10;
        }
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            textViewWidth = (int) (textViewWidth / GenericConst.GOLDEN_RATIO);
        }
        descriptionTextView.measure(View.MeasureSpec.makeMeasureSpec(textViewWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        actionButtonTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if(backgroundImageView.getVisibility() == VISIBLE){
            // Same size on both axes so the image stays square
            int imageWidthAndHeight = width / 2;
            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                imageWidthAndHeight =  height / 2;
            }
            if (getResources().getBoolean(R.bool.deviceIsATablet)) {
                imageWidthAndHeight = (int) (imageWidthAndHeight / GenericConst.GOLDEN_RATIO);
            }
            backgroundImageView.measure(View.MeasureSpec.makeMeasureSpec(imageWidthAndHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(imageWidthAndHeight, View.MeasureSpec.EXACTLY));
        }
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            width = height;
        }
        setMeasuredDimension(width, width);
    }

    /**
     * Swaps the weakly held callback; passing null stops forwarding.
     */
    public void setInfoViewCallback(InfoViewCallback infoViewCallback) {
        this.infoViewCallbackWeakReference = new WeakReference<>(infoViewCallback);
    }

    /**
     * Read by fillViewWithData, which skips backgroundURL and buttonTitle when Utils.isEmptyString
     * reports them empty.
     */
    public static class InfoViewAdapter {
        public String description;
        public String buttonTitle;
        public String backgroundURL;
    }

    public interface InfoViewCallback {
        void onButtonClicked(String tag);
    }

}
