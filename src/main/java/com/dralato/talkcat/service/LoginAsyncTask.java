/*
 * Runs connect and then login on a background thread, through the first facade passed to execute,
 * and publishes a state before each step. A success publishes 0, 1 and 2 and returns true. Any
 * failure ends with 3 and false, and getErrorMessage then gives either the facade's stored text or
 * the RemoteException's message.
 */
package com.dralato.talkcat.service;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.dralato.talkcat.service.aidl.IXmppFacade;

/**
 * Connects and logs in through the facade. Its progress values index R.array.loganim_state.
 */
public class LoginAsyncTask extends AsyncTask<IXmppFacade, Integer, Boolean> {
	public static final int STATE_CONNECTION_RUNNING = 0;
	public static final int STATE_LOGIN_RUNNING = 1;
	public static final int STATE_LOGIN_SUCCESS = 2;
	public static final int STATE_LOGIN_FAILED = 3;

	private String mErrorMessage;

	@Override
	protected Boolean doInBackground(IXmppFacade... params) {
		IXmppFacade facade = params[0];
		try {
			publishProgress(STATE_CONNECTION_RUNNING);
			if (facade.connect()) {
				publishProgress(STATE_LOGIN_RUNNING);
				if (facade.login()) {
					publishProgress(STATE_LOGIN_SUCCESS);
					return true;
				}
			}
			// Reached when connect or login returned false; the text is the service's last
			// failure.
			mErrorMessage = facade.getErrorMessage();
		} catch (RemoteException e) {
			mErrorMessage = e.getMessage();
		}
		publishProgress(STATE_LOGIN_FAILED);
		return false;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
