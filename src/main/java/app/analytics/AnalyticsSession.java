package app.analytics;

/**
 * One stretch of use of the app: it starts when the first activity starts and ends when the last
 * started activity stops. Its start and its length are reported as events, so they reach the
 * tracker only when the reporting level allows usage reports.
 */
public class AnalyticsSession {

	private static AnalyticsSession current;

	private int startedActivities = 0;
	private long startTimeMillis;

	/** Returns the session in progress, or null while no activity is started. */
	public static synchronized AnalyticsSession getInstance() {
		return current;
	}

	static synchronized void activityStarted() {
		if (current == null) {
			current = new AnalyticsSession();
			current.start();
		}
		current.startedActivities++;
	}

	static synchronized void activityStopped() {
		if (current == null) {
			return;
		}
		current.startedActivities--;
		if (current.startedActivities <= 0) {
			AnalyticsFacade.logPerformance("sessionLength", System.currentTimeMillis() - current.startTimeMillis);
			current = null;
		}
	}

	/** (Re)starts the session clock and reports the start. */
	public void start() {
		startTimeMillis = System.currentTimeMillis();
		AnalyticsFacade.logEventWithLabel("session", "start");
	}
}
