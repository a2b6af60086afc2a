package valrarix._engine30;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Base of a settings screen whose preferences start activities for a result, such as
 * PreferenceCustomImage: it hands out a request code to each of them and passes every result to
 * the registered listeners.
 */
@SuppressWarnings("deprecation")
public class BaseWallpaperSettingsActivity extends PreferenceActivity {
	/**
	 * Starts at 1 and is not saved, so a recreated activity hands out 1, 2, ... again.
	 */
	private int nextActivityRequestCode = 1;
	private final ArrayList<PreferenceManager.OnActivityResultListener> activityResultListeners =
			new ArrayList<PreferenceManager.OnActivityResultListener>();

	/**
	 * Returns a request code no other caller has been given by this activity.
	 */
	public int getNextActivityRequestCode() {
		return nextActivityRequestCode++;
	}

	public void registerActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
		// A listener registered twice is kept once and called once.
		if (!activityResultListeners.contains(listener)) {
			activityResultListeners.add(listener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each listener checks the request code itself; the first one that takes the result ends it.
		for (PreferenceManager.OnActivityResultListener listener : new ArrayList<PreferenceManager.OnActivityResultListener>(activityResultListeners)) {
			// The list is walked as a copy, so a listener may register another during the call
			// without a ConcurrentModificationException.
			if (listener.onActivityResult(requestCode, resultCode, data)) {
				break;
			}
		}
	}
}
