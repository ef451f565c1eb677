/*
 * Mirrors each log call to android.util.Log and, while a log file is set, also appends a line to
 * that file. It also builds a settings checkbox that turns file logging on for one hour and emails
 * the file on a long press. The static logFile is the single switch: the level methods write to
 * the file only when it is non-null, startLogging sets it, and stopLogging or a failed write
 * clears it. The enabled state outlives the process as an expiry time in preferences, so
 * resumeLoggingIfEnabled reopens the file while that time is still ahead. The short alias methods
 * all route into the level methods.
 */
package com.lannora.dictroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lannora.dictroid.ui.LayoutCheckBoxPreference;

import app.analytics.AnalyticsFacade;

import java.io.File;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AppLog {

	/**
	 * Null means file logging is off; every level method tests it before writing, and writeLine
	 * copies it to a local before use.
	 */
	public static File logFile;

	/**
	 * Set when file logging starts; each file line shows time as an offset from this, formatted by
	 * AppUtils.formatTimestampOffset, not as wall-clock time.
	 */
	private static long startTime;

	/**
	 * Each level method returns the value of the matching android.util.Log call, so writing to the
	 * file never changes what callers get back.
	 */
	public static int debug(String tag, String msg) {
		if (logFile != null) writeLine('D', tag, msg);
		return Log.d(tag, msg);
	}

	public static int error(String tag, String msg) {
		if (logFile != null) writeLine('E', tag, msg);
		return Log.e(tag, msg);
	}

	public static int info(String tag, String msg) {
		if (logFile != null) writeLine('I', tag, msg);
		return Log.i(tag, msg);
	}

	public static int verbose(String tag, String msg) {
		if (logFile != null) writeLine('V', tag, msg);
		return Log.v(tag, msg);
	}

	public static int warning(String tag, String msg) {
		if (logFile != null) writeLine('W', tag, msg);
		return Log.w(tag, msg);
	}

	public static int debugWithException(String tag, String msg, Throwable t) {
		// The file copy puts the stack trace text after a newline, while Log receives the
		// Throwable itself.
		if (logFile != null) writeLine('D', tag, msg + '\n' + Log.getStackTraceString(t));
		return Log.d(tag, msg, t);
	}

	public static int errorWithException(String tag, String msg, Throwable t) {
		if (logFile != null) writeLine('E', tag, msg + '\n' + Log.getStackTraceString(t));
		return Log.e(tag, msg, t);
	}

	public static int verboseWithException(String tag, String msg, Throwable t) {
		if (logFile != null) writeLine('V', tag, msg + '\n' + Log.getStackTraceString(t));
		return Log.v(tag, msg, t);
	}

	public static int warningWithException(String tag, String msg, Throwable t) {
		if (logFile != null) writeLine('W', tag, msg + '\n' + Log.getStackTraceString(t));
		return Log.w(tag, msg, t);
	}

	/*
	 * Short and alternative forms of the calls above.
	 */
	public static int d(String tag, String msg) {
		return debug(tag, msg);
	}

	public static int debug(String tag, String msg, Throwable t) {
		return debugWithException(tag, msg, t);
	}

	public static int i(String tag, String msg) {
		return info(tag, msg);
	}

	public static int info(String tag, String msg, Throwable t) {
		if (logFile != null) writeLine('I', tag, msg + '\n' + Log.getStackTraceString(t));
		return Log.i(tag, msg, t);
	}

	public static int w(String tag, String msg) {
		return warning(tag, msg);
	}

	public static int w(String tag, String msg, Throwable t) {
		return warningWithException(tag, msg, t);
	}

	public static int warn(String tag, String msg) {
		return warning(tag, msg);
	}

	public static int warn(String tag, String msg, Throwable t) {
		return warningWithException(tag, msg, t);
	}

	public static int warnException(String tag, String msg, Throwable t) {
		return warningWithException(tag, msg, t);
	}

	public static int error(String tag, String msg, Throwable t) {
		return errorWithException(tag, msg, t);
	}

	public static int e(String tag, String msg) {
		return error(tag, msg);
	}

	public static int e(String tag, String msg, Throwable t) {
		return errorWithException(tag, msg, t);
	}

	public static int errorException(String tag, String msg, Throwable t) {
		return errorWithException(tag, msg, t);
	}

	public static int logException(String tag, String msg, Throwable t) {
		return errorWithException(tag, msg, t);
	}

	/**
	 * Debug output is on while logging to file, or in a debug build.
	 */
	public static boolean isDebugEnabled(Context context) {
		return logFile != null || BuildConfigReader.isDebugEnabled(context);
	}

	/**
	 * Opens the stream for every line and closes it in finally, so no handle stays open between
	 * calls; the line holds the level letter, the time offset, the tag and a tab, then the
	 * message.
	 */
	private static void writeLine(char type, String tag, String msg) {
		File file = logFile;
		if (file == null) return;
		PrintWriter writer = null;
		try {
			SyncingFileOutputStream stream = SyncingFileOutputStream.openCreatingParents(file,
					true, false);
			// Auto-flush on println pushes the line out before the writer is closed.
			writer = new PrintWriter(stream, true);
			writer.println(type + " " + AppUtils.formatTimestampOffset(startTime) + " " + tag + '\t'
					+ msg);
		} catch (Throwable e) {
			// Any failure, even an Error, turns file logging off for this process but leaves the
			// stored expiry, so resumeLoggingIfEnabled can start it again later.
			logFile = null;
			Log.e("Log", "Unable to write to log file: " + e.getMessage());
		} finally {
			if (writer != null) try {
				writer.close();
			} catch (Exception ce) {
				Log.e("Log", "Unable to close writer", ce);
			}
		}
	}

	/**
	 * Under 1024 bytes the file holds little beyond the startup lines, so the text asks for the
	 * problem to be reproduced first; a 600-byte file gets that prompt, a 5000-byte file only the
	 * send prompt.
	 */
	private static String summaryText(Context context) {
		File file = logFile;
		if (file == null) {
			// currently disabled, so just show disabled, nothing special
			return "Disabled";
		} else if (file.length() < 1024) {
			// Little logged yet, so prompt to reproduce the problem first.
			long fileSize = file.length();
			String sizeStr = Formatter.formatShortFileSize(context, fileSize);
			return "Reproduce problem then long press here to send logs (" + sizeStr + ')';
		} else {
			// Otherwise, show how to send the file of logs.
			long fileSize = file.length();
			String sizeStr = Formatter.formatShortFileSize(context, fileSize);
			return "Long press here to send logs (" + sizeStr + ')';
		}
	}

	/**
	 * The check state drives onLoggingToggled, and a long press emails the current log file
	 * through sendBugReport.
	 */
	public static Preference createPreference(final Activity activity) {
		final AtomicReference<TwoStatePreference> preferenceRef = new AtomicReference<>();
		final TwoStatePreference preference = new LayoutCheckBoxPreference.LongClickCheckBoxPreference(activity) {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				return AppLog.sendBugReport(activity);
			}
		};
		preferenceRef.set(preference);
		preference.setTitle("Write Logs to File");
		// The default follows the stored expiry, so the box starts checked only while the hour has
		// not run out.
		preference.setDefaultValue(isLoggingToFile(activity));
		updateSummary(preference);
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				return onLoggingToggled(activity, preference, pref, newValue);
			}
		});
		return preference;
	}

	/**
	 * A missing key reads as -1, which counts as off; enabling at 10,000 ms stores 3,610,000, so
	 * this is true before then and false at or after it.
	 */
	public static boolean isLoggingToFile(Context context) {
		AppPreferences pref = AppPreferences.getInstance(context);
		long endTime = pref.getLong("loggingToFileUntilMillis", -1);
		if (endTime < 0) return false;
		long curTime = System.currentTimeMillis();
		return curTime < endTime;
	}

	private static boolean onLoggingToggled(Activity activity, TwoStatePreference preference,
			Preference thisPref, Object newValue) {
		// Any value other than Boolean.TRUE turns logging off.
		setLoggingEnabled(newValue == Boolean.TRUE, activity);
		updateSummary(preference);
		// Returning true lets the preference keep the new check state.
		return true;
	}

	private static void updateSummary(Preference preference) {
		Context context = preference.getContext();
		preference.setSummary(summaryText(context));
	}

	/**
	 * logFile is null whenever file logging is off, so the user gets a toast and false; otherwise
	 * the result comes from SupportEmail.sendEmailWithFile.
	 */
	private static boolean sendBugReport(Activity activity) {
		File file = AppLog.logFile;
		if (file == null) {
			Toaster.showMessage(activity, "Could not find log file");
			return false;
		} else {
			return SupportEmail.sendEmailWithFile("Bug Report",
					"Please include any additional information here:", file, activity);
		}
	}

	/**
	 * Set whether logging to file is enabled or not. Enabling lasts for one hour.
	 */
	public static void setLoggingEnabled(boolean enabled, Context context) {
		AppPreferences pref = AppPreferences.getInstance(context);
		SharedPreferences.Editor editor = pref.edit();
		if (enabled) {
			// 60 * 60 * 1000 = 3,600,000 ms ahead; enabling again while on moves the expiry
			// forward, but startLogging keeps the open file and its startTime.
			long endTime = System.currentTimeMillis() + (60 * 60 * 1000);
			editor.putLong("loggingToFileUntilMillis", endTime);
		} else {
			editor.remove("loggingToFileUntilMillis");
		}
		// The preference is written before logging starts or stops, so isLoggingToFile already
		// agrees with the new state.
		editor.apply();
		if (enabled) {
			startLogging(context);
		} else {
			stopLogging();
		}
	}

	/**
	 * Resumes logging to file if it is still enabled
	 */
	public static void resumeLoggingIfEnabled(Context context) {
		if (isLoggingToFile(context)) startLogging(context);
	}

	/**
	 * Synchronized with stopLogging; returns early when a file is already set, so the first
	 * startTime is kept.
	 */
	private static synchronized void startLogging(Context context) {
		if (context == null) {
			Log.w("Log", "Not enabling logging to file because context null");
			return;
		}
		if (logFile != null) {
			Log.i("Log", "Already logging to file: " + logFile);
			return;
		}
		try {
			startTime = System.currentTimeMillis();
			// logFile is set before the two info calls so those lines reach the file too; if
			// getLogFile throws, logFile stays null and file logging stays off.
			logFile = StorageManager.getInstance(context).getLogFile();
			info("Log", "Logging to file: " + logFile);
			info("Log", AnalyticsFacade.collectEnvironmentInfo(null, context).toString());
		} catch (Exception e) {
			Log.e("Log", "Unable to get log file: " + e.getMessage());
		}
	}

	private static synchronized void stopLogging() {
		if (logFile == null) {
			Log.i("Log", "Not logging to file anyway (so no need to stop)");
			return;
		}
		// Logged before clearing, so the stop notice is the last line written to the file.
		info("Log", "Stopping logging to file: " + logFile);
		logFile = null;
	}
}
