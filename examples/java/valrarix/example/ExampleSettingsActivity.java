package valrarix.example;

import android.os.Bundle;

import valrarix._engine30.BaseWallpaperSettingsActivity;
import valrarix.funhouse_free.R;

/**
 * Example of the engine's preference controls: a settings screen with one of each
 * (res/xml/example_settings.xml).
 */
public class ExampleSettingsActivity extends BaseWallpaperSettingsActivity {
	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, which the engine's settings
	 * base extends.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.example_settings);
	}
}
