package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

/**
 * Holds the application Context for global access by engine classes that have no Context of
 * their own.
 */
public class AppContext {
	/**
	 * Null until setContext runs; getResources and getResourceString throw before then.
	 */
	private static Context context = null;

	/** Keeps the application Context of the given Context (or the Context itself if it has none). */
	public static void setContext(Context aContext) {
		// Keeping the application Context avoids holding a passed Activity alive.
		final Context appContext = aContext.getApplicationContext();
		context = appContext != null ? appContext : aContext;
	}

	public static Context getContext() {
		return context;
	}

	public static Resources getResources() {
		return context.getResources();
	}

	public static String getResourceString(int resID) {
		return context.getResources().getString(resID);
	}
}
