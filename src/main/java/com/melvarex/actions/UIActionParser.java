/*
 * Turns an action URL into a UIAction. The scheme prefix is removed, and the type is the first
 * one, checked in a fixed order, whose name occurs in the remaining text. For types that take
 * parameters, the name is stripped and the rest is split on "||" into key=value pairs. A URL that
 * matches no type gives a NONE action.
 */
package com.melvarex.actions;

import com.melvarex.actions.UIAction.UIActionType;

public class UIActionParser {
	
	/**
	 * For example, "open_issue_details_view?contentId=42||rubricId=7" becomes
	 * "contentId=42||rubricId=7" once the name is removed, which yields contentId 42 and rubricId
	 * 7. Pairs with unknown keys are dropped.
	 */
	private static void appActionParameters(String uiActionString, UIActionType uiActionType, UIAction uiAction){
		String paramsURL = uiActionString.replace(UIAction.UIActionType.getName(uiActionType),"");
		String[] params = paramsURL.split("\\|\\|");
		
		for (String param : params) {
			// identifier and the id keys use replace, which removes every occurrence of the
			// prefix, including any inside the value. url and storeUrl use substring instead, so a
			// link that itself contains "url=" stays intact.
			if(param.startsWith("identifier=")) {
				uiAction.addParameter("action_identifier", param.replace("identifier=", ""));
			}
			else if (param.startsWith("url=")) {
				uiAction.addParameter("action_url", param.substring("url=".length()));
			}
			else if (param.startsWith("storeUrl=")) {
				uiAction.addParameter("action_store_url", param.substring("storeUrl=".length()));
			}
			else if (param.startsWith("contentId=")) {
				uiAction.addParameter("contentId", param.replace("contentId=", ""));
			}
			else if (param.startsWith("rubricId=")) {
				uiAction.addParameter("rubricId", param.replace("rubricId=", ""));
			}
			else if (param.startsWith("productId=")) {
				uiAction.addParameter("productId", param.replace("productId=", ""));
			}
			else if (param.startsWith("articleId=")) {
				uiAction.addParameter("articleId", param.replace("articleId=", ""));
			}
		}
	}
	
	public static UIAction parseUIAction(String uiActionURL){
		UIAction uiAction;
		
		// replace removes every occurrence of the prefix, not only a leading one.
		String paramsURL = uiActionURL.replace("mozzo://", "");
		
		// The order of these checks matters because matching uses contains, so a type name found
		// anywhere wins, even inside a parameter value. For example,
		// "open_webview_outside?url=x/open_search_view" gives OPEN_SEARCH_VIEW, because search is
		// checked before the external web page.
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_EDITOR_SUBSCRIPTION))){
			uiAction = new UIAction(UIActionType.OPEN_EDITOR_SUBSCRIPTION);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_SEARCH_VIEW))){
			uiAction = new UIAction(UIActionType.OPEN_SEARCH_VIEW);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_STORE_SUBSCRIPTION))){
			uiAction = new UIAction(UIActionType.OPEN_STORE_SUBSCRIPTION);
			return uiAction;
		}
		
		// Types with a call to appActionParameters keep their parameters. The other types ignore
		// anything after the name.
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_APPLICATION))){
			uiAction = new UIAction(UIActionType.OPEN_APPLICATION);
			appActionParameters(paramsURL, UIActionType.OPEN_APPLICATION, uiAction);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_WEB_PAGE_EXTERNALLY))){
			uiAction = new UIAction(UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
			appActionParameters(paramsURL, UIActionType.OPEN_WEB_PAGE_EXTERNALLY, uiAction);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_WEB_PAGE_INTERNALLY))){
			uiAction = new UIAction(UIActionType.OPEN_WEB_PAGE_INTERNALLY);
			appActionParameters(paramsURL, UIActionType.OPEN_WEB_PAGE_INTERNALLY, uiAction);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_SETTINGS_VIEW))){
			uiAction = new UIAction(UIActionType.OPEN_SETTINGS_VIEW);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_BOOKMARKS_VIEW))){
			uiAction = new UIAction(UIActionType.OPEN_BOOKMARKS_VIEW);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_BACKUP_VIEW))){
			uiAction = new UIAction(UIActionType.OPEN_BACKUP_VIEW);
			return uiAction;
		}
		
		// Parameters are parsed for this type too, although UIActionManager has no case for
		// OPEN_SUPPORT_VIEW.
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_SUPPORT_VIEW))){
			uiAction = new UIAction(UIActionType.OPEN_SUPPORT_VIEW);
			appActionParameters(paramsURL, UIActionType.OPEN_SUPPORT_VIEW, uiAction);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_CREDITS_VIEW))){
			uiAction = new UIAction(UIActionType.OPEN_CREDITS_VIEW);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_ISSUE_VIEW))){
			uiAction = new UIAction(UIActionType.OPEN_ISSUE_VIEW);
			appActionParameters(paramsURL, UIActionType.OPEN_ISSUE_VIEW, uiAction);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_RUBRIC_VIEW))){
			uiAction = new UIAction(UIActionType.OPEN_RUBRIC_VIEW);
			appActionParameters(paramsURL, UIActionType.OPEN_RUBRIC_VIEW, uiAction);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.OPEN_CORPORATE_SIGN_IN))){
			uiAction = new UIAction(UIActionType.OPEN_CORPORATE_SIGN_IN);
			appActionParameters(paramsURL, UIActionType.OPEN_CORPORATE_SIGN_IN, uiAction);
			return uiAction;
		}

		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.RESET_DATA))){
			uiAction = new UIAction(UIActionType.RESET_DATA);
			return uiAction;
		}
		
		if(paramsURL.contains(UIAction.UIActionType.getName(UIActionType.PURCHASE_ARTICLE))){
			uiAction = new UIAction(UIActionType.PURCHASE_ARTICLE);
			appActionParameters(paramsURL, UIActionType.PURCHASE_ARTICLE, uiAction);
			return uiAction;
		}
		
		// OPEN_LIBRARY_VIEW is never produced here. An unmatched URL falls back to NONE, which
		// UIActionManager ignores.
		return new UIAction(UIActionType.NONE);
	}
}
