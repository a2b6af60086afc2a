/*
 * Tests the custom preference controls on ExampleSettingsActivity: list with icon, checkbox list
 * plain and with icons, radio, slider, and save/load slots. Each test builds a fresh activity and
 * reads the default shared preferences the controls write to. Rows are found by key and clicked
 * through the preference screen. The dialog a click opens is fetched as the latest showing dialog.
 * The main looper is idled after each click so posted work, dismissals and stores finish before
 * the asserts. Row views are rebuilt from the list adapter each time, so they reflect the stored
 * values at that moment.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valrarix.example.ExampleSettingsActivity;

/** Jobs 1-5 of the preference controls, run on the example settings screen. */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class PreferenceControlsTest {
	private ExampleSettingsActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ExampleSettingsActivity.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * Returns the preference's position among the screen's children, used as its row position
	 * below. A missing key throws, so a misspelt key fails the test at once.
	 */
	private int index(String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (key.equals(screen.getPreference(i).getKey())) return i;
		}
		throw new AssertionError(key);
	}

	/** Clicks the row of the preference and returns the dialog it opens, if any. */
	private AlertDialog click(String key) {
		activity.getPreferenceScreen().onItemClick(activity.getListView(), null, index(key), 0);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog counts, so a click that opens nothing, or an earlier dialog
		// already dismissed, yields null.
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The preference's row as the screen shows it now. */
	private View row(String key) {
		ListView lv = activity.getListView();
		// A fresh view from the adapter rather than the one on screen, so it shows current stored
		// state.
		return lv.getAdapter().getView(index(key), null, lv);
	}

	/**
	 * Depth-first search for the first ListView in a view tree, such as a dialog's decor view;
	 * null when there is none.
	 */
	private static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView lv = list(((ViewGroup) v).getChildAt(i));
			if (lv != null) return lv;
		}
		return null;
	}

	private static void tap(ListView lv, int position) {
		// The position doubles as the id, and the child at that position must already be laid out.
		lv.performItemClick(lv.getChildAt(position), position, position);
		idle();
	}

	private static String icon(View row, int id) {
		ImageView iv = (ImageView) row.findViewById(id);
		// Maps the drawable back to the name of the resource it came from, so icons are compared
		// by names like example_color_green.
		return row.getResources().getResourceEntryName(shadowOf(iv.getDrawable()).getCreatedFromResId());
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void listWithIconShowsIconsHighlightsCurrentAndStoresClick() {
		// The stored default, green, shows in the row before any click.
		assertEquals("example_color_green", icon(row("example_color"), R.id.listpreference_icon));
		AlertDialog d = click("example_color");
		ListView lv = list(d.getWindow().getDecorView());
		assertEquals("example_color_red", icon(lv.getChildAt(0), R.id.listpreferencewithicon_listitem_icon));
		// Only the row of the current value, green at index 1, gets a background marking it.
		assertNull(lv.getChildAt(0).getBackground());
		assertNotNull(lv.getChildAt(1).getBackground());
		// Index 2 stores "blue", closes the dialog, and the row icon follows.
		tap(lv, 2);
		assertEquals("blue", prefs.getString("example_color", null));
		assertFalse(d.isShowing());
		assertEquals("example_color_blue", icon(row("example_color"), R.id.listpreference_icon));
	}

	@Test
	public void listWithIconChangeListenerCanRefuse() {
		// A listener returning false refuses the change: green stays stored, yet the dialog still
		// closes.
		activity.findPreference("example_color").setOnPreferenceChangeListener((p, v) -> false);
		AlertDialog d = click("example_color");
		tap(list(d.getWindow().getDecorView()), 0);
		assertEquals("green", prefs.getString("example_color", null));
		assertFalse(d.isShowing());
	}

	@Test
	public void checkBoxListChecksStoredStoresInEntryOrderAndKeepsMinimum() {
		PreferenceCheckBoxList p = (PreferenceCheckBoxList) activity.findPreference("example_days");
		click("example_days");
		ListView lv = p.checkboxListView;
		// The stored default checks rows 0 and 2, mon and fri.
		assertTrue(lv.isItemChecked(0) && !lv.isItemChecked(1) && lv.isItemChecked(2));
		tap(lv, 1);
		// Stored order follows entry order, not click order, so checking wed gives mon,wed,fri.
		assertEquals("mon,wed,fri", prefs.getString("example_days", null));
		tap(lv, 2);
		tap(lv, 0);
		// Unchecking fri and then mon leaves wed alone.
		assertEquals("wed", prefs.getString("example_days", null));
		// Unchecking the last item would go below the default minimum of one, so the row stays
		// checked, nothing changes in storage and a toast explains.
		tap(lv, 1);
		assertTrue(lv.isItemChecked(1));
		assertEquals("wed", prefs.getString("example_days", null));
		assertEquals("Select at least one item.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkBoxListMinimumOfTwoFillsOnOpenAndCountsInMessage() {
		prefs.edit().putString("example_days", "mon").commit();
		PreferenceCheckBoxList p = (PreferenceCheckBoxList) activity.findPreference("example_days");
		p.setMinSelection(2);
		click("example_days");
		// Opening with one stored item and a minimum of two checks further entries in order until
		// two are checked. mon already counts, so wed is added.
		assertEquals("mon,wed", prefs.getString("example_days", null)); // the stored row is not counted twice
		// Row 1 is wed; unchecking it would leave one item, below two, so it stays checked and the
		// toast states the count.
		tap(p.checkboxListView, 1);
		assertTrue(p.checkboxListView.isItemChecked(1));
		assertEquals("Select at least 2 items.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkBoxListNotStoredOffersARefusedChangeThenTheEmptyList() {
		PreferenceCheckBoxList p = (PreferenceCheckBoxList) activity.findPreference("example_days");
		// Not persistent and with no minimum, each change is only offered to the listener.
		p.setPersistent(false);
		p.setMinSelection(0);
		List<Object> offered = new ArrayList<>();
		// add always returns true, so the listener refuses the first offer and accepts later ones.
		p.setOnPreferenceChangeListener((pref, value) -> offered.add(value) && offered.size() > 1);
		click("example_days");
		tap(p.checkboxListView, 0);
		tap(p.checkboxListView, 0);
		// The first tap offers "mon" and is refused. The second tap on the same row offers an
		// empty string, so the row was still checked after the refusal.
		assertEquals("[mon, ]", offered.toString());
	}

	@Test
	public void checkBoxListWithIconShowsIconsAndBringsBackDefaultItem() {
		PreferenceCheckBoxList p = (PreferenceCheckBoxList) activity.findPreference("example_colors");
		click("example_colors");
		ListView lv = p.checkboxListView;
		// Row 1 shows the green icon and label.
		assertEquals("example_color_green", icon(lv.getChildAt(1), R.id.preferencecheckboxlistwithicon_listitem_icon));
		assertEquals("Green", text(lv.getChildAt(1)));
		tap(lv, 0);
		tap(lv, 2);
		assertEquals("red", prefs.getString("example_colors", null));
		// Check state is read from the text1 view inside each row; after the two taps only red is
		// stored.
		assertTrue(((Checkable) lv.getChildAt(0).findViewById(android.R.id.text1)).isChecked());
		assertFalse(((Checkable) lv.getChildAt(2).findViewById(android.R.id.text1)).isChecked());
	}

	private boolean radio(String key) {
		// The radio button in each radio row shows whether that row's value is the one stored
		// under the shared key.
		return ((Checkable) row(key).findViewById(R.id.radio_button)).isChecked();
	}

	@Test
	public void radioStoresValueUnderSharedKeyAndShowsItChecked() {
		// Two rows with their own keys share one stored key, and large starts checked.
		assertTrue(radio("example_size_large") && !radio("example_size_small"));
		click("example_size_small");
		// Clicking the small row stores "small" under example_size, not under the row's own key.
		assertEquals("small", prefs.getString("example_size", null));
		assertTrue(radio("example_size_small") && !radio("example_size_large"));
	}

	@Test
	public void sliderRunsMinToMaxStoresOnOkRevertsOnCancelAndKeepsState() {
		PreferenceSlider p = (PreferenceSlider) activity.findPreference("example_speed");
		AlertDialog d = click("example_speed");
		SeekBar bar = (SeekBar) d.findViewById(R.id.SliderBar);
		assertEquals(9, bar.getMax());
		// The bar has ten steps, 0 to 9, and progress 9 is labelled and stored as "10", one more
		// than the progress.
		assertEquals(4, bar.getProgress());
		assertEquals("Slow", ((TextView) d.findViewById(R.id.SliderLabelLeft)).getText().toString());
		assertEquals("Fast", ((TextView) d.findViewById(R.id.SliderLabelRight)).getText().toString());
		bar.setProgress(9);
		assertEquals("10", ((TextView) d.findViewById(R.id.SliderLabelCenter)).getText().toString());
		// Only the positive button stores the value, as a string.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("10", prefs.getString("example_speed", null));

		d = click("example_speed");
		((SeekBar) d.findViewById(R.id.SliderBar)).setProgress(0);
		// Cancel leaves both storage and the preference's own value at 10, though the bar was
		// moved to 0.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("10", prefs.getString("example_speed", null));
		assertEquals("10", p.getValue());

		// The saved state carries the value, so restoring after setValue("3") brings back 10.
		Parcelable state = p.onSaveInstanceState();
		p.setValue("3");
		p.onRestoreInstanceState(state);
		assertEquals("10", p.getValue());
	}

	@Test
	public void saveLoadKeepsTypesCommaAndBackslash() {
		PreferenceSaveLoad p = (PreferenceSaveLoad) activity.findPreference("example_slots");
		// Keys of four types are saved into a slot; s and t hold commas and backslashes that the
		// slot format has to survive.
		p.setPrefsToSave(new String[] { "b", "f", "i", "l", "s", "t" });
		prefs.edit().putBoolean("b", true).putFloat("f", 1.5f).putInt("i", 7).putLong("l", 1L << 40)
			.putString("s", "a,b\\").putString("t", "c\\\\,d").commit();
		AlertDialog d = click("example_slots");
		ListView lv = list(d.getWindow().getDecorView());
		assertEquals("Slot 2 (empty)", text(lv.getChildAt(1)));
		// Selecting slot 2 and pressing the neutral button saves the current values into it.
		tap(lv, 1);
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// Every saved key is changed or removed, so only a load can bring the values back.
		prefs.edit().putBoolean("b", false).remove("f").remove("i").remove("l").putString("s", "").remove("t").commit();

		d = click("example_slots");
		lv = list(d.getWindow().getDecorView());
		assertEquals("Slot 1 (empty)", text(lv.getChildAt(0)));
		assertEquals("Slot 2", text(lv.getChildAt(1)));
		// The positive button loads; no slot was tapped in this dialog, yet slot 2's values come
		// back.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Values return with their stored types, Boolean, Float, Integer and Long, and the strings
		// come back unchanged.
		assertEquals(true, prefs.getAll().get("b"));
		assertEquals(1.5f, prefs.getAll().get("f"));
		assertEquals(7, prefs.getAll().get("i"));
		assertEquals(1L << 40, prefs.getAll().get("l"));
		assertEquals("a,b\\", prefs.getAll().get("s"));
		assertEquals("c\\\\,d", prefs.getAll().get("t"));
	}
}
