/*
 * Drives one ad from request to display. launchFCAdRequest posts the parameters and the ad id to
 * the server, and the response is parsed into the shared FCAdData for that id. An FCAdUpdate then
 * fetches the images, and when it ends the ad is marked ready and the listeners are notified.
 * Listeners receive the JSON result, the ready signal and, for interstitials, the content delivery
 * period. Each constructor also sets the static appPackage that FCAdUpdate uses to build its
 * storage path.
 */
package com.melvarex.fcad;

import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;

import com.melvarex.utils.PostTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FCAdObject implements PostTask.PostResponseCallback, FCAdUpdate.OnUpdateListener {
    private FCAdObjectListener mAdObjectListener;
    private FCDeliverContentListener deliverContentlistener;
    private Context context;
    private FCAdType type;
    private FCAdData data;

    private String server_url;
    private String adId;

    private boolean isReadyToDisplay;

    /**
     * This value is shared by all instances and overwritten by each constructor; it is set before
     * any FCAdUpdate runs because updates start only from this class.
     */
    public static String appPackage = "";

    public FCAdObject(Context context, String adId, String serverURL,
                      FCAdType type) {
        this.context = context;
        this.adId = adId;
        this.server_url = serverURL;
        this.type = type;

        isReadyToDisplay = false;
        data = FCAdData.getInstance(adId);

        appPackage = context.getApplicationContext().getPackageName();
    }

    /* *****************
     * PUBLIC METHOD
     * *****************/

    public FCAdObjectListener getAdObjectListener() {
        return mAdObjectListener;
    }

    public FCAdData getData() {
        return data;
    }

    /**
     * @return The type of the FCAdObject (banner or interstitial)
     */
    public FCAdType getType() {
        return type;
    }

    /**
     * @return True if the specified FCadObject is ready to be displayed, false otherwise
     */
    public boolean isReadyToDisplay() {
        return isReadyToDisplay;
    }

    public void launchFCAdRequest(Map<String, String> postDataParams) {
        // Connect to the rest api
        postDataParams.put("fcadId", adId);

        // The caller's map now also holds fcadId, since the put above changes it in place; the
        // answer comes back through onRequestSuccess or onRequestError.
        PostTask postTask = new PostTask(context, postDataParams, 0);
        postTask.setResponseCallback(this);
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.server_url);
    }

    public void setFCAdObjectListener(FCAdObjectListener listener) {
        mAdObjectListener = listener;
    }

    public void setFCDeliverContentListener(FCDeliverContentListener deliverContentListener) {
        this.deliverContentlistener = deliverContentListener;
    }

    /* ********************
     * ON UPDATE INTERFACE
     ******************** */

    @Override
    public void OnUpdateEnd() {
        isReadyToDisplay = true;

        if (mAdObjectListener != null) {
            mAdObjectListener.onFCAdReadyToDisplay();
        }

        // This branch runs only for interstitials whose entry has delivery turned on, and only
        // when a delivery listener is set.
        if (type == FCAdType.INTERSTITIAL && data.getCurrentEntrie().deliverContentDuringAdActivationPeriod && deliverContentlistener != null) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dateStart = new Date();
            Date dateEnd = new Date();
            // If a ParseException is thrown, the current time set above stays in place of that
            // date and of any date not yet parsed.
            try {
                dateStart = dateFormat.parse(data.getCurrentEntrie().deliverContentStartDate);
                dateEnd = dateFormat.parse(data.getCurrentEntrie().deliverContentEndDate);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }

            deliverContentlistener.onFCADisDeliveringContentOnPeriod(dateStart, dateEnd);
        }
    }

    /* *******************
     * PRIVATE
     *******************/

    private void startCampaign(FCAdUpdate.OnUpdateListener listener) {
        // Without a parsed entry no update starts, so OnUpdateEnd never fires and isReadyToDisplay
        // stays false.
        if (data.getCurrentEntrie() == null)
            return;

        FCAdUpdate update = new FCAdUpdate(adId);
        update.setOnUpdateListener(listener);
        update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public enum FCAdType {
        BANNER, INTERSTITIAL
    }

    /* *********************
     * POST RESP INTERFACE
     ********************* */

    @Override
    public void onRequestError(int resposeCode) {
        Log.e("FCADObject", "Error while guetting FCAd JSON (error code : " + resposeCode + ")");

        if (mAdObjectListener != null) {
            mAdObjectListener.onFCADJSONReceived(false, null);
        }
    }

    @Override
    public void onRequestSuccess(int responseCode, String response) {
        data.setJSON(response);
        // No entry is available when the JSON could not be parsed
        FCAdEntry entry = data.getCurrentEntrie();
        // This may be an entry left from an earlier response if this one failed to parse, because
        // FCAdData keeps the previous entry in that case.
        Map<String, String> fcadConstantKeyValues = entry != null ? entry.convertToMap() : null;

        // The update runs asynchronously; the JSON callback below does not wait for it.
        startCampaign(this);

        // An empty response means no FCAd was sent
        if (mAdObjectListener != null) {
            mAdObjectListener.onFCADJSONReceived(!response.isEmpty(), fcadConstantKeyValues);
        }
    }
}
