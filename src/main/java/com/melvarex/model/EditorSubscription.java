/*
 * Holds an editor subscription and round-trips it through JSON: login credentials, a connected
 * flag, an optional profile, the content ids it delivers, and subscription periods, each linked to
 * a list of rubrics. addSubscriptionPeriod merges periods that share start and end dates.
 * isDateWithinEditorSubscriptionPeriod checks a rubric and date against the periods, and
 * isContentDeliveredByEditorSubscription checks the delivered ids. Turning the connection off
 * through setConnectedToEditor wipes the periods, delivered ids and credentials but keeps the
 * profile.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscription implements JSONParcelable {

	/**
	 * A date range with the rubrics it covers. The dates are kept as strings and are only ever
	 * compared as text.
	 */
	public static class SubscriptionPeriod implements JSONParcelable {

		private String endDate;
		private List<String> relatedRubricsList;
		private String startDate;

		public SubscriptionPeriod() {
			relatedRubricsList = new ArrayList<String>();
		}

		/**
		 * Two periods are equal when their start and end dates match, whatever their rubrics.
		 * addSubscriptionPeriod relies on this to find the period to add a rubric to.
		 */
		@Override
		public boolean equals(Object otherSubscription) {
			if (getClass() != otherSubscription.getClass())
				return false;

			SubscriptionPeriod subscriptionPeriod = (SubscriptionPeriod) otherSubscription;
			return TextUtils.equals(subscriptionPeriod.startDate, startDate) && TextUtils.equals(subscriptionPeriod.endDate, endDate);
		}

		/**
		 * startDate and endDate are required and throw if absent. Rubrics are appended to the
		 * existing list rather than replacing it, so filling the same object twice duplicates
		 * them.
		 */
		@Override
		public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
			startDate = jsonObject.getString("startDate");
			endDate = jsonObject.getString("endDate");

			if (jsonObject.has("rubrics")) {
				JSONArray rubricArray = jsonObject.getJSONArray("rubrics");
				for (int rubricIndex = 0; rubricIndex < rubricArray.length(); rubricIndex++) {
					relatedRubricsList.add(rubricArray.getString(rubricIndex));
				}
			}
		}

		public String getEndDate() {
			return endDate;
		}

		public List<String> getRelatedRubricsList() {
			return relatedRubricsList;
		}

		public String getStartDate() {
			return startDate;
		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("startDate", startDate);
				jsonObject.put("endDate", endDate);

				if (!relatedRubricsList.isEmpty()) {
					JSONArray jsonArray = new JSONArray();
					for (String rubric : relatedRubricsList) {
						jsonArray.put(rubric);
					}
					jsonObject.put("rubrics", jsonArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			return jsonObject;
		}

	}

	private String editorSubscriptionLogin;

	private String editorSubscriptionPassword;

	private boolean isConnectedToEditor;

	private List<SubscriptionPeriod> subscriptionPeriodList;

	private String profile;
	/**
	 * List of contentIds delivered by subscription
	 */
	private List<String> deliveredContentIds;

	public EditorSubscription() {
		editorSubscriptionLogin = "";
		editorSubscriptionPassword = "";

		subscriptionPeriodList = new ArrayList<SubscriptionPeriod>();
		deliveredContentIds = new ArrayList<String>();
	}

	/**
	 * Leaves profile and isConnectedToEditor untouched; setConnectedToEditor sets the flag itself.
	 */
	private void clearData() {
		subscriptionPeriodList.clear();
		deliveredContentIds.clear();
		editorSubscriptionLogin = "";
		editorSubscriptionPassword = "";
	}

	/**
	 * Replaces the delivered ids with the given list rather than appending to them.
	 */
	public void addDeliveredContentIds(List<String> contentsList) {

		if (!deliveredContentIds.isEmpty()) {
			deliveredContentIds.clear();
		}

		deliveredContentIds.addAll(contentsList);
	}

	/**
	 * @return true if the rubric has been added to the period
	 */
	public boolean addSubscriptionPeriod(String startDate, String endDate, String rubric) {
		// Example: adding (start S, end E, rubric sport) and then (S, E, news) gives one period
		// with both rubrics, and both calls return true. Adding sport again returns false and
		// changes nothing.
		SubscriptionPeriod subscription = new SubscriptionPeriod();
		subscription.startDate = startDate;
		subscription.endDate = endDate;

		// contains and indexOf both use SubscriptionPeriod.equals, so the new object is swapped
		// for the stored period with the same dates, and the rubric goes there.
		if (subscriptionPeriodList.contains(subscription)) {
			int subscriptionIndex = subscriptionPeriodList.indexOf(subscription);
			subscription = subscriptionPeriodList.get(subscriptionIndex);
		} else {
			subscriptionPeriodList.add(subscription);
		}

		if (!subscription.relatedRubricsList.contains(rubric)) {
			subscription.relatedRubricsList.add(rubric);
			return true;
		}

		return false;
	}

	/**
	 * Only profile, periods and issues are optional; profile falls back to an empty string. A
	 * missing login, password or isConnectedToEditor throws, and the catch leaves any fields set
	 * before the failure in place.
	 */
	@Override
	public void fillObjectFromJSON(JSONObject jsonObject) {
		try {
			editorSubscriptionLogin = jsonObject.getString("editorSubscriptionLogin");
			editorSubscriptionPassword = jsonObject.getString("editorSubscriptionPassword");
			isConnectedToEditor = jsonObject.getBoolean("isConnectedToEditor");
			profile = jsonObject.optString("profile");

			// When present, periods replace the current list; when absent, the current list is
			// kept. A malformed period stops the loop with the earlier periods already added.
			if (jsonObject.has("periods")) {
				JSONArray jsonArray = jsonObject.getJSONArray("periods");
				
				if (!subscriptionPeriodList.isEmpty()) {
					subscriptionPeriodList.clear();
				}
				for (int periodIndex = 0; periodIndex < jsonArray.length(); periodIndex++) {
					SubscriptionPeriod subscriptionPeriod = new SubscriptionPeriod();
					subscriptionPeriod.fillObjectFromJSON(jsonArray.getJSONObject(periodIndex));
					subscriptionPeriodList.add(subscriptionPeriod);
				}
			}

			if (jsonObject.has("issues")) {
				JSONArray jsonArray = jsonObject.getJSONArray("issues");

				if (!deliveredContentIds.isEmpty()) {
					deliveredContentIds.clear();
				}
				for (int issueIndex = 0; issueIndex < jsonArray.length(); issueIndex++) {
					deliveredContentIds.add(jsonArray.getString(issueIndex));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live list, so changes made by callers alter this object.
	 */
	public List<String> getAvailableContentIdList() {
		return deliveredContentIds;
	}

	public List<SubscriptionPeriod> getAvailablePeriodsList() {
		return subscriptionPeriodList;
	}

	public String getEditorSubscriptionLogin() {
		return Utils.isEmptyString(editorSubscriptionLogin) ? "" : editorSubscriptionLogin;
	}

	public String getEditorSubscriptionPassword() {
		return Utils.isEmptyString(editorSubscriptionPassword) ? "" : editorSubscriptionPassword;
	}

	
	public String getProfile() {
		return profile;
	}
	
	public boolean isConnectedToEditor() {
		return isConnectedToEditor;
	}

	public boolean isContentDeliveredByEditorSubscription(String contentId) {
		return deliveredContentIds.contains(contentId);
	}

	/**
	 * Dates are compared as strings with both bounds inclusive, so the test holds only when start,
	 * end and date share a format that sorts as text, such as zero-padded year-month-day. A period
	 * matches only if it also lists the rubric.
	 */
	public boolean isDateWithinEditorSubscriptionPeriod(String rubric, String date) {
		for (SubscriptionPeriod subscriptionPeriod : subscriptionPeriodList) {
			if (subscriptionPeriod.relatedRubricsList.contains(rubric) && date.compareTo(subscriptionPeriod.startDate) >= 0 && date.compareTo(subscriptionPeriod.endDate) <= 0) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public JSONObject parseToJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("editorSubscriptionLogin", editorSubscriptionLogin);
			jsonObject.put("editorSubscriptionPassword", editorSubscriptionPassword);
			jsonObject.put("isConnectedToEditor", isConnectedToEditor);
			
			// profile is omitted when empty, and fillObjectFromJSON then reads it back as an empty
			// string.
			if (!Utils.isEmptyString(profile)) {
				jsonObject.put("profile", profile);
			}
			
			if (!subscriptionPeriodList.isEmpty()) {
				JSONArray jsonArray = new JSONArray();
				for (SubscriptionPeriod subscriptionPeriod : subscriptionPeriodList) {
					jsonArray.put(subscriptionPeriod.parseToJSON());
				}
				jsonObject.put("periods", jsonArray);
			}

			if (!deliveredContentIds.isEmpty()) {
				JSONArray jsonArray = new JSONArray(deliveredContentIds);
				jsonObject.put("issues", jsonArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jsonObject;
	}

	/**
	 * Disconnecting clears the periods, delivered ids and credentials; connecting changes only the
	 * flag.
	 */
	public void setConnectedToEditor(boolean isConnectedToEditor) {
		this.isConnectedToEditor = isConnectedToEditor;

		if (!isConnectedToEditor) {
			clearData();
		}
	}

	/**
	 * An empty argument keeps the stored value, so the login and password can be updated one at a
	 * time.
	 */
	public void setEditorSubscriptionCredentials(String editorSubscriptionLogin, String editorSubscriptionPassword) {
		if (!Utils.isEmptyString(editorSubscriptionLogin)) {
			this.editorSubscriptionLogin = editorSubscriptionLogin;
		}

		if (!Utils.isEmptyString(editorSubscriptionPassword)) {
			this.editorSubscriptionPassword = editorSubscriptionPassword;
		}
	}
	
	public void setProfile(String profile) {
		this.profile = profile;
	}

}
