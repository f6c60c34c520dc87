/*
 * Abstract base activity that keeps an IXmppFacade proxy for the BeemService component named in
 * SERVICE_INTENT, filled in and cleared through mServConn.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dralato.talkcat.service.aidl.IXmppFacade;
import com.dralato.talkcat.utils.BeemBroadcastReceiver;

public abstract class TalkcatActivity extends Activity {
	
	IXmppFacade mXmppFacade;
	
	final static Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.dralato.talkcat", "com.dralato.talkcat.BeemService"));
	}
	
	final ServiceConnection mServConn = new BeemServiceConnection();
	final BeemBroadcastReceiver mReceiver = new BeemBroadcastReceiver();
	
	class BeemServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Converts the raw binder into the AIDL proxy; mXmppFacade stays null until this runs
			// and becomes null again on disconnect.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}

	}

}
