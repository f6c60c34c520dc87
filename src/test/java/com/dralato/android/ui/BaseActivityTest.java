/*
 * Shows a message dialog on the launched screen, confirms it, and shows it again with another
 * text, checking that the second call reuses the same dialog object with its message replaced.
 */
package com.dralato.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dralato.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** BaseActivity's message dialog, on the test screen that extends it. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Test
	public void theDialogShowsTheLatestMessageEachTime() {
		Host host = new Host();
		BaseActivity screen = (BaseActivity) host.launch();
		screen.showDlg(screen.COMMON_DLG_ID, "first");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("first", shadowOf(dialog).getMessage().toString());
		// Clicking the dialog's confirm button closes it, so the second showDlg has to reopen a
		// dismissed dialog.
		host.click("确定");
		screen.showDlg(screen.COMMON_DLG_ID, "second");
		// The same instance means the dialog is kept between calls, and only its message is set
		// anew.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals("second", shadowOf(dialog).getMessage().toString());
	}
}
