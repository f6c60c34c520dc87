package com.dralato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Android's part, under Robolectric: starts the manifest's launcher activity with the manifest's
 * permissions granted, runs the main looper in real time, follows the activities the app starts
 * (a back stack; a finished activity's result goes to the one that started it for a result) and
 * reads the current screen's text.
 */
public class Host {
	private static final long STEP = 50;

	public final Application app = RuntimeEnvironment.getApplication();
	/** Intents for activities outside the app (e.g. the installer), in the order they came. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private long clock = System.currentTimeMillis();

	public Host() {
		try {
			String[] wanted = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			if (wanted != null) {
				shadowOf(app).grantPermissions(wanted);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity Android's launcher would start, and returns it. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, launcher.activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(launcher.activityInfo.name, main, -1);
		return top();
	}

	/** Starts the activity an intent from outside names (a notification's, a tab's content), and returns it. */
	public Activity start(Intent intent) {
		if (top() != null) {
			stack.get(stack.size() - 1).pause().stop();
		}
		start(app.getPackageManager().resolveActivity(intent, 0).activityInfo.name, intent, -1);
		return top();
	}

	/** The activity on top of the back stack, null once the app has closed. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper for ms of real time. */
	public void run(long ms) throws InterruptedException {
		until(ms, () -> false);
	}

	/** Runs the main looper in real time until done holds or ms have passed; returns done's value. */
	public boolean until(long ms, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock)); // Android's clock keeps up with real time
			clock = now;
			follow();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(STEP);
		}
	}

	/** Clicks the view showing this text: in the showing dialog if there is one, else on the top screen. */
	public void click(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
		if (v == null && top() != null) {
			v = find(top().getWindow().getDecorView(), text);
		}
		if (v == null) {
			throw new AssertionError("nothing shows \"" + text + "\" on:\n" + screen());
		}
		v.performClick();
		follow();
	}

	/** Opens the top activity's options menu and selects the item with this title. */
	public void menu(String title) {
		Activity a = top();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				follow();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The top screen's visible texts (buttons in brackets), then the showing dialog's, then the latest toast. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		if (top() != null) {
			text(top().getWindow().getDecorView(), sb);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("-- dialog --\n");
			text(dialog.getWindow().getDecorView(), sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return sb.toString();
	}

	private void follow() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult next;
		while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			shadowOf(top()).getNextStartedActivity(); // the same start, from Robolectric's other list
			ResolveInfo target = app.getPackageManager().resolveActivity(next.intent, 0);
			if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
				outside.add(next.intent);
				continue;
			}
			stack.get(stack.size() - 1).pause().stop();
			start(target.activityInfo.name, next.intent, next.requestCode);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (!a.isFinishing()) {
				continue;
			}
			boolean wasTop = i == stack.size() - 1;
			int requestCode = requestCodes.remove(i);
			stack.remove(i).pause().stop().destroy();
			if (wasTop && !stack.isEmpty()) {
				if (requestCode >= 0) {
					shadowOf(top()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
				stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(String className, Intent intent, int requestCode) {
		try {
			stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(className), intent));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		requestCodes.add(requestCode);
		stack.get(stack.size() - 1).setup();
		follow();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void text(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			CharSequence t = ((TextView) v).getText();
			sb.append(v instanceof Button ? "[" + t + "]" : t).append('\n');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			text(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
