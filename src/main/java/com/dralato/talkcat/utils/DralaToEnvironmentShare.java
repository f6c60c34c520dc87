package com.dralato.talkcat.utils;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files on the SD card.
 */
public class DralaToEnvironmentShare {
	public static boolean haveSdCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The folder of the voice messages, made when missing. */
	public static File getAudioRecordDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Dralato/audio");
		dir.mkdirs();
		return dir;
	}
}
