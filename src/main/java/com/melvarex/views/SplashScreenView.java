/*
 * Lays out a splash screen from three image children, found by id after inflation: a full-size
 * background, a centred logo and a signature logo near the bottom. onMeasure sizes the logo from
 * orientation and the tablet flag while keeping its drawable's aspect ratio, and sizes the
 * signature from the logo's measured width; onLayout then places the children from those measured
 * sizes. The children are resolved only in onFinishInflate or an explicit initView, so the view
 * must come from an inflated layout holding those ids before other methods run.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvarex.model.GenericConst;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.io.File;

public class SplashScreenView extends ViewGroup {

    private ImageView splashBackgroundImageView;
    private ImageView logoImageView;
    private ImageView signatureLogoImageView;

    public SplashScreenView(Context context) {
        super(context);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hideSignatureLogo() {
        signatureLogoImageView.setVisibility(View.GONE);
    }

    public void initView() {
        splashBackgroundImageView = (ImageView) findViewById(R.id.splash_background_image_view);
        logoImageView = (ImageView) findViewById(R.id.logo_image_view);
        signatureLogoImageView = (ImageView) findViewById(R.id.signature_logo_image_view);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();
    }

    /**
     * Positions are relative to this view, so the background spans (0, 0) to the view's width and
     * height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int layoutWidth = r - l;

        int cLeft;
        int cTop;
        int cRight;
        int cBottom;

        // Background image covers the whole layout bounds
        splashBackgroundImageView.layout(0, 0, r - l, b - t);

        // Top logo image view place
        cLeft = (layoutWidth - logoImageView.getMeasuredWidth()) / 2;
        // Logo centered at 38.2% of view height (golden ratio)
        cTop = (int) (0.381966011231047 * (b - t) - logoImageView.getMeasuredHeight() / 2);
        cRight = cLeft + logoImageView.getMeasuredWidth();
        cBottom = cTop + logoImageView.getMeasuredHeight();
        logoImageView.layout(cLeft, cTop, cRight, cBottom);

        // Bottom-placed signature logo
        cLeft = (layoutWidth - signatureLogoImageView.getMeasuredWidth()) / 2;
        cRight = cLeft + signatureLogoImageView.getMeasuredWidth();
        // The signature's bottom edge sits 30 dp above the bottom of the view, centred
        // horizontally like the logo.
        cBottom = (b - t) - Utils.convertDpToPx(getContext(), 30);
        cTop = cBottom - signatureLogoImageView.getMeasuredHeight();
        signatureLogoImageView.layout(cLeft, cTop, cRight, cBottom);
    }

    /**
     * The logo must have a drawable with a non-zero intrinsic height when measured, since its
     * ratio gives the logo height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childHeight = MeasureSpec.getSize(heightMeasureSpec);

        splashBackgroundImageView.measure(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));

        int logoWidth = 0;
        int logoHeight;
        float logoRatio = (float) logoImageView.getDrawable().getIntrinsicWidth() /  (float) logoImageView.getDrawable().getIntrinsicHeight();

        // On a portrait phone 1080 pixels wide, logoWidth is 7.5 * 1080 / 10 = 810, and a drawable
        // with ratio 2.0 gives a height of 405. Any orientation other than portrait or landscape
        // leaves logoWidth at 0.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!getResources().getBoolean(R.bool.deviceIsATablet)) {
                logoWidth = (int) (7.5 * (childWidth) / 10);
            } else {
                logoWidth = (int) (childWidth / GenericConst.GOLDEN_RATIO);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoWidth = (int) (childHeight / GenericConst.GOLDEN_RATIO);
        }

        logoHeight = (int) (logoWidth / logoRatio);

        logoImageView.measure(
                MeasureSpec.makeMeasureSpec(logoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(logoHeight, MeasureSpec.EXACTLY));

        int signatureWidth = (int) (logoImageView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO);

        // Tablets size the signature at 0.381966 of the logo width instead of dividing the logo
        // width by GOLDEN_RATIO.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            signatureWidth = (int) (logoImageView.getMeasuredWidth() * 0.381966011231047);
        }

        // The height is left UNSPECIFIED so the signature picks its own height for the fixed
        // width.
        signatureLogoImageView.measure(
                MeasureSpec.makeMeasureSpec(signatureWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * BitmapFactory.decodeFile returns null when the file can't be decoded, and the view then
     * shows no image.
     */
    public void setBackgroundBitmapFromFile(File sourceFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());

        splashBackgroundImageView.setImageBitmap(bitmap);
    }

    public void setLogoBitmapFromFile(File sourceFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());

        logoImageView.setImageBitmap(bitmap);
    }

    public void setSignatureLogoBitmapFromFile(File sourceFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());

        signatureLogoImageView.setImageBitmap(bitmap);
    }

}
