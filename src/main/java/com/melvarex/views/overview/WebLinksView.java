/*
 * Card showing a title, a separator line, an optional description and a list of icon links, all
 * positioned by hand in onMeasure and onLayout rather than by the card's own layout. initView
 * inflates the children and starts with an empty weak callback; fillViewWithData fills the texts
 * and inflates one item per adapter pair, loading its icon with Glide and tagging it with its
 * index. A click on an item sends the card's tag under R.string.view_tag_key and the item index to
 * the callback, if it is still referenced.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebLinksView extends CardView {
    private TextView titleTextView;
    private View separatorView;
    private TextView descriptionTextView;
    private LinearLayoutCompat linksLayout;

    /**
     * Held weakly so the card does not keep its callback alive; initView seeds an empty reference
     * so onClick can call get() without first checking the reference itself.
     */
    private WeakReference<WebLinksViewCallback> webLinksViewCallbackWeakReference;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The item's tag is the index set in fillViewWithData, parsed back from its string
            // form; for example, the third link reports 2.
            if (webLinksViewCallbackWeakReference.get() != null) {
                webLinksViewCallbackWeakReference.get().onLinkClicked(getTag(R.string.view_tag_key).toString(),
                        Integer.parseInt(view.getTag().toString()));
            }
        }
    };

    public WebLinksView(Context context) {
        super(context);
        initView();
    }

    public WebLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebLinksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Attaches the inflated children directly to this card, so the findViewById calls below
        // resolve within it.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_weblinks_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        linksLayout = findViewById(R.id.shortcuts_layout);

        setCardBackgroundColor(Color.WHITE);

        webLinksViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(WebLinksViewAdapter adapter) {
        titleTextView.setText(adapter.title);
        // The description is only ever made visible here; when the text is empty, the view keeps
        // the visibility it had after inflation.
        if (!Utils.isEmptyString(adapter.description)) {
            descriptionTextView.setText(adapter.description);
            descriptionTextView.setVisibility(VISIBLE);
        }

        // Each pair holds the icon URL first and the link title second; rows are appended to
        // whatever linksLayout already holds.
        for (int i = 0; i < adapter.iconsList.size(); i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.overview_weblink_item, linksLayout, false);
            view.setOnClickListener(onClickListener);

            Pair<String, String> pair = adapter.iconsList.get(i);
            // Glide is given the application context, so the request follows the application's
            // lifecycle rather than an activity's; the placeholder shows until the icon loads.
            Glide.with(getContext().getApplicationContext())
                    .load(pair.first)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_icon_placeholder))
                    .into((ImageView) view.findViewById(R.id.icon_image_view));

            ((TextView) view.findViewById(R.id.link_title_text_view)).setText(pair.second);
            // The tag is the item's index in the adapter list, which onClick parses back into
            // linkIndex.
            view.setTag(i);
            linksLayout.addView(view);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed relative to the card's top-left corner with 10dp insets.
        int padding = Utils.convertDpToPx(getContext(), 10);
        int containerTop = Utils.convertDpToPx(getContext(), 10);
        int containerLeft = Utils.convertDpToPx(getContext(), 10);

        titleTextView.layout(containerLeft,
                containerTop,
                containerLeft + titleTextView.getMeasuredWidth(),
                containerTop + titleTextView.getMeasuredHeight());


        // The separator starts 10dp to the right of the title at its vertical centre; at 3x
        // density the title top is 30 px, so a 60 px title puts the separator top at 60.
        containerLeft = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        containerTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        separatorView.layout(containerLeft, containerTop,
                containerLeft + separatorView.getMeasuredWidth(),
                containerTop + separatorView.getMeasuredHeight());

        if (descriptionTextView.getVisibility() == VISIBLE) {
            containerTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 8);
            containerLeft = padding;
            descriptionTextView.layout(containerLeft,
                    containerTop,
                    containerLeft + descriptionTextView.getMeasuredWidth(),
                    containerTop + descriptionTextView.getMeasuredHeight());
        }

        // When the description is not visible, the next line replaces this value with the title's
        // bottom, so the links start 10dp below whichever text comes last.
        containerTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        if (descriptionTextView.getVisibility() != VISIBLE) {
            containerTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        }
        containerLeft = padding;
        linksLayout.layout(containerLeft,
                containerTop,
                containerLeft + linksLayout.getMeasuredWidth(),
                containerTop + linksLayout.getMeasuredHeight());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card takes 97% of the offered width; for example, 1080 px gives 1047 px, which is
        // also the exact width given to the links layout.
        int width = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;

        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator fills what is left after the title and 35dp, clamped at 0 so a long title
        // cannot give a negative size; at 3x density, a 1047 px card and a 400 px title leave 542
        // px.
        int separatorWidth = Math.max(0, width - titleTextView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35));
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        if (descriptionTextView.getVisibility() == VISIBLE) {
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        linksLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
        // The extra 20dp covers the 10dp top inset and the 10dp gap above the links; a visible
        // description adds its own height plus its 8dp gap.
        int height = titleTextView.getMeasuredHeight() + linksLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
        if (descriptionTextView.getVisibility() == VISIBLE) {
            height = height + descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        }

        setMeasuredDimension(width,
                height);
    }

    /**
     * Replaces any earlier callback; passing null makes clicks do nothing.
     */
    public void setWebLinksViewCallback(WebLinksViewCallback webLinksViewCallback) {
        this.webLinksViewCallbackWeakReference = new WeakReference<>(webLinksViewCallback);
    }

    public interface WebLinksViewCallback {
        void onLinkClicked(String linkName, int linkIndex);
    }

    /**
     * Data holder read by fillViewWithData; links appear in the order they were added through
     * addWebLink.
     */
    public static class WebLinksViewAdapter {
        public String title;
        public String description;

        private List<Pair<String, String>> iconsList;

        public void addWebLink(String iconUrl, String iconTitle) {
            iconsList.add(new Pair<>(iconUrl, iconTitle));
        }

        public WebLinksViewAdapter() {
            iconsList = new ArrayList<>();
        }
    }
}
