package com.lannora.dictroid.vocab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brisavik.dict.TestApp;
import com.lannora.dictroid.ui.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the vocabulary tests do as the user and Android do: first run, the search screen, dialogs. */
final class VocabApp {
	private VocabApp() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new process of the app whose first run installed the bundled add-ons. */
	static void installBundledAddOns() {
		TestApp.firstRun();
	}

	/** The search screen opened from the launcher. */
	static SearchActivity launchSearch() throws InterruptedException {
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		settle();
		return search.get();
	}

	/**
	 * Runs the main looper while the app's background tasks (AsyncTask, threads) finish: until the
	 * looper has had nothing to run and no thread ran the app's code for half a second (at most 20 s).
	 */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() && !appThreadRunning() ? quiet + 1 : 0;
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/** Whether another thread runs, not waits in, code other than Java's, Robolectric's or a looper's. */
	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() == Thread.State.WAITING) {
				continue;
			}
			boolean app = false;
			for (StackTraceElement frame : thread.getValue()) {
				String cls = frame.getClassName();
				if (cls.equals("android.os.MessageQueue") && frame.getMethodName().equals("next")
						|| cls.startsWith("java.util.concurrent.") && frame.getMethodName().equals("getTask")) {
					app = false;
					break;
				}
				app |= !cls.matches("(java|javax|jdk|sun|org\\.robolectric|org\\.junit|org\\.apache|com\\.google\\.common)\\..*");
			}
			if (app) {
				return true;
			}
		}
		return false;
	}

	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** Picks the row of the showing list dialog that reads the given text. */
	static void pick(String item) throws InterruptedException {
		ListView list = dialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no " + item + " in " + items());
	}

	/** The rows of the showing list dialog. */
	static List<String> items() {
		List<String> items = new ArrayList<>();
		ListView list = dialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return items;
	}

	static void press(int button) throws InterruptedException {
		dialog().getButton(button).performClick();
		settle();
	}

	/** The texts of the visible text views under the view, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The rows of the search screen's result list. */
	static List<String> results(Activity search) {
		return texts(search.findViewById(com.lannora.dictroid.R.id.resultsList));
	}
}
