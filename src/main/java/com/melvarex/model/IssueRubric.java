/*
 * Holds one rubric's id, display name and two lists of content ids. The offered list is replaced
 * as a whole on each addOfferedContentIds call. The related list only grows, skips duplicates and
 * gives the issue count. Identity rests only on rubricId, which drives equals, hashCode and the
 * nil check. The display range setter turns 0 into the default of 12.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class IssueRubric implements NullObject {
    /**
     * Applied by setOverviewIssueDisplayRange only when it receives 0.
     */
    private static final int DEFAULT_OVERVIEWISSUEDISPLAYRANGE_VALUE = 12;

    private String rubricId;
    private String rubricName;
    private List<String> offeredContentIdsList;
    private List<String> relatedContentIdsList;

    // Gets the count max number of issues to display in overview for this rubric, if the value is 0 : the value is defaulted to 12
    private int overviewIssueDisplayRange;

    /**
     * Starts with an empty name and two empty lists, so the add methods and getters never meet a
     * null list; the id is kept as given, even if empty.
     */
    public IssueRubric(String pRubricId) {
        rubricId = pRubricId;
        rubricName = "";
        relatedContentIdsList = new ArrayList<>();
        offeredContentIdsList = new ArrayList<>();
    }

    /**
     * Replaces rather than appends: calling with [a, b] and then [c] leaves [c]. Duplicates inside
     * the given list are kept.
     */
    public void addOfferedContentIds(List<String> pOfferedContentIdsList) {
        if (!offeredContentIdsList.isEmpty()) {
            offeredContentIdsList.clear();
        }
        offeredContentIdsList.addAll(pOfferedContentIdsList);
    }

    /**
     * contains is a linear scan, so insertion order is kept and an id already present is ignored.
     */
    public void addRelatedContentId(String pContentId) {
        if (!relatedContentIdsList.contains(pContentId)) {
            relatedContentIdsList.add(pContentId);
        }
    }

    /**
     * Each id goes through the duplicate check, so passing [a, b, a] to an empty list stores [a,
     * b].
     */
    public void addRelatedContentIdsList(List<String> pContentIdList) {
        for (String id:pContentIdList) {
            addRelatedContentId(id);
        }
    }

    @Override
    public boolean equals(Object pIssueRubric) {
        // Two rubrics are equal when their ids match; TextUtils.equals also treats two null ids as
        // equal.
        return getClass() == pIssueRubric.getClass() && TextUtils.equals(((IssueRubric) pIssueRubric).rubricId, rubricId);
    }

    @Override
    public int hashCode() {
        return rubricId == null ? 0 : rubricId.hashCode();
    }

    public int getIssueCount() {
        return relatedContentIdsList.size();
    }

    /**
     * Returns the first position in pIssueList whose contentId matches, scanning no further than
     * the smaller of the two list sizes. With 3 related ids and 5 issues, a match at index 4 is
     * not reached and -1 comes back.
     */
    public int getIssueIndexByContentId(List<Issue> pIssueList, String pContentId) {
        for (int i = 0; (i < relatedContentIdsList.size() && i < pIssueList.size()); i++) {
            if (TextUtils.equals(pIssueList.get(i).contentId, pContentId)) {
                return i;
            }
        }
        return -1;
    }

    public List<String> getOfferedContentIdsList() {
        return offeredContentIdsList;
    }

    public int getOverviewIssueDisplayRange() {
        return overviewIssueDisplayRange;
    }

    public List<String> getRelatedContentIdsList() {
        return relatedContentIdsList;
    }

    public String getRubricId() {
        return rubricId;
    }

    public String getRubricName() {
        return rubricName;
    }

    @Override
    public boolean isNil() {
        // A rubric with an empty id counts as the null object.
        return Utils.isEmptyString(rubricId);
    }

    public void setOverviewIssueDisplayRange(int pOverviewIssueDisplayRange) {
        overviewIssueDisplayRange = pOverviewIssueDisplayRange;

        // 0 means unset, so setting 0 stores 12; any other value, negative included, is kept as
        // given.
        if (overviewIssueDisplayRange == 0) {
            overviewIssueDisplayRange = DEFAULT_OVERVIEWISSUEDISPLAYRANGE_VALUE;
        }
    }

    public void setRubricName(String pRubricName) {
        rubricName = pRubricName;
    }
}
