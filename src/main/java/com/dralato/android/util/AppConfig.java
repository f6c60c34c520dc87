/*
 * Holds one process-wide set of properties, loaded once either from a raw socket or from a URL,
 * and serves typed lookups on it through the singleton cfg. Each init overload returns true at
 * once after an earlier success. Otherwise it replaces cfg and prop, loads, and sets inited only
 * on success, so a failed call can be retried. The getters read prop directly, so an init call
 * must come first.
 */
package com.dralato.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

public class AppConfig {
	private static boolean		inited	= false;
	private static Properties	prop	= null;
	public static AppConfig		cfg		= null;

	private AppConfig() {
	}

	public static boolean init(String host, int port, int connetTO, int readTO) {
		if (!inited) {
			cfg = new AppConfig();
			prop = new Properties();
			Socket sock = null;
			try {
				sock = new Socket();
				InetSocketAddress addr = new InetSocketAddress(host, port);
				// Timeouts are in seconds, scaled to milliseconds; e.g. connetTO 5 waits up to
				// 5000 ms to connect, and readTO 5 lets each read block up to 5000 ms.
				sock.connect(addr, connetTO * 1000);
				sock.setSoTimeout(readTO * 1000);
				InputStream in = sock.getInputStream();
				// load reads to end of stream, so it returns only once the peer closes the
				// connection or a read times out.
				prop.load(in);
			} catch (SocketException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
			inited = true;
			return true;
		}
		return true;
	}

	// 发送特定后缀，特殊的配置读取
	public static boolean init(String host, int port, String suffix, int connetTO, int readTO) {
		if (!inited) {
			cfg = new AppConfig();
			prop = new Properties();
			Socket sock = null;
			try {
				sock = new Socket();
				InetSocketAddress addr = new InetSocketAddress(host, port);
				sock.connect(addr, connetTO * 1000);
				sock.setSoTimeout(readTO * 1000);
				OutputStream out = sock.getOutputStream();
				// The suffix is written in the platform default charset and flushed before any
				// read, so the peer has it before the reply is awaited.
				out.write(suffix.getBytes());
				out.flush();
				InputStream in = sock.getInputStream();
				prop.load(in);
			} catch (SocketException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
			inited = true;
			return true;
		}
		return true;
	}

	private static String	myCfgUrl	= null;

	public static boolean init(String cfgUrl) {
		if (inited) {
			return true;
		}
		myCfgUrl = cfgUrl;
		cfg = new AppConfig();
		InputStream in = null;
		prop = new Properties();
		URL myURL;
		HttpURLConnection conn = null;
		try {
			myURL = new URL(myCfgUrl);
			conn = (HttpURLConnection) myURL.openConnection();
			conn.setUseCaches(false);
			// Disabling caches and sending an If-Modified-Since of zero asks for a fresh copy
			// rather than a cached one.
			conn.setIfModifiedSince(0);
			conn.connect();
			in = conn.getInputStream();
			prop.load(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					return false;
				}
			}
			if (conn != null) {
				try {
					int responseCode = conn.getResponseCode();
					System.out.println("ResponseCode=" + responseCode);
					String responseMsg = conn.getResponseMessage();
					System.out.println("ResponseMessage=" + responseMsg);
				} catch (IOException e) {
					e.printStackTrace();
				}
				conn.disconnect();
			}
		}
		inited = true;
		return true;
	}

	public String get(String key, String def) {
		String val = prop.getProperty(key);
		// def applies only when the key is absent. Either way the result is trimmed, and a missing
		// key with a null def returns null.
		if (val == null) {
			val = def;
		}
		if (val != null) {
			val = val.trim();
		}
		return val;
	}

	public String get(String key) {
		return get(key, "");
	}

	public boolean is(String key, boolean def) {
		String val = prop.getProperty(key);
		boolean bVal = false;
		if (val == null) {
			bVal = def;
		}
		// After trimming, any present value other than "true" in any letter case is false, even
		// when def is true; e.g. " TRUE " gives true and "yes" gives false.
		if (val != null) {
			val = val.trim();
			if (val.equalsIgnoreCase("true")) {
				bVal = true;
			} else {
				bVal = false;
			}
		}
		return bVal;
	}

	public boolean is(String key) {
		return is(key, false);
	}

	public int getInt(String key, int def) {
		String val = prop.getProperty(key);
		if (val != null) {
			val = val.trim();
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return Integer.MIN_VALUE;
			}
		}
		return def;
	}

	public int getInt(String key) {
		// With this default, MIN_VALUE stands for both a missing value and a malformed one.
		return getInt(key, Integer.MIN_VALUE);
	}

	public boolean contain(String key) {
		if (key == null || "".equals(key)) {
			return false;
		}
		return prop.containsKey(key);
	}

	public void set(String key, String val) {
		// Before any init call prop is null and the write is dropped.
		if (prop != null) {
			prop.put(key, val);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (prop == null) {
			sb.append("AppConfig is not inited!");
		} else {
			Iterator<Object> keys = prop.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String val = prop.getProperty(key);
				sb.append(key);
				sb.append("=");
				sb.append(val);
				sb.append("\n");
			}
		}
		return sb.toString();
	}
}
