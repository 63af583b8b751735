/*
 * Holds one bookmark (content id, label, page number) and converts it to and from a JSONObject
 * under the keys contentId, label and pageNumber.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements JSONParcelable {

	public String contentId;

	public String label;

	public int pageNumber;

	public Bookmark() {
	}

	public Bookmark(String contentId, String label, int pageNumber) {
		this.contentId = contentId;
		this.label = label;
		this.pageNumber = pageNumber;
	}

	/**
	 * Only labels are compared, so two bookmarks with the same label but a different content id or
	 * page count as equal. TextUtils.equals treats two null labels as equal.
	 */
	@Override
	public boolean equals(Object otherBookmark) {
		if (getClass() != otherBookmark.getClass())
			return false;
		Bookmark bookmark = (Bookmark) otherBookmark;

		return TextUtils.equals(bookmark.label, label);
	}

	@Override
	public void fillObjectFromJSON(JSONObject jsonObject) {
		try {
			contentId = jsonObject.getString("contentId");
			label = jsonObject.getString("label");
			pageNumber = jsonObject.getInt("pageNumber");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject parseToJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("contentId", contentId);
			jsonObject.put("label", label);
			jsonObject.put("pageNumber", pageNumber);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jsonObject;
	}

}
