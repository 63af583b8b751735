/*
 * Shows a support web page when the network is reachable, or an offline message when it is not,
 * and lets the user write to support by email. The URL must be set through setURL before the
 * activity is created. It survives recreation through the saved state bundle. The view's callback
 * builds an email intent whose body carries the app name, system and device details, locale, the
 * Android ID, app version fields and a reader-mode text.
 */
package com.melvarex.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.SupportView;

import java.util.Locale;

public class SupportFragment extends Fragment
{
    private String url;
    private SupportView supportView;

    /**
     * The message/rfc822 type limits the chooser to apps that handle email. The recipient is added
     * only when a support address is configured; otherwise the user enters one.
     */
    private SupportView.SupportViewCallback supportViewCallback = () -> {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        if (!Utils.isEmptyString(AppParameters.SUPPORT_SERVICE_EMAIL))
        {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppParameters.SUPPORT_SERVICE_EMAIL });
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject, getString(com.melvarex.fcad.R.string.app_name)));

        String androidVersion = android.os.Build.VERSION.RELEASE;
        String deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        String language = Locale.getDefault().getLanguage();
        String region = Locale.getDefault().getCountry();
        String androidId = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String applicationVersion = "5.2.2";
        String applicationVersionText = "5.2.2";
        String mozzoDeviceInfo = getMozzoDeviceInfo();

        // email_body receives nine format arguments in this order, so its placeholders must follow
        // the same order.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body, getString(com.melvarex.fcad.R.string.app_name), androidVersion, deviceModel, language, region, androidId, applicationVersion, applicationVersionText, mozzoDeviceInfo));

        try
        {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
        }
        catch (ActivityNotFoundException exception)
        {
            // Shown when no app can handle the chooser intent; catching the exception stops it
            // from reaching the caller.
            Toast.makeText(getContext(), getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
        }
    };

    public void setURL ( String url )
    {
        this.url = url;
    }

    /**
     * Picks the reader-mode text from two device flags. Both flags set gives the combined text,
     * one flag gives its own text, and neither gives an empty string.
     */
    private String getMozzoDeviceInfo()
    {
        if(AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE)
        {
            return getString(R.string.mozzo_and_free_reader_device_mode);
        }
        else if(AppParameters.IS_FREE_DEVICE)
        {
            return getString(R.string.free_reader_mode);
        }
        else if(AppParameters.IS_MOZZO_READER_DEVICE)
        {
            return getString(R.string.mozzo_reader_mode);
        }
        else
        {
            return "";
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance()))
        {
            supportView.showWebView();
            supportView.loadURL(url);
        }
        else
        {
            supportView.showOfflineMessage();
        }
    }

    @Override
    public View onCreateView ( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        if (savedInstanceState != null)
        {
            // Restores the URL saved in onSaveInstanceState, so onActivityCreated can load it
            // after the fragment is recreated.
            url = savedInstanceState.getString("url");
        }

        supportView = (SupportView) inflater.inflate(R.layout.support_layout, container, false);
        supportView.setSupportViewCallback(supportViewCallback);
        return supportView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
    }
}
