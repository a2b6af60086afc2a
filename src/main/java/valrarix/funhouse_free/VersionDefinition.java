/*
 * Constants for this free build: the shared-preferences name and mode that SettingsFragment opens,
 * the log and analytics tag, and the package that the store link opens.
 */
package valrarix.funhouse_free;

import android.content.Context;

/*
 * Constants that identify this version of the application.
 */
public class VersionDefinition {
    public static final String PACKAGE_NAME = "valrarix.funhouse_free";
    public static final String FULL_VERSION_PACKAGE = "valrarix.funhouse";
    public static final int SHARED_PREFS_MODE = Context.MODE_MULTI_PROCESS;
    public static final String SHARED_PREFS_NAME = "AppPrefs";
    /**
     * MainActivity.track joins this tag and an event name with a space, so the view is sent as
     * "Funny Mirror Free Startup".
     */
    public static final String TAG = "Funny Mirror Free";
    public static final boolean IS_FREE_VERSION = true;
    public static final String ANALYTICS_ID = "UA-XXXXXXXX-X";
}
