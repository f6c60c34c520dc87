/*
 * Returns the absolute path of the primary external storage directory.
 */
package com.dralato.android.util;

import android.os.Environment;

public class Kit {
	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
