package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.GenericMagDataHolder;
import com.melvarex.pourlascience.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a {@link WebserviceProxy} object that handles a Webservice call.
 */
public class WebserviceProxy extends ContextWrapper {
	/** Error code used when no more specific error code is known. */
	public static final int DEFAULT_ERROR_CODE = 99;
	/** Network error code. */
	public static final int NETWORK_ERROR = -11;
	/** Error code used when the server returns an internal error. */
	public static final int SYSTEM_ERROR = -1;
	/** The URL to call. */
	private String urlString;
	/** The parameters for the HTTP call. */
	private Map<String, String> parameters;
	/**
	 * Defines if a delay is applied between two calls. If <code>true</code>, the minimum delay between two identical calls is currently defined in: {@link AppParameters#REFRESH_DATA_FREQ_IN_SECONDS}.
	 */
	private boolean minimumDelayBetweenCallsApplied;
	/** Whether the response is saved in the private file system. */
	private boolean responseSavedInInternalStorage;
	/** The task code used to identify the calling process. */
	private int taskCode;
	/** The local webservice response (encapsulated in String) read from the internal storage. */
	private String localResponse;
	/** The preference name. */
	private String lastCallTimePrefName;
	/** The application preferences stored locally. */
	private SharedPreferences appPrefs;
	/** A Weak reference to the callback to avoid any memory leak. */
	private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;

	/**
	 * Defines the webservice proxy parameters by using a {@link WebserviceProxyBuilder}.
	 */
	private WebserviceProxy(WebserviceProxyBuilder builder) {
		// Only the application context reaches this wrapper, because the builder converts whatever
		// context it is given.
		super(builder.context);
		urlString = builder.urlString;
		minimumDelayBetweenCallsApplied = builder.minimumDelayBetweenCallsApplied;
		responseSavedInInternalStorage = builder.responseSavedToInternalStorage;

		if (builder.parameters == null) {
			parameters = new HashMap<String, String>();
		} else {
			// The caller's map is kept, not copied. getParams() later adds the standard, random,
			// currentTs and token entries to it, so the caller's own map holds them after the body
			// is built.
			parameters = builder.parameters;
		}

		webserviceProxyCallbackWeakReference = builder.webserviceProxyCallbackWeakReference;
		taskCode = builder.taskCode;

		// The last-call timestamps are stored in the "user_prefs" preferences, with one key per
		// service file name.
		appPrefs = getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		lastCallTimePrefName = String.format("%s_last_call", getServiceFileName());
	}

	/**
	 * Adds the standard properties to a parameters {@link Map}.
	 * 
	 * @param context
	 *            The {@link Context}.
	 * @param map
	 *            The {@link Map}.
	 */
	public static void addStandardPropertiesToMap(Context context, Map<String, String> map) {
		// Existing entries under these names are overwritten, so a caller cannot supply its own
		// appId, locale or uuId.
		map.put("appId", AppParameters.APP_ID);
		map.put("locale", Locale.getDefault().getLanguage());
		map.put("os", "ANDROID");
		map.put("deviceType", context.getResources().getBoolean(R.bool.deviceIsATablet) ? "T" : "S");
		// Locale.US keeps the density as plain ASCII digits, e.g. 480, whatever the device
		// language.
		map.put("screenResolution", String.format(Locale.US, "%d", context.getResources().getDisplayMetrics().densityDpi));
		map.put("uuId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		map.put("version", "5.2.2");
		map.put("readerMode", String.valueOf((AppParameters.IS_MOZZO_READER_DEVICE ? 1 : 0)));
	}

	/**
	 * Returns the token configuration for the HTTP calls.
	 * 
	 * @param urlName
	 *            The URL string used in HTTP call.
	 * @param currentTs
	 *            CurrentTs value from its associated key.
	 * @param appId
	 *            AppId value from its associated key.
	 * @param random
	 *            Random value from its associated key.
	 * @return The token before hashing.
	 */
	private native static String getWebServiceToken(String urlName, String currentTs, String appId, String random);

	/**
	 * Adds tokens to the properties used in the HTTP call.
	 */
	private void addTokenRelatedParams() {
		// Adds several parameters to be encoded within the token, in order...
		String random = Integer.toString(new Random().nextInt(1000000000) + 100000);
		// nextInt(1000000000) yields 0..999999999. Adding 100000 gives 100000..1000099999, which
		// still fits in an int.
		parameters.put("random", random);

		String currentTs = Long.toString(System.currentTimeMillis());
		parameters.put("currentTs", currentTs);

		// Generates the token describing calling context with a hash to
		// prevent forgery.
		String token = Utils.sha1(getWebServiceToken(urlString, currentTs, AppParameters.APP_ID, random));
		// random and currentTs go into the body and are also passed unchanged to the token
		// function, so the receiver can rebuild the same token from the body. getParams() runs
		// this on every body build, so each build gets a fresh random, timestamp and token.
		parameters.put("token", token);
	}

	/**
	 * Returns the data section within a data object. If there is no data section, returns an empty object.
	 * 
	 * @param jsonObject
	 *            The JSon object.
	 * @return The data object, or an empty object if not found.
	 */
	@Nullable
	private JSONObject getDataJsonObject(JSONObject jsonObject) {
		JSONObject dataJsonObject = jsonObject.optJSONObject("data");
		Log.e("parsed URL", urlString);
		// optJSONObject gives null both when "data" is absent and when it is not an object. Both
		// cases yield an empty object, so callers always receive a non-null value.
		return (dataJsonObject == null ? new JSONObject() : dataJsonObject);
	}

	/**
	 * Reads the saved response locally. Once the data has been read, passes it to the callback.
	 */
	private void getDataLocally() {
		GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(), getServiceFileName(), new ReadFileCallback() {
			@Override
			public void onReturnData(String resultData) {
				// An empty result produces no callback, and the caller only hears from the online
				// answer.
				if (Utils.isEmptyString(resultData)) {
					return;
				}
				// localResponse is set only here. The online handler compares its hash against it
				// to skip unchanged data, so that check sees the local copy only once this read
				// has completed.
				localResponse = resultData;
				Log.e("localResponse", localResponse);
				if (webserviceProxyCallbackWeakReference.get() != null) {
					try {
						// Local data is reported with dataFetchOnline false. A parse failure is
						// only printed, and the caller gets nothing.
						webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, false, getDataJsonObject(new JSONObject(localResponse)));
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Returns the last time the webservice has been successfully called. If the value is positive, this means the webservice has already been successfully called once.
	 * 
	 * @return The moment the last webservice call has been successfully made.
	 */
	private long getLastCallTimestamp() {
		// The value is 0 when no successful call was stored for this key. Stored values are
		// SystemClock.elapsedRealtime() milliseconds, not wall-clock time.
		return (appPrefs.getLong(lastCallTimePrefName, 0));
	}

	/**
	 * Returns the service file name to write and read information in the app private folder. The method adds the extra "corporate" prefix (plus underscore) if it's a corporate request.
	 * 
	 * @return The web service file name path (without the prefix storage folders).
	 */
	private String getServiceFileName() {
		String serviceFileName = URLUtil.guessFileName(urlString, null, null);
		boolean isCorporateRequest = false;

		// Loops over the parameter to see if the user
		// is logged corporate.
		for (String key : parameters.keySet()) {
			// Only the presence of the key matters; its value is not read.
			if (TextUtils.equals(key, "kioskUserToken")) {
				isCorporateRequest = true;
				break;
			}
		}
		if (isCorporateRequest) {
			serviceFileName = String.format("%s_%s", "corporate", serviceFileName);
		}

		return (serviceFileName);
	}

	/**
	 * Returns whether the minimum delay between two calls has elapsed or not.
	 * 
	 * @return <code>true</code> if the minimum delay elapsed or <code>false</code> otherwise.
	 */
	private boolean minimumDelayBetweenCallsElapsed() {
		long systemClockElapsedSinceBoot = SystemClock.elapsedRealtime();
		// Both values are milliseconds since boot. For example, a last call at 10000 and now 75500
		// gives 65500 ms, truncated to 65 s.
		long millisSinceLastCall = systemClockElapsedSinceBoot - getLastCallTimestamp();
		// A stored value above the current uptime comes from before a reboot, so the delay is
		// treated as elapsed.
		if (millisSinceLastCall < 0) {
			return true;
		}
		long elapsedTimeSinceLastCall = TimeUnit.MILLISECONDS.toSeconds(millisSinceLastCall);
		// The delay must be strictly exceeded; equal seconds still count as not elapsed.
		return (elapsedTimeSinceLastCall > AppParameters.REFRESH_DATA_FREQ_IN_SECONDS);
	}

	/**
	 * Performs a webservice call using the Volley API. If enabled, the response is saved encrypted
	 * in the app internal storage.
	 */
	public void callWebservice() {

		// Delivers the locally saved response first, if any.
		if (getLastCallTimestamp() > 0 && responseSavedInInternalStorage) {
			// This needs both a previous successful call and saving enabled. The cached answer can
			// reach the callback before, after or instead of the online one.
			getDataLocally();
		}

		// If no delay between calls is applied or if
		// the minimum delay has elapsed, we call the webservice.
		if (!minimumDelayBetweenCallsApplied || minimumDelayBetweenCallsElapsed()) {
			// When the delay has not elapsed, no request is queued, and the caller gets only the
			// cached data, if any.
			StringRequest stringRequest = new StringRequest(Request.Method.POST, urlString,
					new Response.Listener<String>() {

						/**
						 * Sends a monitoring message.
						 */
						private void sendMonitoringMessage(String response) {
							String messageDetails = String.format("%s => %s => %s", urlString, response, parameters.toString());
							MonitoringManager.sendMonitoringMessage(getBaseContext(), MonitoringManager.MonitoringActionType.DATA_PARSING_ERROR, messageDetails);
						}

						@Override
						public void onResponse(String response) {
							Log.d("LOG_VOLLEY " + urlString, response);

							try {
								JSONObject jsonObject = new JSONObject(response);
								JSONObject fullStatusJsonObject = getDataJsonObject(jsonObject);
								// A missing status reads as 0 and is treated as success.
								int callStatus = jsonObject.optInt("status", 0);

								if (callStatus == 1) {
									// Webservice return status of 1 means error or failure.
									if (webserviceProxyCallbackWeakReference.get() != null) {
										// A service error neither updates the last call time nor
										// overwrites the saved file, so the next call is not
										// throttled by it.
										webserviceProxyCallbackWeakReference.get().onServiceError(taskCode, fullStatusJsonObject);
									}

									// Monitoring.
									int errorCode = fullStatusJsonObject.optInt("errorCode", DEFAULT_ERROR_CODE);
									// Only negative error codes are reported. A missing errorCode
									// falls back to 99 and is not reported.
									if (errorCode < 0) {
										sendMonitoringMessage(response);
									}
									return;
								}

								// This is a success! Stores the time of the successful call.
								SharedPreferences.Editor editor = appPrefs.edit();
								// The timestamp is written before the unchanged check, so an
								// identical response still restarts the delay window.
								editor.putLong(lastCallTimePrefName, SystemClock.elapsedRealtime());
								editor.apply();

								// If the response is saved in the internal storage and
								// hasn't changed, there is nothing to do.
								if (responseSavedInInternalStorage) {
									// When nothing changed, onJSONObjectReturned is not called
									// with online data, and the caller keeps what the local read
									// delivered.
									if (TextUtils.equals(Utils.sha1(localResponse), Utils.sha1(response))) {
										// Will do nothing as the data fetched is the same.
										return;
									}
								}

								// If the data fetched is different from the one locally saved, we warn the caller that the file changed.
								if (webserviceProxyCallbackWeakReference.get() != null) {
									webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, true, fullStatusJsonObject);
								}

								// Saves the file for the next calls.
								if (responseSavedInInternalStorage) {
									// The response is saved after the callback and only when it
									// changed. The next call's local read returns this exact
									// response.
									GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), getServiceFileName(), response, null);
								}
							} catch (JSONException jsonException) {
								jsonException.printStackTrace();

								// Does not report errors of the monitoring webservice itself (which would cause an infinite loop).
								if (webserviceProxyCallbackWeakReference.get() != null && !TextUtils.equals(urlString, AppParameters.MONITORING_URL)) {
									// Parse errors are reported only while the callback is still
									// reachable.
									sendMonitoringMessage(response);
								}
								if (webserviceProxyCallbackWeakReference.get() != null) {
									webserviceProxyCallbackWeakReference.get().onNetworkError(taskCode, DEFAULT_ERROR_CODE);
								}
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Gets the error code.
							int errorCode = DEFAULT_ERROR_CODE;

							// Timeouts and connection failures map to -11, an HTTP 500 maps to -1,
							// and everything else stays 99.
							if (error instanceof TimeoutError || error instanceof NetworkError) {
								// No internet, timeout connexion etc...
								errorCode = NETWORK_ERROR;
							} else if (error.networkResponse != null && error.networkResponse.statusCode == 500) {
								// This is really an internal server error.
								errorCode = SYSTEM_ERROR;
							}
							if (webserviceProxyCallbackWeakReference.get() != null) {
								webserviceProxyCallbackWeakReference.get().onNetworkError(taskCode, errorCode);
							}
						}
					}) {

				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/x-www-form-urlencoded");
					return headers;
				}

				@Override
				public String getBodyContentType() {
					return "application/x-www-form-urlencoded; charset=utf-8";
				}

				@Override
				protected Map<String, String> getParams() {
					// Adds the standard properties to the parameters.
					addStandardPropertiesToMap(getBaseContext(), parameters);

					// Adds the tokens encrypted parameters to the body of the HTTP call.
					addTokenRelatedParams();
					Log.e("parameters", parameters.keySet().toString());

					// Volley calls this when building the body. The same map is returned, so it
					// holds the caller's entries plus everything added above.
					return parameters;
				}
			};

			// No timeout and no retries.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 0.0F));
			// Tagging by URL means cancelWebserviceCall() cancels every queued request for this
			// URL, including those queued by other proxies.
			stringRequest.setTag(urlString);
			GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(stringRequest);
		}
	}

	/**
	 * Cancels all webservice pending calls.
	 */
	public void cancelWebserviceCall() {
		GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().cancelAll(urlString);
	}

	/**
	 * Allows to listen to asynchronous events coming from the webservice handler and sending results back to the caller.
	 */
	public interface WebserviceProxyCallback {

		/**
		 * Informs the caller the webservice returned data, ie. the data section from the JSON structure.
		 * 
		 * @param taskCode
		 *            Code to identify which process is calling the webservice.
		 * @param dataFetchOnline
		 *            <code>true</code> if the data comes from an online call, <code>false</code> otherwise.
		 * @param resultData
		 *            The call result.
		 */
		void onJSONObjectReturned(int taskCode, boolean dataFetchOnline, @Nullable JSONObject resultData);

		/**
		 * Informs the caller the webservice was successfully called but a service error has been returned.
		 * 
		 * @param taskCode
		 *            Code to identify which process is calling the webservice.
		 * @param resultData
		 *            The call result.
		 */
		void onServiceError(int taskCode, @Nullable JSONObject resultData);

		/**
		 * Informs the caller the webservice call couldn't occur properly. This can typically arise when there is a network error, like loss of connectivity.
		 * 
		 * @param taskCode
		 *            Code to identify which process is calling the webservice.
		 * @param errorCode
		 *            The error code.
		 */
		void onNetworkError(int taskCode, int errorCode);

	}

	/**
	 * Builder class for building fully configured webservice calls:
	 * <ul>
	 * <li>{@link #saveToInternalStorage()} - Specifies if the data must be saved or not in the internal storage. If enabled, it allows to display existing data locally, rather than waiting for the webservice.</li>
	 * <li>{@link #withParameters(Map)} - Defines the webservice call parameters.</li>
	 * <li>{@link #responseCallback(WebserviceProxyCallback)} - Sets the weak reference callback that receives the results.</li>
	 * </ul>
	 * <p>
	 * Just call {@link #build()} at the end to instantiate the {@link WebserviceProxy} object.
	 */
	public static class WebserviceProxyBuilder {
		/** Context. */
		private Context context;
		/** Webservice URL. */
		private String urlString;
		/** Defines if a minimum delay between two same calls is applied. */
		private boolean minimumDelayBetweenCallsApplied;
		/** The task code to use. This code is also passed to the callback to identify the call. */
		private int taskCode = -1;
		/** Defines if the response must be saved in the internal storage. */
		private boolean responseSavedToInternalStorage;
		/** The parameters to use for the HTTP call. */
		private Map<String, String> parameters;
		/** The webservice proxy callback weak reference. */
		private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;

		/**
		 * Sets the components for the webservice call set in the {@link WebserviceProxy} object.
		 */
		public WebserviceProxyBuilder(Context context, String urlName) {
			// Keeps the application context rather than an activity or fragment context.
			this.context = context.getApplicationContext();
			urlString = urlName;
			// The callback defaults to an empty weak reference, never null, so every get() check
			// simply skips delivery when none was set.
			webserviceProxyCallbackWeakReference = new WeakReference<WebserviceProxy.WebserviceProxyCallback>(null);
		}

		/**
		 * Defines whether the minimum delay between two calls must be applied. If <code>true</code>, the minimum delay between two identical calls is currently defined in: {@link AppParameters#REFRESH_DATA_FREQ_IN_SECONDS}. If a delay is enabled and hasn't elapsed when you call {@link WebserviceProxy#callWebservice()}, no network call happens. <b>Defaults to <code>false</code>.</b>
		 * 
		 * @param minimumDelayBetweenCallsApplied
		 *            The value to set.
		 * @return This builder.
		 */
		public WebserviceProxyBuilder applyDelayBetweenCalls(boolean minimumDelayBetweenCallsApplied) {
			this.minimumDelayBetweenCallsApplied = minimumDelayBetweenCallsApplied;
			return this;
		}

		/**
		 * Builds the {@link WebserviceProxy} from the builder parameters.
		 * 
		 * @return The built object.
		 */
		public WebserviceProxy build() {
			// Here we are passing current instance of builder to the constructor
			return new WebserviceProxy(this);
		}

		/**
		 * Sets the callback to interact with the caller when it's necessary.
		 * 
		 * @param webserviceProxyCallback
		 *            The listener that will interact with the caller and especially report errors.
		 * @return This builder.
		 */
		public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
			// Only a weak reference is kept. The caller must hold its own reference to the
			// callback, or results are dropped once it is collected.
			webserviceProxyCallbackWeakReference = new WeakReference<WebserviceProxy.WebserviceProxyCallback>(webserviceProxyCallback);
			return (this);
		}

		/**
		 * Informs the webservice proxy it must store the response in the internal storage.
		 * <p>
		 * By default, the response is not saved in the internal storage, ie. {@link #responseSavedToInternalStorage} will be set to <code>true</code> if this method is called.
		 * 
		 * @return This builder.
		 */
		public WebserviceProxyBuilder saveToInternalStorage() {
			responseSavedToInternalStorage = true;
			return this;
		}

		/**
		 * Sets the parameters for the HTTP call.
		 * 
		 * @param parameters
		 *            The parameters.
		 * @return This builder.
		 */
		public WebserviceProxyBuilder withParameters(Map<String, String> parameters) {
			// The map is stored as is and build() passes this same map on. A null map becomes an
			// empty one there.
			this.parameters = parameters;
			return this;
		}

		/**
		 * Overrides the default task code. The code is used to identify if the callback is called for a specific calling process.
		 * 
		 * @param taskCode
		 *            The value to set.
		 * @return This builder.
		 */
		public WebserviceProxyBuilder withTaskCode(int taskCode) {
			// Without this call, every callback receives the task code -1.
			this.taskCode = taskCode;
			return this;
		}
	}
}
