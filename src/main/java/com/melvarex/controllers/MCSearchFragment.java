package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.pourlascience.R;
import com.melvarex.views.widget.WebWidgetLayout;
import com.google.android.material.appbar.AppBarLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Search tab: shows the partner search page in a web widget. Its URL is signed by
 * WebWidgetController.getMCSearchUrl() and carries the reader's subscription state, so it is
 * rebuilt whenever content is unlocked.
 */
public class MCSearchFragment extends Fragment
{
    private static String ARG_TITLE = "title";

    private WebWidgetController webWidgetController;

    public static MCSearchFragment newInstance(String title) {
        MCSearchFragment fragment = new MCSearchFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);

        return fragment;
    }

    private void buildAndCallUrl()
    {
        webWidgetController.setUrl(webWidgetController.getMCSearchUrl());
        webWidgetController.loadWebView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.mc_search_layout, container, false);

        Toolbar toolbar = layout.findViewById(R.id.toolbar);
        toolbar.setTitle(getArguments().getString(ARG_TITLE));
        // The toolbar stays fixed on tablets and in portrait, as in the other tabs.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }

        WebWidgetLayout webWidgetLayout = layout.findViewById(R.id.web_widget_layout);
        webWidgetController = new WebWidgetController(getActivity(), webWidgetLayout);

        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A new signed URL is built each time the view is made: the signature holds a timestamp.
        buildAndCallUrl();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        webWidgetController.resumeWebPage();
    }

    @Override
    public void onPause()
    {
        webWidgetController.stopWebPage();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        webWidgetController.stopWebPage();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent)
    {
        // The subscription type in the URL may have changed. Only a fragment with a view reloads.
        if (getView() != null) {
            buildAndCallUrl();
        }
    }
}
