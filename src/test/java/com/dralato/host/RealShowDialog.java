/*
 * Shadows Activity.showDialog so that a dialog the activity already made is passed to
 * onPrepareDialog before each later show. The show itself is still left to ShadowActivity.
 */
package com.dralato.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: Android's showDialog prepares a managed dialog (onPrepareDialog) before every show;
 * Robolectric's only when it creates it.
 */
@Implements(Activity.class)
public class RealShowDialog extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// A dialog is prepared here only once it exists. On the first show the superclass creates
		// it, and that path already runs onPrepareDialog.
		Dialog existing = getDialogById(id);
		if (existing != null) {
			ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, existing), ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
