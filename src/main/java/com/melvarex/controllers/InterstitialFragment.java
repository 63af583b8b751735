/*
 * Shows a full-screen ad as a dialog and reports display and click analytics. The caller sets the
 * ad and its name through `createInterstitialFragment`, which stores them in static fields.
 * `onCreate` rebuilds the child `FCAdFragment` from those fields. `onCreateDialog` places that
 * child into the layout and sends the display tag. Ad end or close dismisses the dialog, and an ad
 * click opens the browser.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.fcad.FCAdFragment;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

import java.util.Objects;

public class InterstitialFragment extends AppCompatDialogFragment
{
	/**
	 * These fields are static, so they are shared by all instances. This lets `onCreate` rebuild
	 * the ad after the fragment is recreated.
	 */
	private static String interstitialName;
	private static FCAdObject fcAdObject;
	private FCAdFragment fcAdFragment;
	private AnalyticsManager analyticsManager;

	/**
	 * This must be called before the dialog is created, because `onCreate` calls it again with the
	 * static values. Called with nothing set, the ad object passed on would be null.
	 */
	public void createInterstitialFragment(FCAdObject fcAdObject, String name)
	{
		fcAdFragment = FCAdFragment.newInstance(fcAdObject);
		fcAdFragment.setFCAdViewListener(fcAdViewListener);
		InterstitialFragment.fcAdObject = fcAdObject;
		interstitialName = name;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
		analyticsManager = AnalyticsManager.getAnalyticsManagerInstance();

		createInterstitialFragment(fcAdObject, interstitialName);

	}


	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The transaction places the ad into `content_layout`, which is inflated in
		// `onCreateView`.
		if(fcAdFragment != null) {
			FragmentTransaction fragmentTransaction =
					getChildFragmentManager().beginTransaction();
			fragmentTransaction
					.replace(R.id.content_layout, fcAdFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
		// The display tag is sent every time a dialog is created, including on recreation.
		sendAnalyticTag("interstitiel_affich\u00e9");
		Dialog dialog = new Dialog(Objects.requireNonNull(getContext()), getTheme())
		{
			@Override
			public void onBackPressed() {
				// Back presses only close the dialog while the fragment is attached.
				if (isAdded()) {
					super.onBackPressed();
				}
			}
		};
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
		return dialog;
	}
	@Override
	public View onCreateView(
		@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.interstitial_fragment_layout, container, false);
	}

	private FCAdViewListener fcAdViewListener = new FCAdViewListener()
	{
		@Override
		public void onFCAdEnd()
		{
			if (isAdded())
			{
				// Allowing state loss lets the dismissal go through even after the host's state
				// has been saved.
				dismissAllowingStateLoss();
			}
		}

		@Override
		public void onFCAdClick(String url)
		{
			Utils.openWebPageInBrowser(getContext(), url);
			sendAnalyticTag("interstitiel_selectionn\u00e9");
		}

		@Override
		public void onFCAdClosed()
		{
			if (isAdded())
			{
				dismissAllowingStateLoss();
			}
		}
	};

	private void sendAnalyticTag(String actionType)
	{
		AnalyticTag analyticTag = AnalyticTag.newInstance(actionType);
		// Every tag carries the interstitial name under `"nom"`, read from the static field.
		analyticTag.addParameter("nom", interstitialName);
		analyticsManager.sendTag(analyticTag);
	}


}
