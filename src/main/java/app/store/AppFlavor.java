package app.store;

import android.content.Context;

import java.io.File;

/**
 * Where this app keeps its databases.
 */
final class AppFlavor {

    private AppFlavor() {
    }

    /**
     * The directory of the app's databases.
     */
    static String forContext(Context context) {
        return new File(context.getApplicationInfo().dataDir, "databases").getPath();
    }
}
