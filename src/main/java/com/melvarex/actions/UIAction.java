/*
 * Holds a UI action type together with its string parameters. getName gives each type the token
 * that UIActionParser searches for in an action URL and strips from it. The parameters the parser
 * extracts are later read by UIActionManager through getParameterValue.
 */
package com.melvarex.actions;

import java.util.HashMap;
import java.util.Map;

public class UIAction {

	public enum UIActionType {
		OPEN_STORE_SUBSCRIPTION, 
		OPEN_EDITOR_SUBSCRIPTION, 
		OPEN_CORPORATE_SIGN_IN, 
		OPEN_SEARCH_VIEW, 
		OPEN_WEB_PAGE_EXTERNALLY, 
		OPEN_WEB_PAGE_INTERNALLY, 
		OPEN_SETTINGS_VIEW, 
		OPEN_BACKUP_VIEW,
		OPEN_SUPPORT_VIEW, 
		OPEN_CREDITS_VIEW, 
		OPEN_ISSUE_VIEW, 
		OPEN_RUBRIC_VIEW, 
		OPEN_LIBRARY_VIEW, 
		OPEN_BOOKMARKS_VIEW,
		OPEN_APPLICATION, 
		RESET_DATA, 
		PURCHASE_ARTICLE, 
		NONE;

		/**
		 * Returns null for NONE, the only type without a case. Tokens ending in "?" include that
		 * character, so stripping the name also removes the "?" before the parameters.
		 * OPEN_LIBRARY_VIEW maps to the downloads token.
		 */
		public static String getName(UIActionType type){
			String name = null;
			switch (type) {
			case OPEN_STORE_SUBSCRIPTION:
				name= "open_store_subscriptions_view";
				break;
			case OPEN_EDITOR_SUBSCRIPTION:
				name = "open_editor_subscription_view";
				break;
			case OPEN_SEARCH_VIEW:
				name = "open_search_view";
				break;
			case OPEN_WEB_PAGE_EXTERNALLY:
				name = "open_webview_outside?";
				break;
			case OPEN_WEB_PAGE_INTERNALLY:
				name = "open_webview_inside?";
				break;
			case OPEN_SETTINGS_VIEW:
				name = "open_settings_view";
				break;
			case OPEN_BACKUP_VIEW:
				name = "open_backup_view";
				break;
			case OPEN_SUPPORT_VIEW:
				name = "open_support_view?";
				break;
			case OPEN_CREDITS_VIEW:
				name = "open_credits_view";
				break;
			case OPEN_ISSUE_VIEW:
				name = "open_issue_details_view?";
				break;
			case OPEN_RUBRIC_VIEW:
				name = "open_rubric_view?";
				break;
			case OPEN_LIBRARY_VIEW:
				name = "open_downloads_view";
				break;
			case OPEN_BOOKMARKS_VIEW: 
				name = "open_bookmarks_view";
				break;
			case OPEN_APPLICATION:
				name = "open_store_app?";
				break;
			case OPEN_CORPORATE_SIGN_IN:
				name = "open_corporate_sign_in_view?";
				break;
			case RESET_DATA:
				name = "clean_fetch_content";
				break;
			case PURCHASE_ARTICLE:
				name = "buy_article?";
				break;
			default:
				break;
			}

			return name;
		}
	}

	private UIActionType actionType;
	/**
	 * The map is public, so callers can also use it directly. Adding a key a second time replaces
	 * the earlier value.
	 */
	public Map<String, String> parameters;

	public UIAction(UIActionType actionType){
		this.actionType = actionType;
		parameters = new HashMap<String, String>();
	}

	public void addParameter(String key, String value){
		parameters.put(key, value);
	}

	public UIActionType getActionType(){
		return actionType;
	}

	/**
	 * Returns null for a key that was never added.
	 */
	public String getParameterValue(String parameterName){
		return parameters.get(parameterName);
	}
}
