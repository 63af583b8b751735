/*
 * Keeps the corporate accounts the user has signed into, which of them is flagged as signed in,
 * and the auto-connect and session-protection settings, and round-trips all of it through JSON.
 * signInCorporateAccount clears every account's flag and then flags one, recording its login.
 * signOutAllCorporateAccounts clears the flags, and getSignedInCorporateAccount returns the first
 * flagged account or a fresh empty one. Accounts are matched by login and password through
 * CorporateAccount.equals, so signing in again with known credentials reuses the stored entry.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateData implements JSONParcelable {

	/**
	 * One set of corporate credentials plus a profile, a token and a signed-in flag. CorporateData
	 * reads and writes isSignedIn and corporateLogin directly.
	 */
	public static class CorporateAccount implements JSONParcelable, NullObject {

		private String corporateLogin;
		private String corporatePassword;
		private String corporateProfile;
		private String corporateToken;
		private boolean isSignedIn;

		/**
		 * Login, password and token start empty, but corporateProfile stays null until it is set
		 * or read from JSON.
		 */
		public CorporateAccount() {
			corporateLogin = "";
			corporatePassword = "";
			corporateToken = "";
		}

		/**
		 * Compares login and password only and ignores profile, token and the flag. This is what
		 * lets signInCorporateAccount find an existing entry with the same credentials.
		 */
		@Override
		public boolean equals(Object otherCorporateAccount) {
			if (getClass() != otherCorporateAccount.getClass())
				return false;
			CorporateAccount account = (CorporateAccount) otherCorporateAccount;

			return TextUtils.equals(account.corporateLogin, corporateLogin) && TextUtils.equals(account.corporatePassword, corporatePassword);
		}

		/**
		 * Every key is optional. An absent key falls back to an empty string or false, so an empty
		 * object gives an unflagged account with empty fields.
		 */
		@Override
		public void fillObjectFromJSON(JSONObject jsonObject) {
			corporateLogin = jsonObject.optString("corporateLogin", "");
			corporatePassword = jsonObject.optString("corporatePassword", "");
			corporateProfile = jsonObject.optString("corporateProfile", "");
			corporateToken = jsonObject.optString("corporateToken", "");
			isSignedIn = jsonObject.optBoolean("isSignedIn", false);
		}

		public String getCorporateLogin() {
			return Utils.isEmptyString(corporateLogin) ? "" : corporateLogin;
		}

		public String getCorporatePassword() {
			return Utils.isEmptyString(corporatePassword) ? "" : corporatePassword;
		}

		public String getCorporateToken() {
			return corporateToken;
		}

		public boolean isAccountSignedIn() {
			return isSignedIn;
		}

		/**
		 * An account counts as nil only when both login and profile are empty, so an account with
		 * only a profile is not nil.
		 */
		@Override
		public boolean isNil() {
			return Utils.isEmptyString(corporateLogin) && Utils.isEmptyString(corporateProfile);
		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("corporateLogin", corporateLogin);
				jsonObject.put("corporatePassword", corporatePassword);
				jsonObject.put("corporateProfile", corporateProfile);
				jsonObject.put("corporateToken", corporateToken);
				jsonObject.put("isSignedIn", isSignedIn);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			return jsonObject;
		}

		/**
		 * An empty argument leaves the stored value unchanged, yet the account is flagged as
		 * signed in either way. This does not clear the flag on other accounts in a CorporateData
		 * list.
		 */
		public void setCorporateCredentials(String corporateLogin, String corporatePassword) {
			if (!Utils.isEmptyString(corporateLogin)) {
				this.corporateLogin = corporateLogin;
			}

			if (!Utils.isEmptyString(corporatePassword)) {
				this.corporatePassword = corporatePassword;
			}

			isSignedIn = true;
		}

		/**
		 * As with credentials, an empty profile is ignored, but the account is still flagged as
		 * signed in.
		 */
		public void setCorporateProfile(String corporateProfile) {
			if (!Utils.isEmptyString(corporateProfile)) {
				this.corporateProfile = corporateProfile;
			}

			isSignedIn = true;
		}

		public void setCorporateToken(String corporateToken) {
			this.corporateToken = corporateToken;
		}

	}

	private boolean autoConnectEnabled;
	private String lastSignedInCorporateLogin;
	private boolean sessionProtectionEnabled;

	private List<CorporateAccount> corporateAccountList;

	public CorporateData() {
		corporateAccountList = new ArrayList<CorporateData.CorporateAccount>();
	}

	/**
	 * The account list is replaced only when corporateAccountList is present; otherwise the
	 * existing accounts are kept. A malformed entry throws out of this method after the earlier
	 * entries have already been added.
	 */
	@Override
	public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("corporateAccountList")) {
			JSONArray jsonArray = jsonObject.getJSONArray("corporateAccountList");
			if (!corporateAccountList.isEmpty()) {
				corporateAccountList.clear();
			}
			for (int accountIndex = 0; accountIndex < jsonArray.length(); accountIndex++) {
				CorporateAccount corporateAccount = new CorporateAccount();
				corporateAccount.fillObjectFromJSON(jsonArray.getJSONObject(accountIndex));
				corporateAccountList.add(corporateAccount);
			}
		}

		lastSignedInCorporateLogin = jsonObject.optString("lastSignedInCorporateLogin", "");
		// When the key is missing, auto-connect defaults to true and session protection to false.
		autoConnectEnabled = jsonObject.optBoolean("autoConnectEnabled", true);
		sessionProtectionEnabled = jsonObject.optBoolean("sessionProtectionEnabled", false);
	}

	public List<CorporateAccount> getCorporateAccountsList() {
		return corporateAccountList;
	}

	public String getLastSignedInCorporateLogin() {
		return lastSignedInCorporateLogin;
	}

	/**
	 * Returns the first flagged account in list order. The fallback is a new object that is not
	 * stored in the list, so changes made to it are not kept.
	 */
	public CorporateAccount getSignedInCorporateAccount() {
		for (CorporateAccount account : corporateAccountList) {
			if (account.isSignedIn) {
				return account;
			}
		}

		return new CorporateAccount();
	}

	public boolean isAutoConnectEnabled() {
		return autoConnectEnabled;
	}

	public boolean isSessionProtectionEnabled() {
		return sessionProtectionEnabled;
	}

	/**
	 * The account array is written only when it is non-empty, which matches fillObjectFromJSON
	 * keeping the current list when the key is absent.
	 */
	@Override
	public JSONObject parseToJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			if (!corporateAccountList.isEmpty()) {
				JSONArray jsonArray = new JSONArray();
				for (CorporateAccount account : corporateAccountList) {
					JSONObject accountJsonObject = account.parseToJSON();
					jsonArray.put(accountJsonObject);
				}
				jsonObject.put("corporateAccountList", jsonArray);
			}

			jsonObject.put("lastSignedInCorporateLogin", lastSignedInCorporateLogin);
			jsonObject.put("autoConnectEnabled", autoConnectEnabled);
			jsonObject.put("sessionProtectionEnabled", sessionProtectionEnabled);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jsonObject;
	}

	public void setAutoConnectEnabled(boolean autoConnectEnabled) {
		this.autoConnectEnabled = autoConnectEnabled;
	}

	public void setSessionProtectionEnabled(boolean sessionProtectionEnabled) {
		this.sessionProtectionEnabled = sessionProtectionEnabled;
	}

	/**
	 * Example: the list holds A (login a, password p). Signing in a new object with login a and
	 * password p clears every flag, finds A by equals, and flags A instead of the argument, so the
	 * argument's profile and token are dropped.
	 */
	public void signInCorporateAccount(CorporateAccount corporateAccount) {
		for (CorporateAccount account : corporateAccountList) {
			account.isSignedIn = false;
		}

		if (corporateAccountList.contains(corporateAccount)) {
			int accountIndex = corporateAccountList.indexOf(corporateAccount);
			corporateAccount = corporateAccountList.get(accountIndex);
		} else {
			corporateAccountList.add(corporateAccount);
		}

		corporateAccount.isSignedIn = true;
		lastSignedInCorporateLogin = corporateAccount.corporateLogin;
	}

	/**
	 * Returns true if at least one account was flagged before the call, and false otherwise,
	 * including for an empty list.
	 */
	public boolean signOutAllCorporateAccounts() {
		boolean userLogOutOperationApplied = false;

		for (CorporateAccount account : corporateAccountList) {
			if (account.isSignedIn) {
				account.isSignedIn = false;
				userLogOutOperationApplied = true;
			}
		}

		return userLogOutOperationApplied;
	}

}
