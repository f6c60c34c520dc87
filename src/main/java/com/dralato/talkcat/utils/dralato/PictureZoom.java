package com.dralato.talkcat.utils.dralato;

import android.graphics.Bitmap;

public class PictureZoom {
	private static final int SIZE = 96;

	/** Scales an avatar to the size the card screens show. */
	public static Bitmap zoomBitmap(Bitmap bitmap) {
		return Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true);
	}
}
