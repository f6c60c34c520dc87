/*
 * Shows one shared alert dialog whose message is kept per dialog id in a lazily built map. showDlg
 * stores the message and then calls showDialog. The platform calls onCreateDialog once per id and
 * onPrepareDialog on every showing, which rewrites the message so a reused dialog shows the latest
 * text.
 */
package com.dralato.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
	/**
	 * Only this id builds a dialog in onCreateDialog; every other id gets null.
	 */
	protected final int			COMMON_DLG_ID	= 999;
	private Map<Integer, String>	dlgMsgMap		= null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog dlg;
		switch (id) {
			case COMMON_DLG_ID:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getDialogMsg(id));
				// The handler is empty because a positive button already closes the alert.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dlg = builder.create();
				break;

			default:
				dlg = null;
				break;
		}
		return dlg;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (dialog instanceof AlertDialog) {
			AlertDialog ad = (AlertDialog) dialog;
			String msg = this.getDialogMsg(id);
			ad.setMessage(msg);
		}
	}

	protected void setDialogMsg(int id, String msg) {
		if (dlgMsgMap == null) {
			dlgMsgMap = new HashMap<Integer, String>();
		}
		dlgMsgMap.put(id, msg);
	}

	private String getDialogMsg(int id) {
		// With no message stored for the id, a placeholder naming it is returned, e.g. "Not inited
		// msg for dialog 999".
		return (dlgMsgMap != null && dlgMsgMap.containsKey(id)) ? dlgMsgMap.get(id) : "Not inited msg for dialog " + id;
	}

	protected void showDlg(int id, String message) {
		setDialogMsg(id, message);
		this.showDialog(id);
	}

}
