package com.lannora.dictroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.core.AppBase;

import com.lannora.dictroid.AppHost;
import com.lannora.dictroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opened from the launcher for the first time, the app goes through its first-run screen, which
 * installs the bundled add-ons, and comes back to the search screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	private final AppHost host = new AppHost();

	@Test
	public void launcherGoesThroughFirstRunToTheSearchScreen() throws Exception {
		final Activity top = host.startFromLauncher();
		assertTrue(host.started.toString(), host.started.contains(FirstTimeInstallActivity.class));
		assertTrue(String.valueOf(top), top instanceof SearchActivity);
		assertTrue(top.findViewById(R.id.searchQuery).isShown());
		// nothing is left to install
		final Map<Object, Object> pending = new LinkedHashMap<>();
		AppBase.getInstance().applyOptions(pending);
		assertEquals("{}", pending.toString());
	}

	/** Only the dictionary must install; a failure of the other add-ons lets the first run go on. */
	@Test
	public void onlyTheDictionaryIsAMandatoryInstall() {
		final Map<Object, Object> pending = new LinkedHashMap<>();
		AppBase.getInstance().applyOptions(pending);
		assertEquals(pending.toString(), 5, pending.size());
		assertEquals(1, Collections.frequency(pending.values(), Boolean.TRUE));
		assertEquals(Boolean.TRUE, pending.get(AppBase.getInstance().getEdition().getPlugin()));
	}

	@Test
	public void anInstallErrorOffersARetry() {
		final Activity activity = Robolectric.buildActivity(FirstTimeInstallActivity.class).setup().get();
		activity.sendBroadcast(new Intent("com.brisavik.action.ERROR_PROMPT")
				.setPackage(activity.getPackageName()).putExtra("errorResId", R.string.unknown_error));
		shadowOf(Looper.getMainLooper()).idle();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
	}
}
