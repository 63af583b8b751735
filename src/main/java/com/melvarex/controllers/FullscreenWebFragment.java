/*
 * Shows a web page or an HTML string full screen inside a dialog, with a toolbar whose navigation
 * button closes it and an optional share menu. `newInstance` packs title, identifier, URL and HTML
 * into the arguments. `onCreateView` builds the `WebWidgetController`, which every later call
 * relies on. `onViewCreated` then fills the fields from saved state or from the arguments and
 * loads the page. Pause and resume stop and resume the page. An `UnlockContentEvent` from the
 * `EventBus` reloads it.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullscreenWebFragment extends AppCompatDialogFragment
{

	/**
	 * These keys are shared by the arguments and by `onSaveInstanceState`. `SHARED_URL` is only
	 * ever written on save, so on first creation `sharedURL` comes from `setSharedURL` alone.
	 */
	private static String ARG_TITLE = "title";
	private static String ARG_IDENTIFIER = "identifier";
	private static String SHARED_URL = "sharedURL";
	private static String ARG_URL = "url";
	private static String ARG_HTML_DATA = "htmlData";

	@Nullable
	private String title;
	@Nullable
	private String identifier;
	@Nullable
	private String sharedURL;

	private Toolbar toolbar;
	private WebWidgetController webWidgetController;

	/**
	 * Any argument may be null. The URL and HTML reach the controller only in `onViewCreated`, and
	 * only when there is no saved state.
	 */
	public static FullscreenWebFragment newInstance(
		@Nullable String waTitle, @Nullable String waIdentifier, @Nullable String waURL, @Nullable String mHtmlData)
	{
		FullscreenWebFragment fragment = new FullscreenWebFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, waTitle);
		args.putString(ARG_IDENTIFIER, waIdentifier);
		args.putString(ARG_URL, waURL);
		args.putString(ARG_HTML_DATA, mHtmlData);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This registration is paired with the unregister in `onDestroy`, so the event
		// subscription lasts from creation to destruction.
		EventBus.getDefault()
				.register(this);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A back press goes to the controller first, and the dialog closes only when the
		// controller does not intercept it. `webWidgetController` is assigned later, in
		// `onCreateView`, and is read here only once a back press actually arrives.
		Dialog dialog = new Dialog(Objects.requireNonNull(getContext()), getTheme())
		{
			@Override
			public void onBackPressed()
			{
				if (!webWidgetController.isBackPressedEventIntercepted())
				{
					super.onBackPressed();
				}
			}
		};
		return dialog;
	}

	@Override
	public View onCreateView(
		@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.full_screen_web_fragment_layout, container, false);
		WebWidgetLayout webWidgetLayout = (WebWidgetLayout) view.findViewById(R.id.web_widget_layout);
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(navigationOnClickListener);
		// The controller is created here. `setURL`, `setHTMLData` and `loadWebView` therefore need
		// the view to exist before they are called.
		webWidgetController = new WebWidgetController(getActivity(), webWidgetLayout);
		return view;
	}

	@Override
	public void onDestroy()
	{
		EventBus.getDefault()
				.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// The page is stopped both here and in `onPause`.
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
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(ARG_TITLE, title);
		outState.putString(ARG_IDENTIFIER, identifier);
		outState.putString(SHARED_URL, sharedURL);
		// The controller adds its own state to the same bundle. `onViewCreated` reads it back
		// through `initFromBundle`.
		webWidgetController.saveStateToBundle(outState);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent)
	{
		buildAndCallUrl();
		if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN)
		{
			Utils.closeEditorSubscriptionScreen(getActivity());
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// After recreation, for example a rotation, the saved bundle wins. URL and HTML are then
		// restored by the controller instead of being re-read from the arguments.
		if (savedInstanceState != null)
		{
			title = savedInstanceState.getString(ARG_TITLE);
			identifier = savedInstanceState.getString(ARG_IDENTIFIER);
			sharedURL = savedInstanceState.getString(SHARED_URL);
			webWidgetController.initFromBundle(savedInstanceState);
		} else
		{
			title = getArguments().getString(ARG_TITLE);
			identifier = getArguments().getString(ARG_IDENTIFIER);
			webWidgetController.setUrl(getArguments().getString(ARG_URL));
			webWidgetController.setHtmlData(getArguments().getString(ARG_HTML_DATA));
		}
		toolbar.setTitle(title);
		// The share menu is only inflated when `sharedURL` is non-empty at this point. Without it,
		// `onMenuItemClickListener` is never attached.
		if (!Utils.isEmptyString(sharedURL))
		{
			toolbar.inflateMenu(R.menu.toolbar_share_menu);
			toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
		}
		buildAndCallUrl();
	}

	/**
	 * This method is run both after view creation and on every unlock event, so the page is
	 * rebuilt with current content.
	 */
	private void buildAndCallUrl()
	{
		// With identifier `"mciSearch"`, the URL is replaced by the controller's search URL before
		// loading. Any other identifier, or null, loads whatever URL or HTML was already set.
		if (TextUtils.equals(identifier, "rvfSearch") || TextUtils.equals(
			identifier, "mciSearch"))
		{
			webWidgetController.setUrl(webWidgetController.getMCSearchUrl());
		}
		webWidgetController.loadWebView();
	}

	private View.OnClickListener navigationOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			dismiss();
		}
	};

	private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem menuItem)
		{
			shareTextUrl();
			// Returning false reports the menu click as not consumed.
			return false;
		}
	};

	private void shareTextUrl()
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_action));

		// The `share_article_title` resource is formatted with the title and the shared URL, in
		// that order.
		String shareMessage = getString(R.string.share_article_title, title, sharedURL);
		share.putExtra(Intent.EXTRA_TEXT, shareMessage);

		startActivity(Intent.createChooser(share, getString(R.string.select_app_to_share)));
	}

	/**
	 * The next five public setters are only applied at specific points. `setURL` and `setHTMLData`
	 * act on the controller immediately. `setTitle`, `setIdentifier` and `setSharedURL` only store
	 * fields, which take effect at the next toolbar setup or `buildAndCallUrl`.
	 */
	public void setURL(String mURL)
	{
		webWidgetController.setUrl(mURL);
	}

	public void setHTMLData(String htmlData)
	{
		webWidgetController.setHtmlData(htmlData);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public void setSharedURL(String sharedURL)
	{
		this.sharedURL = sharedURL;
	}

	public void loadWebView()
	{
		webWidgetController.loadWebView();
	}
}
