/*
 * Caches the Wi-Fi MAC address and the telephony device id in static fields during init, for later
 * static reads; getOID prefers the MAC.
 */
package com.dralato.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	private static String	MAC		= null;
	private static String	IMEI	= null;

	public static boolean init(Activity activity) {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				MAC = info.getMacAddress();
			}
		}
		// MAC becomes "" when no address was found, but IMEI may stay null. So getOID returns
		// IMEI, possibly null, when the MAC is empty or only spaces.
		if (MAC == null) {
			MAC = "";
		}

		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			IMEI = tm.getDeviceId();
		}
		return true;
	}

	public static String getMAC() {
		return MAC;
	}

	public static String getIMEI() {
		return IMEI;
	}

	/**
	 * 获取mac或者imei，优先返回mac
	 */
	public static String getOID() {
		return (MAC != null && !"".equals(MAC.trim())) ? MAC : IMEI;
	}
}
