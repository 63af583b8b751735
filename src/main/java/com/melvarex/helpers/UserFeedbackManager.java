/*
 * Stores in default shared preferences how many spaced-out reading sessions have happened and
 * whether feedback was already sent, and uses both values to decide when a feedback prompt may
 * appear.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.melvarex.model.AppParameters;

public class UserFeedbackManager extends ContextWrapper {

    private SharedPreferences sharedPreferences;

    public UserFeedbackManager(Context base) {
        super(base);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    public void incrementReadCount() {
        // The default of 0 measures the first gap from the epoch, so a first call normally counts.
        long lastReadTime = sharedPreferences.getLong("last_issue_read_timestamp", 0);
        long currentTime = System.currentTimeMillis();
        // Reads closer together than the configured interval are ignored, and they do not move the
        // timestamp, so a burst of reads adds only one to the count.
        if ((currentTime - lastReadTime) > AppParameters.READER_USAGE_MIN_TIME_INTERVAL) {
            sharedPreferences.edit().putLong("last_issue_read_timestamp", currentTime).apply();
            int issueReadCount = sharedPreferences.getInt("issue_read_count", 0);
            ++issueReadCount;
            sharedPreferences.edit().putInt("issue_read_count", issueReadCount).apply();
        }
    }

    public boolean isUserFeedbackAvailable() {
        if (!AppParameters.FEEDBACK_POPUP_ENABLED) {
            return false;
        } else {
            int issueReadCount = sharedPreferences.getInt("issue_read_count", 0);
            boolean isFeedbackSent = sharedPreferences.getBoolean("user_feedback_sent", false);
            // With a threshold of 3, the prompt becomes available after the third counted read and
            // stays available until setUserFeedbackSent is called.
            return !isFeedbackSent && issueReadCount >= AppParameters.READER_USAGE_COUNT_THRESHOLD;
        }
    }

    public void setUserFeedbackSent() {
        // Nothing shown here clears this flag, so once it is set isUserFeedbackAvailable returns
        // false from then on.
        sharedPreferences.edit().putBoolean("user_feedback_sent", true).apply();
    }

}
