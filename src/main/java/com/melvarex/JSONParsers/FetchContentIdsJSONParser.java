package com.melvarex.JSONParsers;

import com.melvarex.model.IssueRubric;
import com.melvarex.pourlascience.GenericMagDataHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the data of the fetchContentIdsList web service: for each rubric, the ordered list of
 * all its content ids and the ids it offers.
 */
public class FetchContentIdsJSONParser {

    public static void parseJson(JSONObject data) throws JSONException {
        final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        JSONArray rubrics = data.getJSONArray("rubrics");
        for (int i = 0; i < rubrics.length(); i++) {
            JSONObject jsonRubric = rubrics.getJSONObject(i);
            IssueRubric issueRubric = genericMagDataHolder.getRubricById(jsonRubric.getString("rubricId"));
            // A rubric the application data did not name is added.
            if (issueRubric.isNil()) {
                issueRubric = new IssueRubric(jsonRubric.getString("rubricId"));
                genericMagDataHolder.addIssueRubric(issueRubric);
            }
            issueRubric.getRelatedContentIdsList().clear();
            issueRubric.addRelatedContentIdsList(
                    FetchDataJSONParser.toStringList(jsonRubric.getJSONArray("contentIds")));
            if (jsonRubric.has("offeredContentIds")) {
                issueRubric.addOfferedContentIds(
                        FetchDataJSONParser.toStringList(jsonRubric.getJSONArray("offeredContentIds")));
            }
        }
    }
}
