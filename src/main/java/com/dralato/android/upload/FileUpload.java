/*
 * Sends one file and a set of text fields to a fixed URL as a multipart HTTP POST, and turns the
 * plain-text reply into a map. upload puts the file in part "voice" and the fields, flattened by
 * mapToString, in part "message", then hands the response body to parseResponse. Each call makes
 * its own HttpClient and shuts its connection manager down afterwards, so no connection state is
 * kept between uploads.
 */
package com.dralato.android.upload;

import com.dralato.android.log.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class FileUpload {
	/**
	 * Set once by the constructor; every upload posts to it.
	 */
	private String uploadUrl;

	public FileUpload(String url) {
		uploadUrl = url;
	}

	/**
	 * 将文件和文本信息上传到服务器
	 * 
	 * @param file
	 *            要上传的文件
	 * @param params
	 *            要上传的文本信息
	 * @return 返回服务器的响应，转换为map，可能为null
	 */
	public Map<String, String> upload(File file, Map<String, String> params) {
		Map<String, String> respParams = null;
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpPost httpPost = new HttpPost(uploadUrl);

		MultipartEntity mpEntity = new MultipartEntity();
		ContentBody cbFile = new FileBody(file);
		mpEntity.addPart("voice", cbFile);
		String messageFromFile = mapToString(params);
		try {
			StringBody message = new StringBody(messageFromFile);
			mpEntity.addPart("message", message);
			httpPost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httpPost);
			String content = EntityUtils.toString(response.getEntity());
			L.d("upload response:" + content);
			// If one of the exceptions caught below is thrown, respParams stays null. So null
			// means sending or reading failed, while an empty map means a reply with no key=value
			// lines.
			respParams = parseResponse(content);
		} catch (UnsupportedEncodingException e) {
			L.e("", e);
		} catch (ClientProtocolException e) {
			L.e("", e);
		} catch (ParseException e) {
			L.e("", e);
		} catch (IOException e) {
			L.e("", e);
		} finally {
			// Runs on success and on each caught failure alike, releasing the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
		}
		return respParams;
	}

	private String mapToString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Entries come out in the map's own iteration order, one "key=value" per line ending in
		// CRLF; e.g. {a=1, b=2} gives "a=1\r\nb=2\r\n". A null params throws NullPointerException
		// here, before any request is sent.
		Iterator<String> iter = params.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String val = params.get(key);
			sb.append(key);
			sb.append("=");
			sb.append(val);
			sb.append("\r\n");
		}
		return sb.toString();
	}

	private Map<String, String> parseResponse(String content) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new StringReader(content));
			String line;
			while ((line = reader.readLine()) != null) {
				int index = line.indexOf("=");
				// index < 1 rejects both lines with no "=" (-1) and lines that start with one (0),
				// so every key is non-empty. "a=b=c" splits at the first "=" into key "a" and
				// value "b=c", and a later duplicate key overwrites an earlier one.
				if (index < 1) {
					L.w("Invalid params:" + line);
					continue;
				}
				String key = line.substring(0, index);
				String value = line.substring(index + 1);
				params.put(key, value);
			}
		} catch (IOException e) {
			L.e("", e);
		}
		return params;
	}
}
