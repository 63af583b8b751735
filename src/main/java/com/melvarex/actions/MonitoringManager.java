/*
 * Sends a monitoring report to the configured monitoring webservice. The report type picks a
 * localized context string and a message template, and the given parameter is filled into that
 * template. Both values are posted as the "context" and "message" parameters. Nothing is sent when
 * the context is null, the parameter is empty or the network is unreachable.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.util.HashMap;
import java.util.Map;

public class MonitoringManager {

	public enum MonitoringActionType {
		DATA_PARSING_ERROR, 
		BILLING_ERROR, 
		IMAGE_UNREACHABLE_ERROR, 
		FILE_UNREACHABLE_ERROR, 
		USER_FEEDBACK 
	}

	public static void sendMonitoringMessage(Context context, MonitoringActionType monitoringActionType, final String parameter) {
		if(context == null || Utils.isEmptyString(parameter)){
			return;
		}
		// The network check uses the application context, and an offline report is dropped here
		// rather than kept for later.
		if(!Utils.isNetworkReachable(context.getApplicationContext())) {
			return;
		}

		String monitoringContext = "";
		String monitoringMessage = "";
		// IMAGE_UNREACHABLE_ERROR and FILE_UNREACHABLE_ERROR share the download context string and
		// differ only in their message template.
		switch (monitoringActionType) {
		case DATA_PARSING_ERROR:
			monitoringContext = context.getString(R.string.monitoring_webservice_context);
			monitoringMessage = context.getString(R.string.monitoring_webservice_message, parameter);
			break;
		case BILLING_ERROR:
			monitoringContext = context.getString(R.string.monitoring_billing_context);
			monitoringMessage = context.getString(R.string.monitoring_billing_message, parameter);
			break;
		case IMAGE_UNREACHABLE_ERROR:
			monitoringContext = context.getString(R.string.monitoring_download_context);
			monitoringMessage = context.getString(R.string.monitoring_download_cover_message, parameter);
			break;
		case FILE_UNREACHABLE_ERROR:
			monitoringContext = context.getString(R.string.monitoring_download_context);
			monitoringMessage = context.getString(R.string.monitoring_download_file_message, parameter);
			break;
		case USER_FEEDBACK:
			// The user's own text is sent as the message.
			monitoringContext = context.getString(R.string.monitoring_user_feedback_context);
			monitoringMessage = parameter;
			break;
		// The default case leaves both values as empty strings, and those empty values would still
		// be posted below.
		default:
			break;
		}

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("context", monitoringContext);
		parameters.put("message", monitoringMessage);

		// The proxy is built with the application context, so it does not hold on to the caller's
		// context.
		new WebserviceProxy.WebserviceProxyBuilder(context.getApplicationContext(), AppParameters.MONITORING_URL)
				.withParameters(parameters)
				.build().callWebservice();
	}
}
