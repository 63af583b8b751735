package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.pourlascience.R;

/**
 * Card of a subscription offered for purchase: its title, the rubrics it gives access to, the
 * trial period when there is one, and its price. A tap on the card is handled by the list.
 */
public class StoreSubscriptionItemView extends CardView {

    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView trialPeriodTextView;
    private TextView priceTextView;

    public StoreSubscriptionItemView(Context context) {
        super(context);
    }

    public StoreSubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        trialPeriodTextView = findViewById(R.id.trial_period_text_view);
        priceTextView = findViewById(R.id.price_text_view);
    }

    public void fillViewWithData(StoreSubscriptionItemViewAdapter storeSubscriptionItemViewAdapter) {
        titleTextView.setText(storeSubscriptionItemViewAdapter.title);
        descriptionTextView.setText(storeSubscriptionItemViewAdapter.description);
        trialPeriodTextView.setText(storeSubscriptionItemViewAdapter.trialPeriod);
        trialPeriodTextView.setVisibility(storeSubscriptionItemViewAdapter.isTrialPeriodVisible ? VISIBLE : GONE);
        // The price stays empty until the store has answered the price query.
        priceTextView.setText(storeSubscriptionItemViewAdapter.price);
        priceTextView.setVisibility(storeSubscriptionItemViewAdapter.price == null || storeSubscriptionItemViewAdapter.price.isEmpty() ? INVISIBLE : VISIBLE);
    }

    /**
     * Row data. A null entry in the list stands for the section title before the owned rows.
     */
    public static class StoreSubscriptionItemViewAdapter {
        public String title;
        public String description;
        public String price;
        public String trialPeriod;
        public boolean isTrialPeriodVisible;
        public boolean isOwned;
    }

    /**
     * Takes any View: the section title row uses this holder type as well.
     */
    public static class StoreSubscriptionItemViewHolder extends RecyclerView.ViewHolder {
        public StoreSubscriptionItemViewHolder(View itemView) {
            super(itemView);
        }

        public StoreSubscriptionItemView getStoreSubscriptionItemView() {
            return (StoreSubscriptionItemView) itemView;
        }
    }
}
