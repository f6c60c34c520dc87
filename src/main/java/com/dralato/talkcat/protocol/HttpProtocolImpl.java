/*
 * Answers account lookups by posting to an account-management web service and reading fields from
 * its JSON reply. Each public method appends its argument to a command path and then goes through
 * query and httpRequest. Failures fall back to defaults.
 */
package com.dralato.talkcat.protocol;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpProtocolImpl implements IConnection, IHttpConfig {

	@Override
	public boolean isExistMobile(String cardNumber) {
		// False when ISEXIST is missing or the request failed.
		return query(COMMAND_EXIST_MOBILE, cardNumber).optBoolean("ISEXIST");
	}

	@Override
	public boolean isExistAccount(String username) {
		return query(COMMAND_EXIST_USER, username).optBoolean("ISEXIST");
	}

	@Override
	public String getAccountByMobile(String cardNumber) {
		// Null when USERNAME is absent or the request failed.
		return query(COMMAND_GET_ACCOUNT, cardNumber).optString("USERNAME", null);
	}

	// The platform's JSON answer {"CODE":..,"ISEXIST":..,"USERNAME":..}; empty when there is none.
	private JSONObject query(String command, String value) {
		try {
			// A null body from httpRequest makes this constructor throw, so that case lands in the
			// catch below.
			return new JSONObject(httpRequest((IS_SSL ? "https://" : "http://") + SERVER
					+ "/AccountManagementPlatform/services/accounts/" + command + value, null));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	// params are not sent with the request
	private String httpRequest(String url, HashMap<String, String> params) {
		String strResult = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			HttpResponse httpResponse = httpclient.execute(request);
			strResult = EntityUtils.toString(httpResponse.getEntity(),
					"utf-8");
		} catch (Exception e) {
			// On any error the method returns null.
			e.printStackTrace();
		}
		return strResult;
	}
}
