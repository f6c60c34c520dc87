/*
 * Builds a bare activity whose telephony and Wi-Fi services report a set IMEI and MAC, runs
 * DeviceInfo.init, and reads getOID for a MAC with a leading space, for a blank MAC and for none.
 */
package com.dralato.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/** DeviceInfo.getOID takes the MAC unless it is blank, else the IMEI. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	@Test
	public void getOidPrefersANonBlankMac() {
		// The MAC is returned untrimmed, leading space included: it is only tested for being
		// blank.
		assertEquals(" 02:11:22:33:44:55", oid(" 02:11:22:33:44:55"));
		assertEquals("imei-1", oid("  "));
		assertEquals("imei-1", oid(null));
	}

	private static String oid(String mac) {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// The permission is granted on the application before init, because the IMEI comes from
		// the telephony service.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Both services are set up before init, which reads them both.
		DeviceInfo.init(activity);
		return DeviceInfo.getOID();
	}
}
