/*
 * Inflates the about screen and fills its AboutView from static AppParameters values: the logo URL
 * every time, the editor text only when the description is non-empty, and the signature icon when
 * the signature flag is set, otherwise hiding the developed-by label.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.AboutView;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.about_layout, container, false);

        // Fetch AboutView from inflated view to fill with data
        AboutView aboutView = (AboutView)view.findViewById(R.id.about_view);

        // Fill AboutView with data
        aboutView.setLogoUrl(AppParameters.ABOUT_VIEW_LOGO_URL);
        // An empty description skips the setter, so the view keeps whatever editor text it already
        // had.
        if (!Utils.isEmptyString(AppParameters.ABOUT_VIEW_DESCRIPTION)) {
            aboutView.setEditorText(AppParameters.ABOUT_VIEW_DESCRIPTION);
        }

        if (AppParameters.IS_SIGNATURE_VISIBLE) {
            aboutView.setLabelIconUrl(AppParameters.ABOUT_VIEW_SIGNATURE_URL);
        } else {
            aboutView.hideDevelopedByTextView();
        }

        return view;
    }

}
