/*
 * Shows a vertical, horizontally centred stack of app logo, thin separator, optional description,
 * a "developed by" line and a label icon, with the logo and label images loaded by URL through
 * Glide. onMeasure sizes each child from the parent width, caps widths in landscape, and stores
 * the summed content height in contentHeight. onLayout reads that value to push the whole stack
 * down when there is spare room. Child references are looked up in onFinishInflate, so measuring,
 * laying out or any public setter must come after inflation.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class AboutView extends ViewGroup {

    /**
     * Total height of the stacked children plus their fixed gaps, computed in onMeasure and read
     * by onLayout to place the stack vertically, so it is only valid after a measure pass.
     */
    private int contentHeight;

    private ImageView appIconImageView;
    private View separatorView;
    private TextView descriptionTextView;
    private TextView developedByTextView;
    private ImageView labelIconImageView;

    public AboutView(Context context) {
        super(context);
    }

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * hide the developed by text view
     */
    public void hideDevelopedByTextView() {
        // GONE removes the line from both passes: onMeasure then drops its doubled height from
        // contentHeight and onLayout puts the label icon at t4 instead of below it.
        this.developedByTextView.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children come from the inflated XML by id; if any id is absent the field stays null and
        // the first measure pass fails on it.
        appIconImageView = findViewById(R.id.app_icon_image_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        developedByTextView = findViewById(R.id.developed_by_text_view);
        labelIconImageView = findViewById(R.id.label_icon_image_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l;
        int viewHeight = b - t;
        int yTop = 0;

        // Spare height is split with 0.381966011231047 of it above the stack, e.g. viewHeight 1000
        // and contentHeight 600 give yTop = (int) (400 * 0.381966...) = 152; when the content is
        // as tall or taller, the stack starts at 0.
        if (viewHeight > contentHeight) {
            yTop = (int) ((viewHeight - contentHeight) * 0.381966011231047);
        }

        // logo Icon
        int l1 = (viewWidth - appIconImageView.getMeasuredWidth()) / 2;
        // Each child is centred with (viewWidth - measuredWidth) / 2; only the logo's top comes
        // from yTop, every later top is chained from the bottom of a view already laid out, so the
        // order of these blocks matters.
        int t1 = yTop;
        int r1 = l1 + appIconImageView.getMeasuredWidth();
        int b1 = t1 + appIconImageView.getMeasuredHeight();
        appIconImageView.layout(l1, t1, r1, b1);

        // separator line
        int l2 = (viewWidth - separatorView.getMeasuredWidth()) / 2;
        // getBottom() reflects the layout() call just above, so the separator sits 20dp below the
        // logo; the description gets another 20dp below the separator, matching the 40dp added in
        // onMeasure.
        int t2 = appIconImageView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        int r2 = l2 + separatorView.getMeasuredWidth();
        int b2 = t2 + separatorView.getMeasuredHeight();
        separatorView.layout(l2, t2, r2, b2);

        // description Text View
        int l3 = (viewWidth - descriptionTextView.getMeasuredWidth()) / 2;
        int t3 = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        int r3 = l3 + descriptionTextView.getMeasuredWidth();
        int b3 = t3 + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(l3, t3, r3, b3);

        // developed by Text View
        int l4 = (viewWidth - developedByTextView.getMeasuredWidth()) / 2;
        // With a visible description the line sits directly under it with no gap; otherwise it
        // takes the description's slot, 20dp under the separator.
        int t4 = descriptionTextView.getVisibility() == View.VISIBLE ? descriptionTextView.getBottom() : separatorView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        int r4 = l4 + developedByTextView.getMeasuredWidth();
        int b4 = t4 + developedByTextView.getMeasuredHeight();
        developedByTextView.layout(l4, t4, r4, b4);

        // label icon
        int l5 = (viewWidth - labelIconImageView.getMeasuredWidth()) / 2;
        // When the "developed by" line is shown, the gap above the label icon equals its height.
        // That is why onMeasure counts that height twice.
        int t5 = developedByTextView.getVisibility() != View.GONE ? developedByTextView.getBottom() + developedByTextView.getMeasuredHeight() : t4;
        int r5 = l5 + labelIconImageView.getMeasuredWidth();
        int b5 = t5 + labelIconImageView.getMeasuredHeight();
        labelIconImageView.layout(l5, t5, r5, b5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used; the measure mode is ignored for both width and
        // height.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // app icon
        int previewWidth = (int) (parentWidth / GenericConst.GOLDEN_RATIO);
        // In landscape the logo width is divided again by GOLDEN_RATIO squared so it does not
        // dominate the wider, shorter screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            previewWidth = (int) (previewWidth / Math.pow(GenericConst.GOLDEN_RATIO, 2));
        }
        // The width is fixed and the height is left unconstrained, so the image view decides its
        // own height for that width.
        appIconImageView.measure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // separator view
        separatorView.measure(MeasureSpec.makeMeasureSpec((int) (previewWidth / GenericConst.GOLDEN_RATIO), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        // description text view
        if (descriptionTextView.getVisibility() == View.VISIBLE) {
            // The description is measured only when visible and may wrap within 90% of the parent
            // width, e.g. at most 972 px for a 1080 px parent.
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // developed by text view
        developedByTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // label image view
        int labelIconWidth = (int) (parentWidth * 0.381966011231047);
        // Same landscape reduction as the logo, applied to a label width of 0.381966011231047 of
        // the parent width, e.g. 1080 px gives 412 px in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            labelIconWidth = (int) (labelIconWidth / Math.pow(GenericConst.GOLDEN_RATIO, 2));
        }
        labelIconImageView.measure(MeasureSpec.makeMeasureSpec(labelIconWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // update content height
        contentHeight = appIconImageView.getMeasuredHeight() + separatorView.getMeasuredHeight() + (developedByTextView.getVisibility() != View.GONE ? developedByTextView.getMeasuredHeight() * 2 : 0) + labelIconImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);
        // The sum above counts the "developed by" height twice to cover the gap above the label
        // icon, plus 40dp for the two 20dp gaps; the description is added only when visible,
        // mirroring onLayout.
        if (descriptionTextView.getVisibility() == View.VISIBLE) {
            contentHeight += descriptionTextView.getMeasuredHeight();
        }

        // The view is at least as tall as its content, so in a scrolling parent a tall stack grows
        // the view instead of being clipped; otherwise it fills the given height.
        parentHeight = contentHeight > parentHeight ? contentHeight : parentHeight;

        setMeasuredDimension(parentWidth, parentHeight);
    }

    /**
     * set the text of the editor description
     *
     * @param editorText Text to display in textView
     */
    public void setEditorText(String editorText) {
        // The description becomes visible here, so the next measure pass includes it and the
        // "developed by" line moves below it.
        this.descriptionTextView.setVisibility(VISIBLE);
        this.descriptionTextView.setText(editorText);
    }

    /**
     * set the labelIcon url to invoke for load
     *
     * @param labelIconUrl the url for label icon
     */
    public void setLabelIconUrl(String labelIconUrl) {
        // Glide is bound to the application context, so the request is not tied to the host
        // screen's lifecycle; each call targets the same ImageView, and Glide replaces any earlier
        // request for that view.
        Glide.with(getContext().getApplicationContext())
            .load(labelIconUrl)
            .listener(new ImageRequestListener(getContext()))
            .into(labelIconImageView);
    }

    /**
     * set the logo url to invoke for load
     *
     * @param logoUrl the url for logo app
     */
    public void setLogoUrl(String logoUrl) {
        // Same loading path as the label icon, targeting the logo view whose width onMeasure
        // fixes.
        Glide.with(getContext().getApplicationContext())
            .load(logoUrl)
            .listener(new ImageRequestListener(getContext()))
            .into(appIconImageView);
    }
}
