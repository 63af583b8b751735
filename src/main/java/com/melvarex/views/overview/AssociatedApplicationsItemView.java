/*
 * Lays out one row of an associated-applications list by hand: a square icon on the left, a title
 * beside it and a description under the title. The child views are looked up in onFinishInflate,
 * so the row is expected to come from XML, and fillViewWithData only works after that.
 * fillViewWithData copies the holder's strings into the text views and hands the icon URL to
 * Glide. onLayout places the children from the sizes onMeasure gave them, so the two methods must
 * change together.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class AssociatedApplicationsItemView extends ViewGroup {

    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    public AssociatedApplicationsItemView(Context context) {
        super(context);
    }

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the icon asynchronously through Glide with the application context, with an
     * ImageRequestListener attached to the request.
     */
    public void fillViewWithData(AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter) {
        titleTextView.setText(associatedApplicationsItemViewAdapter.title);
        descriptionTextView.setText(associatedApplicationsItemViewAdapter.description);

        Glide.with(getContext().getApplicationContext()).load(associatedApplicationsItemViewAdapter.iconURL).listener(new ImageRequestListener(getContext())).into(iconImageView);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }


    /**
     * The icon sits at x 0, centred vertically: a 100 px tall row with an 85 px icon gives a top
     * of (100 - 85) / 2 = 7. The title starts 15dp right of the icon and shares its top, and the
     * description starts 10dp below the title, left-aligned with it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //to center vertically the icon
        int y = ((b - t) - iconImageView.getMeasuredHeight()) / 2;

        iconImageView.layout(0, y, iconImageView.getMeasuredWidth(), y + iconImageView.getMeasuredHeight());
        titleTextView.layout(iconImageView.getRight() + Utils.convertDpToPx(getContext(), 15), iconImageView.getTop(), iconImageView.getRight() + Utils.convertDpToPx(getContext(), 15) + titleTextView.getMeasuredWidth(), iconImageView.getTop() + titleTextView.getMeasuredHeight());
        descriptionTextView.layout(titleTextView.getLeft(), titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10), titleTextView.getLeft() + descriptionTextView.getMeasuredWidth(), titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10) + descriptionTextView.getMeasuredHeight());

    }

    /**
     * The icon is a square at 85% of the given height. Both text views are capped at 95% of the
     * given width minus the icon and 30dp, so 400 px gives 380 minus the icon minus 30dp. Their
     * heights are unbounded, and the row reports the full spec width, not the 95% figure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        widthSize = widthSize * 95 / 100;
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        iconImageView.measure(MeasureSpec.makeMeasureSpec(heightSize * 85 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize * 85 / 100, MeasureSpec.EXACTLY));
        int textViewMaxSize = widthSize - iconImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
        titleTextView.measure(MeasureSpec.makeMeasureSpec(textViewMaxSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(textViewMaxSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightSize);
    }


    /**
     * Plain holder read by fillViewWithData, whose fields go straight to the text views and to
     * Glide.
     */
    public static class AssociatedApplicationsItemViewAdapter {
        public String iconURL;
        public String title;
        public String description;
    }
}
