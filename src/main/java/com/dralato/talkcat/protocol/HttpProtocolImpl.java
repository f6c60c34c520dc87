package com.dralato.talkcat.protocol;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpProtocolImpl implements IConnection, IHttpConfig {

	@Override
	public boolean isExistMobile(String cardNumber) {
		return false;
	}

	@Override
	public boolean isExistAccount(String username) {
		return false;
	}

	@Override
	public String getAccountByMobile(String cardNumber) {
		return null;
	}

	// params are not sent with the request
	private String httpRequest(String url, HashMap<String, String> params) {
		// Stays null if sending or reading the body throws, so callers must handle null.
		String strResult = null;
		try {
			// A new client is made for every call; nothing is reused between requests.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			HttpResponse httpResponse = httpclient.execute(request);
			// UTF-8 applies only when the response declares no charset; any status code yields the
			// body text.
			strResult = EntityUtils.toString(httpResponse.getEntity(),
					"utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
}
