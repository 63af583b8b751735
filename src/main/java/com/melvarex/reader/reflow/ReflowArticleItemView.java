/*
 * Renders one article row in a custom ViewGroup: a thumbnail on the left, title and description
 * stacked beside it, page numbers at the bottom right and a thin separator along the bottom edge.
 * The children are looked up by id in onFinishInflate, so the view must be inflated from a layout
 * that contains them before any other method runs. onMeasure sizes each child from the row width,
 * and onLayout then places them using those measured sizes. The list adapter calls
 * fillViewWithData on each bind, and the nested holder and data classes carry the view and its row
 * data.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class ReflowArticleItemView extends ViewGroup {
    private ImageView thumbnail;
    private TextView title, description, pages;
    private View separatorView;

    public ReflowArticleItemView(Context context) {
        super(context);
    }

    public ReflowArticleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Initialize the view
     */
    private void initView() {
        title = findViewById(R.id.article_title_text_view);
        description = findViewById(R.id.article_description_text_view);
        pages = findViewById(R.id.pages_numbers_text_view);
        thumbnail = findViewById(R.id.thumb_image_view);
        separatorView = findViewById(R.id.separator_view);
    }

    /**
     * Both background branches are needed because a recycled row keeps the color from its last
     * bind. The thumbnail bytes are read synchronously on the calling thread before Glide is
     * called. With DiskCacheStrategy.NONE Glide keeps nothing on disk, but the memory cache stays
     * on, and the placeholder shows until decoding ends.
     */
    public void fillViewWithData(ReflowArticleItemViewAdapter reflowArticleItemViewAdapter) {
        if (reflowArticleItemViewAdapter.isSelected) {
            this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.panels_color));
        } else {
            this.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
        title.setText(reflowArticleItemViewAdapter.title);
        description.setText(reflowArticleItemViewAdapter.description);
        pages.setText(reflowArticleItemViewAdapter.pages);

        Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(reflowArticleItemViewAdapter.thumbFilePath)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(thumbnail);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setDescription(String description) {
        this.description.setText(description);
    }

    public void setPages(String pages) {
        this.pages.setText(pages);
    }

    /**
     * iconPath is an encrypted page thumbnail (.bin); it is loaded as in fillViewWithData.
     */
    public void setIconPath(String iconPath) {
        Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(iconPath)))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(false)
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(thumbnail);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Horizontal positions use a fixed 10dp margin from the row's left edge. Vertical positions
     * depend on the thumbnail, which is centered in the row.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = Utils.convertDpToPx(getContext(), 10);
        int top = (getMeasuredHeight() - thumbnail.getMeasuredHeight()) / 2;
        int right = left + thumbnail.getMeasuredWidth();
        int bottom = top + thumbnail.getMeasuredHeight();
        thumbnail.layout(left, top, right, bottom);

        // The title starts 10dp right of the thumbnail and 5dp above the thumbnail's top, so its
        // top edge sits just above the image.
        left = thumbnail.getRight() + Utils.convertDpToPx(getContext(), 10);
        top = thumbnail.getTop() - Utils.convertDpToPx(getContext(), 5);
        right = left + title.getMeasuredWidth();
        bottom = top + title.getMeasuredHeight();
        title.layout(left, top, right, bottom);

        // The description shares the title's left edge and sits 5dp below the title.
        left = title.getLeft();
        top = title.getBottom() + Utils.convertDpToPx(getContext(), 5);
        right = left + description.getMeasuredWidth();
        bottom = top + description.getMeasuredHeight();
        description.layout(left, top, right, bottom);

        left = Utils.convertDpToPx(getContext(), 10);
        bottom = getMeasuredHeight() - Utils.convertDpToPx(getContext(), 5);
        top = bottom - pages.getMeasuredHeight();
        // Pages text is right-aligned 10dp in from the row's right edge and bottom-aligned 5dp above the row bottom.
        right = (r - l) - left;
        left = right - pages.getMeasuredWidth();
        pages.layout(left, top, right, bottom);

        //separator view
        left = thumbnail.getLeft();
        top = getMeasuredHeight() - separatorView.getMeasuredHeight();
        bottom = getMeasuredHeight();
        right = pages.getRight();
        separatorView.layout(left, top, right, bottom);
    }

    /**
     * The row height is always half the available width, whatever the height spec asks. For
     * example, a width of 1080px gives a 270px-wide thumbnail (25%) and a row height of 540px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

        int thumbWidth = (totalWidth * 25) / 100;
        // Truncates to int after scaling the width by the golden-ratio constant. This height must
        // stay below half the row width, or the centered thumbnail will overflow the row.
        int thumbHeight = (int) (thumbWidth * GenericConst.GOLDEN_RATIO);
        thumbnail.measure(MeasureSpec.makeMeasureSpec(thumbWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thumbHeight, MeasureSpec.EXACTLY));

        // The 30dp subtracted covers the 10dp left margin, the 10dp gap after the thumbnail and
        // 10dp on the right side. With 1080px width, a 270px thumbnail and a density of 3, the
        // text gets at most 1080 - (270 + 90) = 720px.
        int textViewsWidth = totalWidth - (thumbnail.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 30));

        title.measure(MeasureSpec.makeMeasureSpec(textViewsWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        description.measure(MeasureSpec.makeMeasureSpec(textViewsWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Pages text is measured unconstrained, so a long string can extend past the text column.
        pages.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        separatorView.measure(MeasureSpec.makeMeasureSpec((totalWidth * 8) / 10, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        int height = totalWidth / 2;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    //VIEW HOLDER
    public static class ReflowArticleItemViewHolder extends RecyclerView.ViewHolder {
        public ReflowArticleItemView itemView;

        public ReflowArticleItemViewHolder(ReflowArticleItemView v) {
            super(v);
            itemView = v;
        }
    }


    //ADAPTER
    public static class ReflowArticleItemViewAdapter {
        public String thumbFilePath;
        public String title, description, pages;
        public boolean isSelected;
    }


}
