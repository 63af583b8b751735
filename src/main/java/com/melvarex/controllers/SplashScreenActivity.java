/*
 * Shows a full-screen splash with any images cached earlier, then asks Play services to update the
 * security provider asynchronously. On success it waits a second, then finishes and starts
 * MainActivity. On failure it checks Play services. An error the user can resolve shows Google's
 * dialog; onActivityResult then sets mRetryProviderInstall, and onPostResume runs the install
 * again once. Any other outcome opens MainActivity anyway. The flag ties those two callbacks
 * together.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.pourlascience.MainActivity;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.SplashScreenView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;

public class SplashScreenActivity extends AppCompatActivity implements ProviderInstaller.ProviderInstallListener {

    /**
     * Request code for the Play services error dialog, matched again in onActivityResult.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    private SplashScreenView splashScreenView;
    /**
     * Set by onActivityResult and consumed once by onPostResume.
     */
    private boolean mRetryProviderInstall;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_screen_layout);
        splashScreenView = findViewById(R.id.splash_screen_layout);

        // Cached images are applied before the provider install starts, so they show at once.
        showLoadedImagesIfAvailable();

        // Update the security provider when the activity is created.
        ProviderInstaller.installIfNeededAsync(this, this);

    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
        // onPostResume runs after onActivityResult, so a result from the dialog is seen here. The
        // flag is then cleared so each result triggers at most one retry.
        if (mRetryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        mRetryProviderInstall = false;
    }

    @Override
    public void onProviderInstalled() {

        // The provider is installed
        splashScreenView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Finishing the splash keeps it out of the back stack.
                SplashScreenActivity.this.finish();
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }, 1000);
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {

        // On failure, Play services availability is checked. A resolvable error shows Google's
        // dialog, whose result retries the install on the next onPostResume. Otherwise the app goes
        // on with the provider it has.
        startRegistrationService();

    }

    private void onProviderInstallerNotAvailable() {

        // The provider cannot be updated: the app opens all the same rather than stay on the splash.
        onProviderInstalled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any result code, including a cancel, leads to a retry.
        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
            mRetryProviderInstall = true;
        }
    }


    private void showLoadedImagesIfAvailable() {

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("user_prefs",Context.MODE_PRIVATE);
        String backgroundFilePath = ImageFetcher.getImageFilePathFromURL(sharedPreferences.getString("splash_bk_url",null), Bitmap.CompressFormat.PNG);
        File backgroundImageFile = new File(backgroundFilePath);
        // An image replaces the layout's default only when its path is non-empty and the file
        // exists on disk.
        if (!Utils.isEmptyString(backgroundFilePath) && backgroundImageFile.exists()) {
            splashScreenView.setBackgroundBitmapFromFile(backgroundImageFile);
        }

        String logoFilePath = ImageFetcher.getImageFilePathFromURL(sharedPreferences.getString("splash_logo_url",null), Bitmap.CompressFormat.PNG);
        File logoImageFile = new File(logoFilePath);
        if (!Utils.isEmptyString(logoFilePath) && logoImageFile.exists()) {
            splashScreenView.setLogoBitmapFromFile(logoImageFile);
        }

        String signatureLogoUrl = sharedPreferences.getString("splash_signature_logo_url",null);

        // A stored value of "gone" hides the signature logo and skips any file lookup;
        // TextUtils.equals also accepts a null value here.
        if (TextUtils.equals(signatureLogoUrl, "gone")) {
            splashScreenView.hideSignatureLogo();
            return;
        }

        String signatureLogoFilePath = ImageFetcher.getImageFilePathFromURL(signatureLogoUrl, Bitmap.CompressFormat.PNG);
        File signatureLogoImageFile = new File(signatureLogoFilePath);
        if (!Utils.isEmptyString(signatureLogoFilePath) && signatureLogoImageFile.exists()) {
            splashScreenView.setSignatureLogoBitmapFromFile(signatureLogoImageFile);
        }

    }

    /**
     * Checks Play services availability after the provider install fails.
     */
    private void startRegistrationService() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        // When services report SUCCESS, the install failed for another reason and the app
        // continues.
        if(result != ConnectionResult.SUCCESS) {

            // Show a toast when the error cannot be resolved through a dialog
            if(!googleAPI.isUserResolvableError(result)
                    || !googleAPI.showErrorDialogFragment(this, result,
                        REQUEST_GOOGLE_PLAY_SERVICES)) {

                // When the error cannot be resolved, the error text is shown and the app
                // continues.
                Toast.makeText(this,
                        googleAPI.getErrorString(result),
                        Toast.LENGTH_LONG).show();
                onProviderInstallerNotAvailable();
            }

        } else {
            onProviderInstallerNotAvailable();
        }
    }
}
