package com.dralato.talkcat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dralato.talkcat.R;

/**
 * Registered for "BeemConnectionClosed" by the screens that need the service: tells the user the
 * connection to the server is lost.
 */
public class BeemBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, R.string.BeemBroadcastReceiverDisconnect, Toast.LENGTH_LONG).show();
	}
}
