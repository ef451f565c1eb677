package com.lannora.dictroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start (README): runs the app as Android starts it. Robolectric creates the Application named
 * in the manifest; this starts the activity that the intent given by the ./start script resolves
 * to through the manifest (the launcher when none is given), takes it through its lifecycle, starts
 * the services and activities it starts, lets the loopers and background threads finish, then
 * prints the texts on screen and saves target/screen.png. Run only through ./start (pom: the test
 * execution leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

	@Test
	public void start() throws Exception {
		if (System.getProperty("start.log") != null) {
			ShadowLog.stream = System.out;
		}
		// a freshly installed app is opened from the launcher first (its first run)
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		settle();
		Intent given = intentFromArgs();
		if (given != null) {
			launch(given);
			settle();
		}
		Activity top = stack.isEmpty() ? null : stack.peek().get();
		System.out.println("== on screen: " + (top == null ? "no activity" : top.getClass().getName()));
		if (top == null) {
			return;
		}
		View root = top.getWindow().getDecorView().getRootView();
		printTexts(root);
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && activityOf(dialog.getContext()) == top) {
			System.out.println("== dialog");
			View dialogRoot = dialog.getWindow().getDecorView();
			printTexts(dialogRoot);
			canvas.drawColor(0x99000000);
			canvas.translate((shot.getWidth() - dialogRoot.getWidth()) / 2f, (shot.getHeight() - dialogRoot.getHeight()) / 2f);
			dialogRoot.draw(canvas);
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/screen.png");
	}

	/** -Dstart.action, start.data, start.type, start.text (EXTRA_TEXT); null when none is given. */
	private Intent intentFromArgs() {
		String action = System.getProperty("start.action", "");
		String data = System.getProperty("start.data", "");
		String type = System.getProperty("start.type", "");
		String text = System.getProperty("start.text", "");
		if (action.isEmpty()) {
			return null;
		}
		Intent intent = new Intent(action.contains(".") ? action : "android.intent.action." + action);
		if (!data.isEmpty() && !type.isEmpty()) {
			intent.setDataAndType(Uri.parse(data), type);
		} else if (!data.isEmpty()) {
			intent.setData(Uri.parse(data));
		} else if (!type.isEmpty() || !text.isEmpty()) {
			intent.setType(type.isEmpty() ? "text/plain" : type);
		}
		if (!text.isEmpty()) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		return intent.addCategory(Intent.CATEGORY_DEFAULT);
	}

	/**
	 * The activity class that the intent names or that the manifest's filters resolve it to; null
	 * when it is for another app (none is installed here).
	 */
	private Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(new Intent(intent).setPackage(app.getPackageName()), 0);
			if (info == null) {
				return null;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		return Class.forName(component.getClassName()).asSubclass(Activity.class);
	}

	/**
	 * Starts the activity in this one task: on top of the others, or, as its launch mode and the
	 * intent's flags ask, into the instance already there (onNewIntent).
	 */
	private void launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = resolve(intent);
		if (cls == null) {
			System.out.println("== no activity of this app takes " + intent + (stack.isEmpty() ? "" : " (another app's)"));
			return;
		}
		System.out.println("== start " + cls.getName() + " for " + intent);
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode
						== ActivityInfo.LAUNCH_SINGLE_TOP;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				&& stack.stream().anyMatch(c -> c.get().getClass() == cls)) {
			while (stack.peek().get().getClass() != cls) {
				stack.pop().pause().stop().destroy();
			}
			if (!singleTop) {
				stack.pop().pause().stop().destroy();
			}
		}
		ActivityController<? extends Activity> top = stack.peek();
		if (top != null && singleTop && top.get().getClass() == cls && !top.get().isFinishing()) {
			top.pause().newIntent(intent).resume();
			return;
		}
		if (top != null && !top.get().isFinishing()) {
			top.pause().stop();
		}
		ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
		stack.push(next);
		next.setup();
	}

	/**
	 * Runs started activities and services, finishes and the loopers until all is quiet: no task
	 * due on the main looper within 5 s, and no thread of the app's code running (at most 2 min).
	 */
	private void settle() throws Exception {
		int quiet = 0;
		long end = System.currentTimeMillis() + 120_000;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			boolean busy = false;
			ShadowLooper.idleMainLooper();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
					busy = true;
				}
			}
			Intent service = shadowOf(app).getNextStartedService();
			while (service != null) {
				busy = true;
				System.out.println("== service " + service.getComponent().getClassName());
				Class<? extends Service> cls = Class.forName(service.getComponent().getClassName())
						.asSubclass(Service.class);
				Robolectric.buildService(cls, service).create().startCommand(0, 1);
				service = shadowOf(app).getNextStartedService();
			}
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				busy = true;
				launch(started);
			}
			ActivityController<? extends Activity> top = stack.peek();
			for (ActivityController<? extends Activity> c : new java.util.ArrayList<>(stack)) {
				if (c.get().isFinishing()) {
					busy = true;
					stack.remove(c);
					if (c == top) {
						c.pause();
					}
					c.stop().destroy();
				}
			}
			if (top != null && top != stack.peek() && stack.peek() != null) {
				stack.peek().restart().resume();
			}
			long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
					- android.os.SystemClock.uptimeMillis();
			if (!busy && due >= 0 && due < 5000 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0) {
				ShadowLooper.idleMainLooper(due, java.util.concurrent.TimeUnit.MILLISECONDS);
				busy = true;
			}
			busy |= appThreadRunning();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(busy ? 10 : 100);
		}
	}

	/** Whether a thread other than this one runs code other than Java's, Robolectric's or a looper's wait. */
	private static boolean appThreadRunning() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) {
				continue;
			}
			boolean app = false;
			for (StackTraceElement f : e.getValue()) {
				String c = f.getClassName();
				if (c.equals("android.os.MessageQueue") && f.getMethodName().equals("next")
						|| c.startsWith("java.util.concurrent.") && f.getMethodName().equals("getTask")) {
					app = false;
					break;
				}
				app |= !c.matches("(java|javax|jdk|sun|org\\.robolectric|org\\.junit|org\\.apache|com\\.google\\.common)\\..*");
			}
			if (app) {
				return true;
			}
		}
		return false;
	}

	private static Activity activityOf(android.content.Context context) {
		while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
			context = ((android.content.ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				System.out.println(text);
			} else if (hint != null && hint.length() > 0) {
				System.out.println("(hint) " + hint);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
