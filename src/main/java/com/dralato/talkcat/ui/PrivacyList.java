/*
 * Lists, creates and deletes the user's server privacy lists through the bound service's facade.
 * The service is bound in onResume and unbound in onPause. The list is drawn when the binding
 * comes up and again after each create or delete. When the facade cannot reach the lists, as
 * before login, it returns an empty list or false, and this screen shows that as an empty list
 * with no message.
 */
package com.dralato.talkcat.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.dralato.talkcat.R;
import com.dralato.talkcat.service.aidl.IXmppFacade;

/**
 * The user's privacy lists on the server: the menu creates one, a long press deletes one.
 */
public class PrivacyList extends ListActivity {
	private static final String TAG = "PrivacyList";
	private IXmppFacade mXmppFacade;
	/**
	 * Guards onPause so that unbindService runs only after a successful bind.
	 */
	private boolean mBinded;

	private final ServiceConnection mConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is wrapped as an IXmppFacade proxy, and showLists reads the names through
			// it.
			mXmppFacade = IXmppFacade.Stub.asInterface(service);
			showLists();
		}

		public void onServiceDisconnected(ComponentName name) {
			mXmppFacade = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_list);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBinded = bindService(TalkcatActivity.SERVICE_INTENT, mConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBinded) {
			unbindService(mConn);
			mBinded = false;
		}
	}

	private void showLists() {
		try {
			// Each name from the facade becomes one row, and the adapter items are the names
			// themselves, which the delete handler reads back.
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
					mXmppFacade.getPrivacyLists()));
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.privacy_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.privacy_list_menu_create) {
			// Any other item is left unhandled.
			return false;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.privacy_list_create_dialog, null);
		final EditText name = (EditText) view.findViewById(R.id.privacy_list_create_dialog_list_name);
		new AlertDialog.Builder(this).setTitle(R.string.privacy_list_create_dialog_title).setView(view)
				.setPositiveButton(R.string.privacy_list_create_dialog_create_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									// The typed name is sent as entered; the boolean result is not
									// read, so the refresh below is the only sign of success.
									mXmppFacade.createPrivacyList(name.getText().toString());
								} catch (RemoteException e) {
									Log.e(TAG, e.getMessage());
								}
								showLists();
							}
						}).show();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.privacy_list_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.privacy_list_context_menu_delete_item) {
			return super.onContextItemSelected(item);
		}
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		try {
			// The row's item is the list name, so the long-pressed row names the list to delete.
			mXmppFacade.removePrivacyList((String) getListAdapter().getItem(position));
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		// Reloaded from the server, so the removed list drops out of the view.
		showLists();
		return true;
	}
}
