/*
 * Hosts a web page inside a fragment through a WebWidgetController, which is created in
 * onCreateView and used by every later lifecycle method. On first creation the URL comes from the
 * arguments; on recreation the state comes from the saved bundle. onActivityCreated then loads the
 * page, onPause and onDestroyView stop it, and onResume resumes it.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.pourlascience.R;
import com.melvarex.views.widget.WebWidgetLayout;

public class WebFragment extends Fragment
{
    private WebWidgetController webWidgetController;

    private static String ARG_URL = "url";

    /**
     * The URL is stored as an argument so it is still there when the system recreates the
     * fragment.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        webWidgetController.stopWebPage();
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        webWidgetController.stopWebPage();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        webWidgetController.resumeWebPage();
    }

    @Override
    public void onActivityCreated (@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the URL or the restored state is already set on the
        // controller.
        webWidgetController.loadWebView();
    }

    @Override
    public View onCreateView ( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View layout = inflater.inflate(R.layout.web_fragment_layout, container, false);
        WebWidgetLayout webWidgetLayout = (WebWidgetLayout) layout.findViewById(R.id.web_widget_layout);
        webWidgetController = new WebWidgetController(getActivity(), webWidgetLayout);

        if (savedInstanceState != null)
        {
            webWidgetController.initFromBundle(savedInstanceState);
        }

        return layout;
    }

    @Override
    public void onViewCreated ( @NonNull View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated(view, savedInstanceState);

        // A saved bundle takes precedence over the argument URL, so a recreated fragment keeps the
        // controller state written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            webWidgetController.initFromBundle(savedInstanceState);
        }
        else
        {
            String url = getArguments().getString(ARG_URL);
            webWidgetController.setUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        webWidgetController.saveStateToBundle(outState);
    }
}
