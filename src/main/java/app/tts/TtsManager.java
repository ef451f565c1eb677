package app.tts;

import app.analytics.AnalyticsFacade;
import app.analytics.AnalyticsFacade.LogCategory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.lannora.dictroid.audio.AudioPlayer;
import com.lannora.dictroid.util.AppPreferences;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** This manages the TTS engine, which is instantiated only if/when we need to use it. */
public abstract class TtsManager {

	private static final String TAG = "c";

	/** Use this to receive a {@link TtsSpeaker} instance (asynchronously possibly).  Might return
     * an error, which can be handled in {@link #onUnavailable()}. */
	public interface InstanceCallback {
		void onAvailable(TtsSpeaker holder);
		void onUnavailable();
	}

	private static class EngineHolder {
		private TextToSpeech engine;
	}

	/**
	 * Non-null only while a TextToSpeech is being created and onInit has not yet succeeded; it
	 * stops a second engine from being created.
	 */
	private static EngineHolder pendingHolder;
    /**
     * Set only by a successful onInit; shutdownEngines sets it back to null.
     */
    private static TtsEngine engine;

    public static List<InstanceCallback> pendingCallbacks = new ArrayList<InstanceCallback>();
    private static TtsHandle handle;

	/** Set once the engines have been shut down; TTS then counts as unavailable until
	 * {@link #clearShuttingDown()} is called */
	private static boolean shuttingDown;

	/** The shared manager, for callers that keep it as an object */
	private static TtsManager instance;

	public static synchronized TtsManager getInstance(Context context) {
		if(instance == null) instance = new TtsManager() {};
		return instance;
	}

	/** Stops any speech in progress; before the engine exists there is nothing to stop */
	public void stop() {
		if(engine != null) engine.stopSpeaking();
	}

	/** True when the TTS engine is missing, so the user should be offered to install it */
	public static boolean needsInstallPrompt(Context context) {
		return !isEnginePresent(context);
	}

	/** Checks to see if the TTS engine is present on this device */
	public static boolean isEnginePresent(Context context) {
	    String packageName = getTtsEnginePackage(context);
		if(packageName == null) return false;
		return hasTtsEnginePackage(packageName, context);
	}

	public static boolean hasTtsEnginePackage(String packageName, Context context) {
		PackageManager manager = context.getPackageManager();
		Intent intent = new Intent();
		intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		for(ResolveInfo info : manager.queryIntentActivities(intent, 0)) {
			if(packageName.equals(info.activityInfo.packageName))
				return true;
		}
		return false;
	}

	/** Check if TTS engine is available.  There is no way to be 100% sure that the engine is
	 * available, just like there is no way to be sure that it's not.  If there are resolved packages
	 * for the TTS engine check intent, we assume that the TTS is available. */
	public static boolean checkTtsAvailable(Context context) {
		// An initialized engine skips the package query.
		if(engine != null) return true;
		if(isUnavailable(context)) return false;

		FileLog.info(TAG, "Checking TTS availability...");
		PackageManager pm = context.getPackageManager();
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		List<ResolveInfo> resolvedActivities = pm.queryIntentActivities(checkIntent, 0);
		if (resolvedActivities.isEmpty()) {
			Toaster.showResToast(context, AppResources.StringRes.ttsUnavailable);
			FileLog.info(TAG, "...tts unavailable");
			AnalyticsFacade.logCategoryEvent(LogCategory.AUDIO,"ttsUnavailable");
			// No activity resolves the check intent, so everything is shut down and shuttingDown
			// stays set until clearShuttingDown.
			shutdownEngines(context);
			return false;
		} else {
			FileLog.info(TAG, "...tts potentially available");
		}
		return true;
	}

	/** Creates an implementation of {@link AudioPlayer} which will play the text via TTS and
	 * allow for obtaining the current status for reporting in the UI */
	public static AudioPlayer createAudioPlayer(final String text, Language lang,
			final Context context) {
		final Context appContext = AppUtils.getApplicationContextSafe(context);
		final Locale locale = lang.getLocale();
		return new AudioPlayer() {
			// isPaused reports this flag; it starts true and only play() clears it, and pause() is
			// what starts speech.
			private boolean playing = true;
			@Override public boolean isAvailable() {
				return true;
			}

			@Override public void play() {
	    		if(isPlaying()) stop();
	    		playing = false;
			}

			@Override public boolean isPlaying() {
				return getHandle(appContext).isSpeaking();
			}

			@Override public boolean isPaused() {
				return playing;
			}

			@Override public void pause() {
				getHandle(appContext).speak(text, locale);
			}

			@Override public void stop() {
				getHandle(appContext).stop();
			}
		};
	}

	/** A proxy handle to the TTS system, meant to allow immediate interaction between caller
     * code with an {@link TtsHandle}, without having to wait for the {@link TtsEngine} instance to
     * be initiated */
	private static TtsHandle createDeferredHandle(final Context context) {
        return new TtsHandle() {
            @Override public boolean isSpeaking() {
                // Asking before the engine exists starts creating it and reports false.
                if(engine == null) {
                    initEngine(context, null);
                    return false;
                }
                return engine.isSpeaking();
            }

            @Override public void speak(final String text, final Locale locale) {
                if(engine == null) {
                    // Text asked for before the engine exists is spoken once the engine becomes
                    // available; unavailability is only logged.
                    initEngine(context, new InstanceCallback() {
						@Override public void onAvailable(TtsSpeaker holder) {
							holder.speak(text, locale);
						}

						@Override public void onUnavailable() {
							FileLog.error(TAG, "onUnavailable");
						}
                    });
                    return;
                }
                engine.speak(text, locale);
            }

            @Override public void stop() {
				// Stopping before the engine exists does nothing.
				if(engine == null) return;
                engine.stopSpeaking();
            }
        };
    }

	/** Shuts down any pending or initiated TTS engine and clears the references to them */
	private static void shutdownEngines(Context context) {
		// Runs once; later calls return at once until clearShuttingDown resets the flag.
		if(shuttingDown) return;
		shuttingDown = true;

		try {
			if(pendingHolder != null) {
				final TextToSpeech pendingEngine = pendingHolder.engine;
				if(pendingEngine != null) {
					AnalyticsFacade.logCategoryEvent(LogCategory.AUDIO, "pendingTtsShutdown");
					pendingEngine.shutdown();
				}
				pendingHolder = null;
			}
			if(engine != null) {
				engine.getTextToSpeech().shutdown();
				engine = null;
			}
		} catch(Throwable tr) {
			AnalyticsFacade.logCategoryThrowable(LogCategory.AUDIO, "shutdownError", tr);
		}
	}

	private static void disableForever(Context context) {
		shutdownEngines(context);
		// The flag is persisted, so isUnavailable keeps reporting TTS unavailable across restarts
		// while no engine exists.
		AppPreferences.getInstance(context).edit().putBoolean("ttsDisabledForever", true).apply();
		Toast.makeText(context, AppResources.StringRes.ttsDisabled, Toast.LENGTH_SHORT).show();
		AnalyticsFacade.logLegacyEvent("disableTtsForever");
	}

	/** Returns true if TTS has been shut down or disabled forever; in the latter case the
	 * engines are shut down as well */
	private static boolean isUnavailable(Context context) {
		if(shuttingDown) return true;
		// The persisted flag is read only while no engine exists.
		if(shuttingDown || engine == null) {
			if(isDisabledForever(context)){
				shutdownEngines(context);
				return true;
			}
		}
		return false;
	}

	/** Initializes an implementation of {@link TextToSpeech} */
	public synchronized static void initEngine(final Context context, final InstanceCallback callbacks) {
		if(engine != null) {
			if(callbacks != null) callbacks.onAvailable(engine);
			return;
		}
		final Context appContext = AppUtils.getApplicationContextSafe(context);
		if(!checkTtsAvailable(appContext)) {
			if(callbacks != null) callbacks.onUnavailable();
			return;
		}

		// Concurrent calls add their callbacks here, and only the first call creates a
		// TextToSpeech.
		if(callbacks != null) pendingCallbacks.add(callbacks);
		if(pendingHolder != null) return;	//we only need one instance
		final EngineHolder holder = pendingHolder = new EngineHolder();
		try {
			holder.engine = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
				private int callCount;
				private long lastTime = -1;
				@Override public void onInit(int status) {
					callCount++;
					// The first onInit call is the one that decides the outcome.
					if(callCount < 2) {	//the expected case

						if(engine != null) {
							AnalyticsFacade.logCategoryEvent(LogCategory.AUDIO,
									"ttsOnInitCalledButAlreadyInstantiated");
							return;
						}

						// A negative status means init failed and the engines are released.
						if(status < 0) {
							AnalyticsFacade.logCategoryValue(LogCategory.AUDIO,
									"ttsInitFailed", status);
							releaseEngines(appContext);
							return;
						}

						EngineHolder holder = pendingHolder;
						if(holder == null) {
							AnalyticsFacade.logCategoryError(LogCategory.AUDIO,
									"pendingTtsNullOnTtsInit");
							releaseEngines(appContext);
							return;
						}

						TextToSpeech tts = holder.engine;
						if(tts == null) {
							AnalyticsFacade.logCategoryError(LogCategory.AUDIO,
									"ttsNullOnTtsInit");
							releaseEngines(appContext);
							return;
						}
						FileLog.info(TAG, "tts initiated");
						// The pending holder is cleared before the engine is published, so a
						// repeat onInit finds no holder.
						pendingHolder = null;
						engine = new TtsEngine(tts, appContext);
						if(!pendingCallbacks.isEmpty()) {
							FileLog.info(TAG, "Informing TTS callbacks...");
							for(InstanceCallback callback : pendingCallbacks)
								callback.onAvailable(engine);
							pendingCallbacks.clear();
						}
					} else {						//not expected, something is squirrely
						// Only calls 2, 102, 202 and so on act; the others return quietly.
						if(callCount % 100 != 2) return;
						Map<String,String> attrs = new LinkedHashMap<String, String>();
						attrs.put("callCount", String.valueOf(callCount));
						attrs.put("timestamp", String.valueOf(System.currentTimeMillis()));
						attrs.put("status", String.valueOf(status));
						// The second call disables TTS for good, and later acting calls restart
						// the app.
						if(callCount == 2) {
							//first occurrence, disable TTS
							AnalyticsFacade.logExceptionWithDetails("ttsListenerCalledMultipleTimes",
									null, attrs.toString());
							disableFromSettings(appContext);
							lastTime = System.currentTimeMillis();
						} else {
							//subsequent occurrences, restart the app
							AnalyticsFacade.logExceptionWithDetails("ttsListenerCalledMultipleTimes",
									null, attrs.toString());
							// At least one second passes after the disable before a restart; for
							// example, after 300 ms it sleeps 700 ms.
							long interval = System.currentTimeMillis() - lastTime;
							if(interval < 1000) {
								try {
									Thread.sleep(1000 - interval);
								} catch(InterruptedException ie) {
									//In that case just go ahead
								}
							}
							AppUtils.restartApp(appContext);
						}
					}
				}
			});
		} catch (Throwable tr) {
			Toaster.showResToast(appContext, AppResources.StringRes.ttsError);
			AnalyticsFacade.logLegacyException("ttsInitError", tr);
			if(callbacks != null) callbacks.onUnavailable();
		}
    }

	static void disableFromSettings(Context context) {
		disableForever(context);
	}

	static void releaseEngines(Context context) {
		shutdownEngines(context);
	}

	/**
	 * Only the in-memory flag is reset; a persisted disable still applies.
	 */
	public static void clearShuttingDown(){
		shuttingDown = false;
	}

	/** Returns the name of the TTS engine package */
	public static String getTtsEnginePackage(Context context) {
		return context.getString(AppResources.StringRes.ttsEnginePackage);
	}

	private static boolean isDisabledForever(Context context) {
		return AppPreferences.getInstance(context).getBoolean("ttsDisabledForever", false);
	}

	/** Hands an {@link AudioPlayer} for the specified text to the callback, or reports a failure
	 * if the TTS engine or the language is not available.
	 * @param context the context */
	public static void playText(final String text, final Language language, final Context context,
			final PlaybackCallback callback) {
		final Locale locale = language.getLocale();
	    // Once the engine is available, this method runs again with the engine set.
	    if(engine == null) {
	    	initEngine(context, new InstanceCallback() {

				@Override public void onAvailable(TtsSpeaker holder) {
					if(engine == null) {
						FileLog.error(TAG, "INSTANCE null in onAvailable");
						callback.onFailure();
						return;
					}
					playText(text, language, context, callback);
				}

				@Override public void onUnavailable() {
					callback.onFailure();
				}
	    	});
	        return;
	    }
	    // Unsupported languages fail here, before a player is handed out.
	    if(!isLanguageSupported(locale, engine.getTextToSpeech())){
			FileLog.debug(TAG, "Lang not supported: "+locale);
	    	callback.onFailure();
	    	return;
	    }
	    final Context appContext = AppUtils.getApplicationContextSafe(context);

	    callback.onPlayerReady(new AudioPlayer() {

			private boolean playing = true;

			@Override public boolean isAvailable() {return true;}

			@Override public boolean isPlaying() {
				return getHandle(appContext).isSpeaking();
			}

			@Override public void play() {
	    		if(isPlaying()) stop();
	    		playing = false;
			}

			@Override public boolean isPaused() {return playing;}

			@Override public void pause() {
	    		// The callback gets the text before speech is requested.
	    		callback.onTextReady(text);
				getHandle(appContext).speak(text, locale);
			}

			@Override public void stop() {
				getHandle(appContext).stop();
			}
    	});
	}

	/**
	 * Any result other than missing data or not supported counts as supported.
	 */
	public static boolean isLanguageSupported(Locale locale, TextToSpeech engine) {
		if(engine == null) return false;
		int result = engine.isLanguageAvailable(locale);
		if(result == TextToSpeech.LANG_MISSING_DATA) return false;
		if(result == TextToSpeech.LANG_NOT_SUPPORTED) return false;
		return true;
	}

	public static TtsHandle getHandle(Context context) {
        // Created once, and it keeps the context given on the first call.
        return handle == null ? (handle = createDeferredHandle(context)) : handle;
    }

	public interface PlaybackCallback {
		void onTextReady(String text);
		void onPlayerReady(AudioPlayer player);
		void onFailure();
	}
}
