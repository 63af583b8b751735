/*
 * Binds an owned subscription's title, validity and content text into three text views found once
 * in onFinishInflate. StoreSubscriptionOwnedItemViewAdapter extends the purchase-row data, so
 * owned and offered rows can share one list of the base type. The owned holder extends the base
 * holder in the same way. fillViewWithData reads only title, validity and content; price, trial
 * period, description and the base flags are not shown by this card.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melvarex.pourlascience.R;

/**
 * Card of a subscription the user owns: its title, its validity (end date, auto renewal) and the
 * rubrics it gives access to.
 */
public class StoreSubscriptionOwnedItemView extends CardView {

    private TextView titleTextView;
    private TextView validityTextView;
    private TextView contentTextView;

    public StoreSubscriptionOwnedItemView(Context context) {
        super(context);
    }

    public StoreSubscriptionOwnedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionOwnedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        validityTextView = findViewById(R.id.validity_text_view);
        contentTextView = findViewById(R.id.content_text_view);
    }

    public void fillViewWithData(StoreSubscriptionOwnedItemViewAdapter storeSubscriptionOwnedItemViewAdapter) {
        titleTextView.setText(storeSubscriptionOwnedItemViewAdapter.title);
        // Validity arrives as ready-made text, so any date formatting happens before the data
        // reaches this view.
        validityTextView.setText(storeSubscriptionOwnedItemViewAdapter.validity);
        contentTextView.setText(storeSubscriptionOwnedItemViewAdapter.content);
    }

    public static class StoreSubscriptionOwnedItemViewAdapter extends StoreSubscriptionItemView.StoreSubscriptionItemViewAdapter {
        public String validity;
        public String content;
    }

    /**
     * This holder can be passed wherever the base holder type is expected. The card is not a
     * StoreSubscriptionItemView, though, so the inherited getStoreSubscriptionItemView would throw
     * a ClassCastException on it; use getStoreSubscriptionOwnedItemView instead.
     */
    public static class StoreSubscriptionOwnedItemViewHolder extends StoreSubscriptionItemView.StoreSubscriptionItemViewHolder {
        public StoreSubscriptionOwnedItemViewHolder(StoreSubscriptionOwnedItemView storeSubscriptionOwnedItemView) {
            super(storeSubscriptionOwnedItemView);
        }

        public StoreSubscriptionOwnedItemView getStoreSubscriptionOwnedItemView() {
            return (StoreSubscriptionOwnedItemView) itemView;
        }
    }
}
