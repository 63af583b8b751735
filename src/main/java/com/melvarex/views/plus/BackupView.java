/*
 * Lays out a centred column of title, description, account label, mail address and a
 * mail-configuration button, and forwards button clicks to a callback. onMeasure gives the two
 * long texts up to 90% of the width and lets the rest size freely, while the view itself always
 * takes the size its parent offers. onLayout stacks the children with a 20dp margin, halved
 * between the account label and the mail address. The callback is held weakly and reset to an
 * empty reference in onFinishInflate, so it must be set after inflation.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class BackupView extends ViewGroup {

    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView backupAccountTextView;
    private TextView backupMailTextView;
    private TextView configMailButtonTextView;

    /**
     * Weak so the view does not keep the callback's owner alive; the caller must hold its own
     * strong reference or clicks are silently dropped once it is collected.
     */
    private WeakReference<BackupViewCallback> backupViewCallbackWeakReference;

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty reference, either never set or already collected, makes the click a no-op.
            if (backupViewCallbackWeakReference.get() != null) {
                backupViewCallbackWeakReference.get().onConfigMailButtonClicked();
            }
        }
    };

    public BackupView(Context context) {
        super(context);
    }

    public BackupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleTextView = findViewById(R.id.page_title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        backupAccountTextView = findViewById(R.id.backup_account_text_view);
        backupMailTextView = findViewById(R.id.backup_mail_text_view);
        configMailButtonTextView = findViewById(R.id.config_mail_button);
        // The button is wired once here; the shared listener reads whichever callback reference is
        // current at click time.
        configMailButtonTextView.setOnClickListener(onClickListener);

        // Starts as an empty reference so onClick never dereferences a null field; a callback set
        // before inflation finishes would be overwritten here.
        backupViewCallbackWeakReference = new WeakReference<>(null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // Shared 20dp gap used between the blocks; the account label and mail address use half of
        // it to read as one group.
        int marginValue = Utils.convertDpToPx(getContext(), 20);

        // layout title text view
        int l1 = (width - titleTextView.getMeasuredWidth()) / 2;
        // The title's top offset equals its own measured height, leaving a blank band of that
        // height above it, e.g. a 60 px title spans 60 to 120.
        int t1 = titleTextView.getMeasuredHeight();
        int r1 = l1 + titleTextView.getMeasuredWidth();
        int b1 = t1 + titleTextView.getMeasuredHeight();
        titleTextView.layout(l1, t1, r1, b1);

        // layout description text view
        int l2 = (width - descriptionTextView.getMeasuredWidth()) / 2;
        int t2 = titleTextView.getBottom() + marginValue;
        int r2 = l2 + descriptionTextView.getMeasuredWidth();
        int b2 = t2 + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(l2, t2, r2, b2);

        // layout backup account text view
        int l3 = (width - backupAccountTextView.getMeasuredWidth()) / 2;
        int t3 = descriptionTextView.getBottom() + marginValue;
        int r3 = l3 + backupAccountTextView.getMeasuredWidth();
        int b3 = t3 + backupAccountTextView.getMeasuredHeight();
        backupAccountTextView.layout(l3, t3, r3, b3);

        // layout backup mail text view
        int l4 = (width - backupMailTextView.getMeasuredWidth()) / 2;
        // Only a half margin here, e.g. 30 px when the full margin is 60 px.
        int t4 = backupAccountTextView.getBottom() + marginValue / 2;
        int r4 = l4 + backupMailTextView.getMeasuredWidth();
        int b4 = t4 + backupMailTextView.getMeasuredHeight();
        backupMailTextView.layout(l4, t4, r4, b4);

        // layout button text view
        int l5 = (width - configMailButtonTextView.getMeasuredWidth()) / 2;
        int t5 = backupMailTextView.getBottom() + marginValue;
        int r5 = l5 + configMailButtonTextView.getMeasuredWidth();
        int b5 = t5 + configMailButtonTextView.getMeasuredHeight();
        configMailButtonTextView.layout(l5, t5, r5, b5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes from the specs are used, so the children's total height never changes
        // this view's size.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // measure title text view
        titleTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // measure description text view
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(parentWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // measure backup account text view
        backupAccountTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // measure backup mail text view
        backupMailTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // measure config mail button
        configMailButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Reports exactly the offered size; content taller than that extends past the bottom edge.
        setMeasuredDimension(parentWidth, parentHeight);
    }

    /**
     * set text in backup mail view
     *
     * @param mail mail text
     */
    public void setBackupMail(String mail) {
        // Only the text changes; setText triggers a new layout, so the new width is re-centred on
        // the next pass.
        this.backupMailTextView.setText(mail);
    }

    /**
     * method to set backup view component
     *
     * @param backupViewCallback the callback, held through a weak reference
     */
    public void setBackupViewCallback(BackupViewCallback backupViewCallback) {
        // Replaces any earlier callback; see the note on onFinishInflate about calling this only
        // after inflation.
        this.backupViewCallbackWeakReference = new WeakReference<>(backupViewCallback);
    }

    /**
     * Callback returned on action
     */
    public interface BackupViewCallback {

        /**
         * callback invoked when the mail configuration button is clicked
         */
        void onConfigMailButtonClicked();
    }
}
