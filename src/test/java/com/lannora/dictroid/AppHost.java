package com.lannora.dictroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the part of Android for the app under Robolectric: one task of activities, resolved
 * through the manifest and taken through their lifecycles, the services they start, and the
 * loopers and threads left to finish (Start and the tests run the app through it).
 */
public class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** Whether to tell each activity and service started on stdout (Start does). */
	public boolean verbose;
	/** The activity classes started, in order. */
	public final List<Class<? extends Activity>> started = new ArrayList<>();

	/** Opens the app from the launcher and waits until all is quiet. */
	public Activity startFromLauncher() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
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
	public void launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = resolve(intent);
		if (cls == null) {
			if (verbose) System.out.println("== no activity of this app takes " + intent + (stack.isEmpty() ? "" : " (another app's)"));
			return;
		}
		if (verbose) System.out.println("== start " + cls.getName() + " for " + intent + (intent.getData() == null ? "" : " " + intent.getData()));
		started.add(cls);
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
	public void settle() throws Exception {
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
				if (verbose) System.out.println("== service " + service.getComponent().getClassName());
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
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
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
			// a task posted with a delay: its time is let pass on the looper's clock
			long next = nextTaskTime();
			long due = next - SystemClock.uptimeMillis();
			if (!busy && next > 0 && due >= 0 && due < 5000) {
				ShadowLooper.idleMainLooper(due, TimeUnit.MILLISECONDS);
				busy = true;
			}
			busy |= appThreadRunning();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(busy ? 10 : 100);
		}
		if (quiet < 3) {
			System.err.println("== still busy after 2 min: " + top());
		}
	}

	/**
	 * When the main looper's next task is due, or 0 for none; a text cursor's blink, which posts
	 * itself again for as long as the box has the focus, is no work to wait for.
	 */
	private static long nextTaskTime() throws ReflectiveOperationException {
		Field messages = MessageQueue.class.getDeclaredField("mMessages");
		Field next = Message.class.getDeclaredField("next");
		messages.setAccessible(true);
		next.setAccessible(true);
		for (Message m = (Message) messages.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
			if (m.getCallback() == null || !m.getCallback().getClass().getName().equals("android.widget.Editor$Blink")) {
				return m.getWhen();
			}
		}
		return 0;
	}

	/**
	 * Whether a thread other than this one runs or sleeps in code other than Java's or
	 * Robolectric's; a thread waiting (for work, a lock's signal, a looper's message) is idle.
	 */
	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] frames = e.getValue();
			Thread.State state = e.getKey().getState();
			if (e.getKey() == Thread.currentThread() || frames.length == 0
					|| state == Thread.State.WAITING
					|| state == Thread.State.TIMED_WAITING && !frames[0].getMethodName().equals("sleep")) {
				continue;
			}
			for (StackTraceElement f : frames) {
				if (!f.getClassName().matches("(java|javax|jdk|sun|org\\.robolectric|org\\.junit|org\\.apache|com\\.google\\.common)\\..*")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The texts of the visible text views under the view, hints of the empty ones marked. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collectTexts(view, texts);
		return texts;
	}

	static Activity activityOf(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add("(hint) " + hint);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
