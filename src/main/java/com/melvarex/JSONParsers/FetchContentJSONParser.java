package com.melvarex.JSONParsers;

import com.melvarex.model.Issue;
import com.melvarex.pourlascience.GenericMagDataHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the issues list answered by the fetchContent and checkContentUpdate web services into
 * the data holder, where an issue replaces the one loaded under the same content id.
 */
public class FetchContentJSONParser {

    /**
     * @return {@code true} if at least one issue has been parsed.
     */
    public static boolean parseIssuesList(JSONObject data) throws JSONException {
        final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        JSONArray issues = data.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            Issue issue = new Issue();
            issue.fillObjectFromJSON(issues.getJSONObject(i));
            genericMagDataHolder.addIssue(issue);
        }
        return issues.length() > 0;
    }
}
