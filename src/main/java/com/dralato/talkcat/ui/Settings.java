/*
 * Preference screen loaded from R.layout.preferences, with an options menu that opens account
 * registration or the privacy list screen.
 */
package com.dralato.talkcat.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dralato.talkcat.R;

public class Settings extends PreferenceActivity {
    /**
     * Explicit intent built once in the static block, naming the service by package and class
     * strings rather than by a class literal.
     */
    private static final Intent SERVICE_INTENT = new Intent();

    static {
	SERVICE_INTENT.setComponent(new ComponentName("com.dralato.talkcat", "com.dralato.talkcat.BeemService"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.layout.preferences);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.edit_settings, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Returning false for unhandled items lets the platform's default menu handling run.
	boolean result = true;
	switch (item.getItemId()) {
	// Opens RegisterActivity with startActivity, so its result code 234 and the returned
	// credentials are not received here.
	case R.id.settings_menu_create_account:
	    Intent i = new Intent(this, RegisterActivity.class);
	    startActivity(i);
	    break;
	case R.id.settings_menu_privacy_lists:
	    Intent i1 = new Intent(this, PrivacyList.class);
	    startActivity(i1);
	    break;
	default:
	    result = false;
	    break;
	}
	return result;
    }
}
