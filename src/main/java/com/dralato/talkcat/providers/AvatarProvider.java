/*
 * Serves avatar images as read-only file descriptors. openFile is its only working operation;
 * query, getType, insert, delete and update return null or 0.
 */
package com.dralato.talkcat.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens the avatar files kept in the app's "avatars" folder; the last path segment of the URI
 * names the file.
 */
public class AvatarProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.dralato.talkcat.providers.avatarprovider");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the last segment is used, so a URI ending in /a/b and one ending in /b both open
		// avatars/b under the app's files directory.
		File file = new File(new File(getContext().getFilesDir(), "avatars"), uri.getLastPathSegment());
		// A missing file and a directory both raise FileNotFoundException.
		if (!file.isFile()) {
			throw new FileNotFoundException("No avatar " + uri.getLastPathSegment());
		}
		// Opened read-only whatever mode the caller asks for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
