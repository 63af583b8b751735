/*
 * Tracks timed previews per content id and persists how much of each has been used. The singleton
 * starts an asynchronous read of an encrypted internal file when it is created, so previewsList
 * may still be empty right after getPreviewManager returns. startPreviewForContentId reuses or
 * adds a Preview and runs a CountDownTimer over the remaining milliseconds, adding one
 * UPDATE_PERIOD per tick and notifying a weakly held callback at the end. pausePreview and
 * removePreviewForContentId write the list back to storage.
 */
package com.melvarex.helpers;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.model.Issue;
import com.melvarex.model.Preview;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ReadFileCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager {

    /**
     * Timer tick length in milliseconds, also the amount each tick adds to spentPreviewDuration.
     */
    private static long UPDATE_PERIOD = 1000; // Preview period updater is updated every second;

    /**
     * Name of the encrypted internal-storage file that holds the saved previews.
     */
    public static String PREVIEWS_FILE_NAME = "previews";

    /**
     * Key of the JSON array of previews inside that file.
     */
    public static String PREVIEWS_LIST = "previewsList";

    private static PreviewManager previewManager;

    private GenericMagDataHolder genericMagDataHolder;

    private CountDownTimer countDownTimer;

    private Preview currentPreview;

    /**
     * Kept from load to save, so any other keys read from the file are written back along with the
     * updated list.
     */
    private JSONObject rootJSONObject;

    public List<Preview> previewsList;

    private WeakReference<PreviewManagerCallback> previewManagerCallbackWeakReference;

    private PreviewManager() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        previewsList = new ArrayList<>();
        previewManagerCallbackWeakReference = new WeakReference<>(null);
        rootJSONObject = new JSONObject();
        loadPreviewsFromStorage();
    }

    /**
     * Replaces the list with the array's entries. On a missing array or a bad entry the exception
     * is logged, and the list keeps whatever was added before the failure.
     */
    private void fillPreviewsMapFromJSON(JSONObject rootObject) {
        if (!previewsList.isEmpty()) {
            previewsList.clear();
        }

        try {
            JSONArray previewsJsonArray = rootObject.getJSONArray(PREVIEWS_LIST);

            for (int i = 0; i < previewsJsonArray.length(); i++) {
                JSONObject previewJsonObject = previewsJsonArray.getJSONObject(i);

                Preview preview = new Preview();
                preview.fillObjectFromJSON(previewJsonObject);
                Issue issue = genericMagDataHolder.getIssueByContentId(preview.contentId);
                // The initial duration is taken from the current issue rather than from the file,
                // and startPreviewForContentId sets it again when a preview starts.
                preview.initialPreviewDuration = issue.getPreviewDurationInSeconds();

                previewsList.add(preview);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static PreviewManager getPreviewManager() {
        if (previewManager == null) {
            previewManager = new PreviewManager();
        }
        return previewManager;
    }

    private void loadPreviewsFromStorage() {
        // The list is filled later, in the callback. Data that fails to parse leaves
        // rootJSONObject and the list unchanged.
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, new ReadFileCallback() {
            @Override
            public void onReturnData(String data) {
                try {
                    rootJSONObject = new JSONObject(data);
                    fillPreviewsMapFromJSON(rootJSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void savePreviewsData() {
        // Serializes the whole list and writes it asynchronously, with no completion callback.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, PREVIEWS_FILE_NAME, storePreviewsListToJSONObject().toString(), null);
    }

    private JSONObject storePreviewsListToJSONObject() {
        JSONObject previewsRootJSONObject = null;
        try {
            JSONArray previewsJSONArray = new JSONArray();

            for (Preview preview : previewsList) {
                previewsJSONArray.put(preview.parseToJSON());
            }

            rootJSONObject.put(PREVIEWS_LIST, previewsJSONArray);
            previewsRootJSONObject = rootJSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return previewsRootJSONObject;
    }

    public int[] getDurationInMinutesAndSeconds(int durationInSeconds) {
        // Example: 125 seconds gives {2, 5}.
        return new int[] {durationInSeconds / 60, durationInSeconds % 60};
    }

    public void pausePreview() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Saving here is what persists spent time; the timer's ticks change only memory.
        savePreviewsData();
    }

    /**
     * False when the issue has no preview (duration 0) or any stored entry for the id has already
     * spent time. True otherwise, including when no entry exists yet.
     */
    public boolean previewSessionNotStartedYetForContentId(String contentId) {
        Issue issue = genericMagDataHolder.getIssueByContentId(contentId);

        if (issue.getPreviewDurationInSeconds() == 0) {
            return false;
        }

        for (Preview preview : previewsList) {
            if (TextUtils.equals(preview.contentId, contentId) && preview.spentPreviewDuration > 0) {
                return false;
            }
        }

        return true;
    }

    public void removePreviewForContentId(String contentId) {
        // Only the first matching entry is removed, and the list is saved only when something was
        // removed.
        Iterator<Preview> previewIterator = previewsList.iterator();
        while (previewIterator.hasNext()) {
            if (TextUtils.equals(previewIterator.next().contentId, contentId)) {
                previewIterator.remove();
                savePreviewsData();
                break;
            }
        }

    }

    public void setPreviewManagerCallback(PreviewManagerCallback previewManagerCallback) {
        previewManagerCallbackWeakReference = new WeakReference<>(previewManagerCallback);
    }

    public void startPreviewForContentId(String contentId, int durationInSeconds) {
        // The long multiply keeps large second counts from overflowing int; for example 600
        // seconds becomes 600000 milliseconds.
        long durationInMilliseconds = durationInSeconds * 1000L;
        currentPreview = new Preview(contentId, durationInMilliseconds);

        // contains and indexOf rely on Preview.equals. A stored entry is reused so its spent time
        // carries over, while its initial duration is reset to the value passed in.
        if (previewsList.contains(currentPreview)) {
            int index = previewsList.indexOf(currentPreview);
            currentPreview = previewsList.get(index);
            currentPreview.initialPreviewDuration = durationInMilliseconds;
        } else {
            previewsList.add(currentPreview);
        }

        // Example: 600000 ms initial with 240000 ms spent leaves 360000 ms to count down.
        final long remainingTime = currentPreview.initialPreviewDuration - currentPreview.spentPreviewDuration;

        countDownTimer = new CountDownTimer(remainingTime, UPDATE_PERIOD) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A fixed amount is added per tick instead of reading millisUntilFinished, so
                // spent time advances in whole ticks.
                currentPreview.spentPreviewDuration += UPDATE_PERIOD;
            }

            @Override
            public void onFinish() {
                // Snaps spent time to the full duration, so the entry shows the preview as used up
                // even if ticks undercounted.
                currentPreview.spentPreviewDuration = currentPreview.initialPreviewDuration;
                if (previewManagerCallbackWeakReference.get() != null) {
                    previewManagerCallbackWeakReference.get().onPreviewPeriodHasFinished();
                }
            }
        };

        countDownTimer.start();
    }


    public interface PreviewManagerCallback {
        void onPreviewPeriodHasFinished();
    }
}
