/*
 * Shows an issue cover image with its title below it, plus an optional corner triangle, an overlay
 * the same size as the cover and an optional storage icon to the left of the title. The child
 * views are looked up by id in onFinishInflate, so the inflated layout must contain all five
 * before any other method runs. onMeasure sizes everything from the view's minimum width and
 * height; onLayout then either puts the title at the bottom with the cover above it, or centres
 * the pair vertically. fillViewWithData copies an IssueCoverViewAdapter into the children and
 * starts the cover image load, and IssueViewHolder wraps the view for a RecyclerView.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.TriangleView;

public class IssueCoverView extends ViewGroup {

    private CoverLayerView coverLayerView;
    private TriangleView triangleView;
    private ImageView coverImageView;
    private TextView titleTextView;
    private ImageView onStorageIconImageView;
    private boolean isContentCentered;
    private IssueCoverViewAdapter issueCoverViewAdapter;

    public IssueCoverView(Context context) {
        super(context);
    }

    public IssueCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The cover is forced to exactly the given size. The title may then use at most the cover's
     * width, minus the storage icon's width when that icon is visible, and any height it needs.
     * The icon must already be measured, which is why onMeasure measures it before calling this.
     */
    private void measureCoverAndText(int availableWidth, int availableHeight) {
        coverImageView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
        int titleAvailableWidth = coverImageView.getMeasuredWidth() - (onStorageIconImageView.getVisibility() == VISIBLE ? onStorageIconImageView.getMeasuredWidth() : 0);
        titleTextView.measure(MeasureSpec.makeMeasureSpec(titleAvailableWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    private void setOnStorageIconVisible(boolean visible) {
        if (visible) {
            onStorageIconImageView.setVisibility(View.VISIBLE);
        }else {
            onStorageIconImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the adapter because setIssueReadableIcon later writes into it. Glide is given the
     * application context, so the load follows the application's lifecycle rather than an
     * Activity's. The signature is built from coverTimestamp, and Glide makes a request's
     * signature part of its cache key. thumbnail(.5f) first shows a version of the image at half
     * size.
     */
    public void fillViewWithData(IssueCoverViewAdapter issueCoverViewAdapter) {
        this.issueCoverViewAdapter = issueCoverViewAdapter;
        Glide.with(getContext().getApplicationContext())
            .load(this.issueCoverViewAdapter.coverURL)
            .listener(new ImageRequestListener(getContext())
                .withImageView(coverImageView)
                .withImageSpareUrl(this.issueCoverViewAdapter.coverSpareURL)
                .withImageTimestamp(this.issueCoverViewAdapter.coverTimestamp)
            )
            .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
            .apply(new RequestOptions()
                    .placeholder(R.drawable.cover_placeholder)
                    .signature(new TimestampGlideSignature(this.issueCoverViewAdapter.coverTimestamp))
            )
            .thumbnail(.5f)
            .into(coverImageView);

        // -1 in rotatedTextResId means no text. When both values are set, supplements win: with
        // supplementCount 2 the triangle gets the plural string for 2, and the resource text is
        // used only when the count is 0.
        triangleView.setVisibility(this.issueCoverViewAdapter.supplementCount > 0 || this.issueCoverViewAdapter.rotatedTextResId != -1 ? VISIBLE : GONE);
        if (triangleView.getVisibility() == VISIBLE) {
            TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
            triangleViewAdapter.supplementCount = this.issueCoverViewAdapter.supplementCount;
            if(triangleViewAdapter.supplementCount > 0) {
                triangleViewAdapter.rotatedText = getResources().getQuantityString(R.plurals.supplements_cap, triangleViewAdapter.supplementCount);
            } else {
                triangleViewAdapter.rotatedText = getContext().getString(this.issueCoverViewAdapter.rotatedTextResId);
            }
            triangleView.fillViewWithData(triangleViewAdapter);
        }


        // Without an overlay adapter the overlay keeps whatever it showed before, which for a
        // recycled view may be another issue's data.
        if(this.issueCoverViewAdapter.coverLayerViewAdapter != null){
            coverLayerView.fillViewWithData(this.issueCoverViewAdapter.coverLayerViewAdapter);
        }

        titleTextView.setText(this.issueCoverViewAdapter.title);

        // The readable or download icon is chosen only when the icon is shown.
        setOnStorageIconVisible(this.issueCoverViewAdapter.onStorageIconVisible);
        if(this.issueCoverViewAdapter.onStorageIconVisible) {
            setIssueReadableIcon(this.issueCoverViewAdapter.isIssueReadable);
        }
    }


    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The other methods use these fields without null checks.
        coverImageView = findViewById(R.id.cover_image_view);
        triangleView = findViewById(R.id.triangle_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        titleTextView = findViewById(R.id.title_text_view);
        onStorageIconImageView = findViewById(R.id.on_storage_icon_image_view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int myWidth = r-l;
        int myHeight = b-t;

        // The title ends 1dp above the bottom and the cover ends 8dp above the title. With a
        // height of 500, a title of 40 and 2px per dp: titleY = 500 - 40 - 2 = 458 and coverY =
        // 458 - 16 - cover height.
        int titleY = myHeight - titleTextView.getMeasuredHeight() - Utils.convertDpToPx(getContext(),1);
        int coverY = titleY - Utils.convertDpToPx(getContext(),8) - coverImageView.getMeasuredHeight();

        if (isContentCentered) {
            // Centres the whole block of cover, 8dp gap and title. With a height of 500, a cover
            // of 400, a title of 40 and a 16px gap: coverY = (500 - 400 - 40 - 16) / 2 = 22, and
            // titleY = 22 + 400 + 16 = 438.
            coverY = (myHeight - coverImageView.getMeasuredHeight() - titleTextView.getMeasuredHeight() - Utils.convertDpToPx(getContext(),8)) / 2;
            titleY = coverY + coverImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        }

        int coverX = (myWidth - coverImageView.getMeasuredWidth()) / 2;
        coverImageView.layout(coverX, coverY, coverX+coverImageView.getMeasuredWidth(), coverY+coverImageView.getMeasuredHeight());

        // The triangle is pinned to the cover's top-right corner, not to this view's corner.
        if (triangleView.getVisibility() == VISIBLE) {
            int triangleViewRight = coverImageView.getRight();
            int triangleViewLeft = triangleViewRight - triangleView.getMeasuredWidth();
            int triangleViewTop = coverImageView.getTop();
            int triangleViewBottom = triangleViewTop + triangleView.getMeasuredHeight();
            triangleView.layout(triangleViewLeft, triangleViewTop, triangleViewRight, triangleViewBottom);
        }


        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(),
                coverImageView.getRight(), coverImageView.getBottom());



        // The icon lines up with the cover's left edge and sits 2dp below the top of the title.
        if (onStorageIconImageView.getVisibility() == VISIBLE) {
            int onStorageIconImageViewLeft = coverImageView.getLeft();
            int onStorageIconImageViewTop = titleY + Utils.convertDpToPx(getContext(),2);
            int onStorageIconImageViewRight = onStorageIconImageViewLeft +
                    onStorageIconImageView.getMeasuredWidth();
            int onStorageIconImageViewBottom = onStorageIconImageViewTop +
                    onStorageIconImageView.getMeasuredHeight();

            onStorageIconImageView.layout(
                    onStorageIconImageViewLeft, onStorageIconImageViewTop,
                    onStorageIconImageViewRight, onStorageIconImageViewBottom);
        }


        int titleViewX = (myWidth - titleTextView.getMeasuredWidth()) / 2;
        // With the icon shown, the title is centred in the part of the cover's width to the right
        // of the icon. With a cover of 300, an icon of 32 and a title of 200: freeSpace = 268, the
        // offset is 34, and the title spans from cover left + 66 to cover left + 266.
        if (onStorageIconImageView.getVisibility() == VISIBLE) {
            int freeSpace = coverImageView.getMeasuredWidth() - onStorageIconImageView.getMeasuredWidth();
            int freeSpaceFromCenter = (freeSpace - titleTextView.getMeasuredWidth()) / 2;

            titleViewX = onStorageIconImageView.getRight() + freeSpaceFromCenter;
        }

        titleTextView.layout(titleViewX, titleY,
                titleViewX+titleTextView.getMeasuredWidth(), titleY+titleTextView.getMeasuredHeight());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming measure specs are ignored. The size comes only from the minimum width and
        // height, so these must be set, or the view measures as 0 by 0.
        int myWidth = getMinimumWidth();
        int myHeight = getMinimumHeight();

        int onStorageImageViewSize = Utils.convertDpToPx(getContext(), 16);
        if (onStorageIconImageView.getVisibility() == View.VISIBLE) {
            onStorageIconImageView.measure(
                    MeasureSpec.makeMeasureSpec(onStorageImageViewSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(onStorageImageViewSize, MeasureSpec.AT_MOST));
        }



        measureCoverAndText(myWidth, myHeight);
        // The 9dp is the 8dp gap between cover and title plus the 1dp bottom margin used in
        // onLayout. With a height of 500, a title of 40 and 18px for 9dp, the first pass totals
        // 500 + 18 + 40 = 558, so the cover is measured again at 500 - 40 - 18 = 442.
        int coverAndTextHeight = coverImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 9) + titleTextView.getMeasuredHeight();
        if (coverAndTextHeight > myHeight) {
            measureCoverAndText(myWidth, myHeight - titleTextView.getMeasuredHeight() - Utils.convertDpToPx(getContext(), 9));
        }


        if (triangleView.getVisibility() == VISIBLE) {
            // Côté du triangle : largeur multipliée par (1 - 1/nombre d'or)
            int triangleViewSize = (int)(myWidth * 0.381966011231047);
            triangleView.measure(
                    MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(triangleViewSize, MeasureSpec.EXACTLY));
        }

        // The overlay is measured to the cover's final size, and onLayout places it over the
        // cover.
        coverLayerView.measure(
                MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(
                myWidth,
                myHeight);
    }

    /**
     * Only onLayout reads this flag, and the setter does not call requestLayout, so the change
     * shows at the next layout pass.
     */
    public void setContentCentered(boolean contentCentered) {
        this.isContentCentered = contentCentered;
    }

    public void setCoverLayerViewTag(String tag) {
        coverLayerView.setTag(R.string.view_tag_key, tag);
    }

    /**
     * Needs fillViewWithData to have run first, because it writes into the stored adapter. It only
     * ever sets isIssueReadable to true; a false argument changes the icon and leaves the adapter
     * field as it was.
     */
    public void setIssueReadableIcon(boolean isIssueReadable) {
        if (isIssueReadable) {
            issueCoverViewAdapter.isIssueReadable = true;
            onStorageIconImageView.setImageResource(R.drawable.ic_view);
        }else {
            onStorageIconImageView.setImageResource(R.drawable.ic_file_download);
        }
    }

    /**
     * Holds the values that fillViewWithData copies into the view. Equality and hashCode use only
     * coverURL, so two adapters with the same URL but different titles or counts are equal. Two
     * null URLs are also equal, and both hash to 0.
     */
    public static class IssueCoverViewAdapter {
        public String title;
        public String coverURL;
        public String coverSpareURL;
        public long coverTimestamp;
        public boolean onStorageIconVisible;
        public boolean isIssueReadable;
        public int rotatedTextResId = -1;
        public int supplementCount;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;

        @Override
        public boolean equals(Object obj) {
            if (obj != null && this.getClass() == obj.getClass()) {
                return TextUtils.equals(((IssueCoverViewAdapter)obj).coverURL, this.coverURL);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return coverURL != null ? coverURL.hashCode() : 0;
        }
    }


    /**
     * Stores the item view as a plain View and casts it on access, so getIssueCoverView throws
     * ClassCastException unless the item view is an IssueCoverView.
     */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {


        private View issueCoverView;

        public IssueViewHolder(View itemView) {
            super(itemView);
            issueCoverView = itemView;
        }

        public IssueCoverView getIssueCoverView() {
            return (IssueCoverView) this.issueCoverView;
        }
    }
}
