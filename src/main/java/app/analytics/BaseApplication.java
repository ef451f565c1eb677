/*
 * Keeps one process-wide instance of the application subclass and, when the platform creates it,
 * sets up crash handling, analytics and the night-mode theme. The constructor and onCreate both
 * record the instance. getInstance fills it lazily for callers that arrive earlier, either by
 * casting the given context, by asking ActivityThread.currentApplication through reflection, or by
 * building a new object of the manifest's application class. peekInstance only reads the instance
 * and returns null when it is unset. Subclasses supply the analytics tracker, the billing
 * executor, the list transform and the settings.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.appcompat.app.AppCompatDelegate;

import app.core.ChinesePrefs;

import com.lannora.dictroid.util.AbsorbingExceptionHandler;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.UserPreferences;

import billing.iab.BillingHelperBase;

import java.lang.reflect.Method;
import java.util.List;

public abstract class BaseApplication extends Application {

	private static final String TAG = "i";

	/**
	 * Set to true in onCreate once the exception handler is installed; peekInstance only warns
	 * while it is false and still returns the instance.
	 */
	private static boolean created;

	/**
	 * Assigning here, before onCreate, lets getInstance and peekInstance find the object as soon
	 * as the platform constructs it.
	 */
	public BaseApplication() {
		instance = this;
		AppLog.debug(TAG, "Application instance set: " + getClass());
	}

	/**
	 * Reads the application class name from the app's own ApplicationInfo and builds it with its
	 * no-arg constructor. That constructor assigns the static instance itself, so getInstance sees
	 * it set right after this call.
	 */
	private static BaseApplication createArtificialContext(Context context) {
		AppLog.warning(TAG, "PERFORMING WORKAROUND INJECTCONTEXT FOR RIDICULOUS BUG IN M PREVIEW 3");
		final ApplicationInfo ai = AppUtils.getOwnApplicationInfo(false, context);
		final String appClassName = ai.className;
		final BaseApplication appSingleton;
		try {
			appSingleton = (BaseApplication)Class.forName(appClassName).newInstance();
			AppLog.info(TAG, "Successfully created artificial application context");
		} catch (final Exception e) {
			// Any reflective failure, including a class that is not a BaseApplication
			// (ClassCastException), becomes an IllegalStateException that keeps the cause.
			throw new IllegalStateException("Unable to instantiate: " + appClassName, e);
		}
		Context appContext = AppUtils.getApplicationContextSafe(context);
		// When no application context can be obtained, the given context itself becomes the base
		// context, so the new object always gets a Context through attachBaseContext.
		if (appContext == null) {
			AppLog.warning(TAG, "application context (from context) is null");
			appContext = context;
		}
		appSingleton.attachBaseContext(appContext);
		return appSingleton;
	}

	/** Returns the application instance, creating an artificial one if needed. */
	public static BaseApplication getInstance(Context context) {
		// Double-checked locking on the volatile field: once the instance is set, the lock is
		// skipped entirely.
		if (instance == null) {
			synchronized (BaseApplication.class) {
				if (instance == null) {
					// Logged each time the slow path runs, so it counts how often the instance was
					// missing.
					AnalyticsFacade.logEventWithLabel("applicationInstance", "ensure");
					final BaseApplication finalisedContext;
					if (context instanceof BaseApplication) {
						finalisedContext = (BaseApplication) context;
					} else {
						// With a null context, reflection on ActivityThread supplies the current
						// Application; any reflective error becomes an IllegalStateException.
						if (context == null) {
							Class<?> activityThreadClass;
							try {
								activityThreadClass = Class.forName("android.app.ActivityThread");
								Method method = activityThreadClass.getMethod("currentApplication");
								context = (Application)method.invoke(null, (Object[])null);
							} catch (Exception e) {
								throw new IllegalStateException("Passed a null context and unable to get Application using reflection");
							}
						}
						if (context instanceof BaseApplication) {
							finalisedContext = (BaseApplication) context;
						} else {
							// The artificial object's constructor has already set instance, which
							// is why the event below can read instance's class.
							finalisedContext = createArtificialContext(context);
							AnalyticsFacade.uncategorizedEventBuilder("createAritificalApplicationContext")
									.param("className", instance.getClass().getName())
									.param("contextClassName", context.getClass().getName())
									.send();
						}
					}
					// A value already set by this point, by a constructor or by the artificial
					// object, is kept and finalisedContext is discarded.
					if (instance != null) {
						AppLog.info(TAG, "incredible, it looks the class was created just in time!");
					} else {
						instance = finalisedContext;
					}
				}
			}
		}

		return instance;
	}

	/**
	 * Volatile so the unlocked reads in getInstance and peekInstance see a fully published
	 * reference.
	 */
	private static volatile BaseApplication instance;

	/**
	 * Never creates an instance. After a null first read it re-reads under the class lock, which
	 * waits for a getInstance call that is in progress, and logs an event if an instance then
	 * appears.
	 */
	public static BaseApplication peekInstance() {
		if (instance == null) {
			AppLog.warning(TAG, "peekInstanceNull: " + BaseApplication.class.getSimpleName());

			synchronized (BaseApplication.class) {
				if (instance == null) {
					return null;
				}
			}
			AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.SYSTEM, "peekApplicationInstanceSuccessWithSynchronization", instance.getClass().getName());
		}

		if (!created) {
			AppLog.warning(TAG, "Accessing application instance but onCreate() not yet completed: " + BaseApplication.class.getSimpleName());
		}
		return instance;
	}

	public void initDependencies() {
		ChinesePrefs.getInstance(this).logSettings();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The previous default handler is passed to AbsorbingExceptionHandler as its delegate; if
		// there is none, only an error event is logged and no handler is installed.
		final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (defaultUncaughtExceptionHandler == null) {
			AnalyticsFacade.logLegacyError("defaultUncaughtExceptionHandlerNull");
		} else {
			Thread.setDefaultUncaughtExceptionHandler(new AbsorbingExceptionHandler(defaultUncaughtExceptionHandler));
		}
		created = true;

		// Normally the constructor has already set instance; this covers the case where it is
		// still null.
		if (instance == null) {
			AnalyticsFacade.logEventWithLabel("applicationInstance", "onCreateInstanceNull");
			instance = this;
		}
		AppLog.debug(TAG, "Application instance onCreate() completed: " + getClass());

		// The subclass's tracker is registered before AppLog resumes logging, so log output that
		// is resumed has a provider to report to.
		AnalyticsFacade.setAnalyticsProvider(getAnalyticsTracker(), this);
		AppLog.resumeLoggingIfEnabled(this);

		// Applies the theme stored in user preferences as the app-wide default night mode.
		AppCompatDelegate.setDefaultNightMode(UserPreferences.getInstance(this).getTheme().uiModeValue);
	}

	public abstract AnalyticsTracker getAnalyticsTracker();

	public abstract List transformList(List actions, BillingHelperBase billingHelper);

	public abstract BillingHelperBase getExecutor();

	public abstract Language getSettings();
}
