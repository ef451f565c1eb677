package com.lannora.dictroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start (README): runs the app as Android starts it. Robolectric creates the Application named
 * in the manifest; AppHost opens the app from the launcher (on a fresh install, its first run),
 * then sends the intent given to ./start, if any, resolved through the manifest, with the services
 * and activities they start and their background work; then this prints the texts on screen and
 * saves target/screen.png. Run only through ./start (pom: the test execution leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private final AppHost host = new AppHost();

	@Test
	public void start() throws Exception {
		if (System.getProperty("start.log") != null) {
			ShadowLog.stream = System.out;
		}
		host.verbose = true;
		// a freshly installed app is opened from the launcher first (its first run)
		host.startFromLauncher();
		Intent given = intentFromArgs();
		if (given != null) {
			host.launch(given);
			host.settle();
		}
		Activity top = host.top();
		System.out.println("== on screen: " + (top == null ? "no activity" : top.getClass().getName()));
		if (top == null) {
			return;
		}
		View root = top.getWindow().getDecorView().getRootView();
		AppHost.texts(root).forEach(System.out::println);
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && AppHost.activityOf(dialog.getContext()) == top) {
			System.out.println("== dialog");
			View dialogRoot = dialog.getWindow().getDecorView();
			AppHost.texts(dialogRoot).forEach(System.out::println);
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
}
