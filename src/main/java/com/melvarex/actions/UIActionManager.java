/*
 * Carries out a UIAction in the given context. Some types show dialog fragments, several of them
 * wrapped in a FullscreenFragment with a title. Others start activities or open a browser, and
 * reset and purchase requests go to the WorkerFragment. Parameter values are read under the keys
 * UIActionParser writes, such as action_url, contentId and productId. The fragment branches cast
 * the context to AppCompatActivity, so those types need an activity context.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.controllers.BookmarksFragment;
import com.melvarex.controllers.ContentsListActivity;
import com.melvarex.controllers.CorporateAccountFragment;
import com.melvarex.controllers.EditorSubscriptionFragment;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.FullscreenWebFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.SettingsFragment;
import com.melvarex.controllers.StoreSubscriptionFragment;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;

public class UIActionManager {

	public static void performUIAction(Context context, UIAction uiAction) {
		// A null context makes the call a no-op.
		if(context == null){
			return;
		}

		// Java switch cases share one scope, so fragment, fullscreenFragment, intent and urlString
		// are declared in an earlier case and reused in later ones.
		Fragment fragment;

		switch (uiAction.getActionType()) {
		case OPEN_STORE_SUBSCRIPTION:
			// The subscription screen is shown directly as a dialog rather than wrapped in a
			// FullscreenFragment.
			new StoreSubscriptionFragment().show(((AppCompatActivity) context).getSupportFragmentManager(), "store_subscription_fragment");
			break;
		case OPEN_EDITOR_SUBSCRIPTION:
			fragment = new EditorSubscriptionFragment();
			FullscreenFragment fullscreenFragment = new FullscreenFragment();
			fullscreenFragment.setChildFragment(fragment, context.getString(R.string.editor_subscription_screen_title));
			fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "editor_subscription_fragment");
			break;
		case OPEN_CORPORATE_SIGN_IN:
			fragment = new CorporateAccountFragment();
			fullscreenFragment = new FullscreenFragment();
			fullscreenFragment.setChildFragment(fragment, context.getString(R.string.corpo_connection_screen_title));
			fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "corporate_connection_fragment");
			break;
		case OPEN_SEARCH_VIEW:
			Intent intent = new Intent(context, SearchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
			break;
		case OPEN_WEB_PAGE_EXTERNALLY:
			// getParameterValue returns null when the parsed URL had no url= pair.
			String urlString = uiAction.getParameterValue("action_url");
			Utils.openWebPageInBrowser(context, urlString);
			break;
		case OPEN_WEB_PAGE_INTERNALLY:
			urlString = uiAction.getParameterValue("action_url");
			String htmlString = uiAction.getParameterValue("html_data");
			String identifier = uiAction.getParameterValue("action_identifier");
			String sharedURL = uiAction.getParameterValue("action_shared_url");
			AppCompatActivity activity = ((AppCompatActivity) context);
			// Looks up an already shown web fragment by tag, so that a second internal link
			// reloads the open fragment instead of stacking a new one.
			fragment = activity.getSupportFragmentManager().findFragmentByTag("web_fragment");
			boolean fragNull = (fragment == null);

			if (fragNull) {
				// The new fragment is registered under "web_fragment", which is the tag the lookup
				// above finds next time.
				FullscreenWebFragment webFragment = FullscreenWebFragment.newInstance(uiAction.getParameterValue("fullscreen_fragment"), identifier, urlString, htmlString);
				webFragment.setSharedURL(sharedURL);
				webFragment.show(activity.getSupportFragmentManager(), "web_fragment");
			} else {
				FullscreenWebFragment webFragment = (FullscreenWebFragment) fragment;
				// When the fragment is reused, an identifier takes precedence over a URL, and a
				// URL over HTML data. Only the rvfSearch and mciSearch identifiers change the
				// page. Each protected URL is set in turn, so the last one in the list is the one
				// loaded, and an empty list leaves the URL unchanged.
				if (!Utils.isEmptyString(identifier)) {
					if (TextUtils.equals(identifier, "rvfSearch") || TextUtils.equals(identifier, "mciSearch")){
						for (ProtectedUrl protectedUrl : GenericMagDataHolder.getSharedInstance().getProtectedUrlList()) {
							webFragment.setURL(protectedUrl.getBaseURL());
							webFragment.setIdentifier(identifier);
						}
					}
				} else if (!Utils.isEmptyString(urlString)) {
					webFragment.setURL(urlString);
				} else {
					webFragment.setHTMLData(htmlString);
				}
				// The shared URL is replaced even when it is null, and then the view reloads.
				webFragment.setSharedURL(sharedURL);
				webFragment.loadWebView();
			}
			break;
		case OPEN_SETTINGS_VIEW:
			fragment = new SettingsFragment();
			fullscreenFragment = new FullscreenFragment();
			fullscreenFragment.setChildFragment(fragment, context.getString(R.string.settings_screen_title));
			fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "settings_fragment");
			break;
		case OPEN_ISSUE_VIEW:
			intent = new Intent(context, IssueDetailsActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing IssueDetailsActivity in the task to the
			// front and finishes the activities above it, rather than starting another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("contentId", uiAction.getParameterValue("contentId"));
			context.startActivity(intent);
			break;
		case OPEN_RUBRIC_VIEW:
			intent = new Intent(context, ContentsListActivity.class);
			intent.putExtra("rubricId", uiAction.getParameterValue("rubricId"));
			context.startActivity(intent);
			break;
		case OPEN_BOOKMARKS_VIEW:
			fragment = new BookmarksFragment();
			fullscreenFragment = new FullscreenFragment();
			fullscreenFragment.setChildFragment(fragment, context.getString(R.string.bookmarks));
			fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "bookmarks_fragment");
			break;
		case OPEN_APPLICATION:
			// Reads the storeUrl= value, which the parser stores as action_store_url.
			urlString = uiAction.getParameterValue("action_store_url");
			Utils.openWebPageInBrowser(context, urlString);
			break;
		case RESET_DATA:
			WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps();
			break;
		case PURCHASE_ARTICLE:
			String articleId = uiAction.getParameterValue("articleId");
			String productId = uiAction.getParameterValue("productId");
			// Articles are bought as consumable items, identified by both the article id and the
			// store product id.
			WorkerFragment.getWorkerFragment().purchaseItem(articleId, productId, PurchaseItemType.CONSUMABLE);
			break;
		// OPEN_BACKUP_VIEW, OPEN_SUPPORT_VIEW, OPEN_CREDITS_VIEW, OPEN_LIBRARY_VIEW and NONE have
		// no case here and do nothing.
		default:
			break;
		}

	}

}
