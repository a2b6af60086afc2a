/*
 * Tests HowToActivity's instruction screen under Robolectric. Each test first turns the live
 * wallpaper system feature on or off, then starts the activity, reads its views, clicks buttons
 * and inspects the intent the application recorded as next started. The free variant is a subclass
 * that sets the free flag and the full version package in its constructor. The last test exercises
 * the static helpers by registering resolvers and running services through the package manager and
 * activity manager shadows.
 */
package valrarix._engine30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HowToActivityTest {
	public static class FreeHowTo extends HowToActivity {
		/**
		 * buildActivity constructs the class before any lifecycle call, so these values are in
		 * place when onCreate builds the screen.
		 */
		public FreeHowTo() { IS_FREE_VERSION = true; FULL_VERSION_PACKAGE = "com.a.full"; }
	}

	static <T extends Activity> T start(Class<T> c, boolean liveWallpapers) {
		// The feature has to be set before setup, because the screen's content is decided while
		// the activity is created.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, liveWallpapers);
		return Robolectric.buildActivity(c).setup().get();
	}

	/**
	 * Returns null when the click started nothing. Each call consumes the next recorded intent, so
	 * intents are read in the order they were started.
	 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void freeVersionShowsInstructionsAndStartsEachButtonsIntent() {
		HowToActivity a = start(FreeHowTo.class, true);
		assertNull(a.findViewById(R.id.howto_landscape_columncontainer));
		assertEquals(a.getString(R.string.howto_text1), text(a, R.id.howto_description));
		assertEquals(a.getString(R.string.howto_setforme), text(a, R.id.button_takeme));
		Intent i = click(a, R.id.button_takeme);
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.getAction());
		// The component must be this package's WallpaperService, built from the activity's own
		// package name.
		assertEquals(new ComponentName(a.getPackageName(), a.getPackageName() + ".WallpaperService"),
				i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The upgrade link is built from the full version package set in FreeHowTo.
		assertEquals("http://market.android.com/details?id=com.a.full", click(a, R.id.button_upgrade).getDataString());
		Intent products = click(a, R.id.button_otherproducts);
		assertEquals(Intent.ACTION_VIEW, products.getAction());
		assertEquals("http://market.android.com/developer?pub=Example Studio", products.getDataString());
		// Close starts no activity; only finishing is checked.
		click(a, R.id.button_close);
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void paidVersionInLandscapeHidesUpgradeAndShowsPaidText() {
		HowToActivity a = start(HowToActivity.class, true);
		// The land qualifier selects a layout that has the column container, which the portrait
		// run above lacks.
		assertNotNull(a.findViewById(R.id.howto_landscape_columncontainer));
		assertEquals(View.GONE, a.findViewById(R.id.button_upgrade).getVisibility());
		assertEquals(a.getString(R.string.howto_text1_paid), text(a, R.id.howto_description));
	}

	@Test
	public void withoutLiveWallpapersShowsNotSupportedAndCloseFinishes() {
		HowToActivity a = start(HowToActivity.class, false);
		// With the feature off and no chooser registered, the instructions button is absent and
		// the description reports no support.
		assertNull(a.findViewById(R.id.button_takeme));
		assertEquals(a.getString(R.string.howto_nosupport), text(a, R.id.howto_description));
		click(a, R.id.button_close);
		assertTrue(a.isFinishing());
	}

	@Test
	public void staticHelpers() {
		Application app = RuntimeEnvironment.getApplication();
		String chooser = WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER;
		// Before any ResolveInfo is registered, the package manager resolves nothing for the
		// chooser action.
		assertFalse(HowToActivity.isIntentAvailable(app, chooser));
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.android.wallpaper";
		ri.activityInfo.name = "Chooser";
		// One resolver for the chooser intent is enough for isIntentAvailable to report true.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(chooser), ri);
		assertTrue(HowToActivity.isIntentAvailable(app, chooser));
		// A reachable chooser is enough for the full instructions without the system feature.
		assertNotNull(start(HowToActivity.class, false).findViewById(R.id.button_takeme));

		ActivityManager.RunningServiceInfo rsi = new ActivityManager.RunningServiceInfo();
		rsi.process = "com.a";
		rsi.service = new ComponentName("com.a", "com.a.WallpaperService");
		// One running service whose process and class match the first check. The second check
		// differs only in the package argument and must fail, so that argument takes part in the
		// match.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(rsi));
		assertTrue(HowToActivity.checkServiceRunning(app, "com.a", "com.a.WallpaperService"));
		assertFalse(HowToActivity.checkServiceRunning(app, "com.b", "com.a.WallpaperService"));

		// This helper starts the activity itself, so the intent is read from the application's
		// started-activity record.
		HowToActivity.testLaunchHowToActivity(app, "com.a", "com.a.HowTo");
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("com.a", "com.a.HowTo"), i.getComponent());
		assertTrue(i.hasCategory(Intent.CATEGORY_INFO));
	}
}
