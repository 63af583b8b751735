/*
 * Builds a named analytics event whose string parameters live in a Bundle. newInstance creates it
 * with an empty Bundle, chained addParameter calls fill it, and the getters expose either that
 * Bundle or a HashMap copy of it.
 */
package com.melvarex.model;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AnalyticTag {

	private String tagName;
	private Bundle params;

	private AnalyticTag() {

	};

	private Map<String, String> convertResourceBundleToMap(Bundle resourceBundle) {
		Map<String, String> map = new HashMap<String, String>();

		for (String key : resourceBundle.keySet())
			map.put(key, resourceBundle.getString(key));

		return map;
	}

	public static AnalyticTag newInstance(String tagName) {
		AnalyticTag analyticTag = new AnalyticTag();
		analyticTag.tagName = tagName;
		analyticTag.params = new Bundle();
		return analyticTag;
	}

	public AnalyticTag addParameter(String key, String value) {
		params.putString(key, value);
		return this;
	}

	public String getTagName() {
		return tagName;
	}

	/**
	 * Returns the same Bundle that addParameter writes to, so later additions show up through it.
	 */
	public Bundle getTagParametersBundle() {
		return params;
	}

	public Map<String, String> getTagParametersMap() {
		return convertResourceBundleToMap(params);
	}

}
