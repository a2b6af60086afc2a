/*
 * Drives the example settings activity inside a test and prints what it shows to standard output.
 * show() first describes every row the list adapter produces. It then clicks each dialog
 * preference and each PreferenceCustomImage, runs the main looper, and reports either the activity
 * the click started or the dialog it opened. describe turns a view and its subviews into one line
 * of text. printRows walks a dialog's view tree, prints list rows one per line and marks the
 * highlighted row.
 */
package valrarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import valrarix._engine30.PreferenceCustomImage;

/**
 * Starts the example settings screen under Robolectric and prints what it shows: each row, then
 * what a click on each control opens. Run: mvn -q test -Dtest=ExampleSettingsMain
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSettingsMain {
	@SuppressWarnings("deprecation")
	@Test
	public void show() {
		// setup() takes the activity through create, start and resume, so the preference list and
		// its adapter are filled before they are read.
		ExampleSettingsActivity activity = Robolectric.buildActivity(ExampleSettingsActivity.class).setup().get();
		ListView list = activity.getListView();
		PreferenceScreen screen = activity.getPreferenceScreen();
		System.out.println("== Settings screen");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row view for each position, which
			// describe then flattens into one line.
			System.out.println("  " + describe(list.getAdapter().getView(i, null, list)));
		}
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			// Only these two kinds open something on a click; every other preference is skipped
			// and never clicked.
			if (!(p instanceof DialogPreference) && !(p instanceof PreferenceCustomImage)) continue;
			System.out.println("== Click " + p.getTitle());
			screen.onItemClick(list, null, i, 0);
			// Running the posted work on the main looper lets the click show its dialog or record
			// its activity start before either is checked.
			shadowOf(Looper.getMainLooper()).idle();
			// Returns and consumes the next recorded start, so a later click cannot report it
			// again; null when the click only opened a dialog.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) System.out.println("  starts " + started.getAction() + " " + started.getExtras().get(Intent.EXTRA_TITLE));
			Dialog d = ShadowDialog.getLatestDialog();
			// The latest dialog may be one dismissed after an earlier click, and isShowing keeps
			// it from being printed again.
			if (d != null && d.isShowing()) {
				printRows(d.getWindow().getDecorView());
				// Dismissing here is what lets the next click's isShowing check tell a new dialog
				// from this one.
				d.dismiss();
			}
		}
	}

	/** Prints each row of the dialog's list, then its other texts. */
	private static void printRows(View v) {
		// A ListView is printed row by row and its rows are not descended into further, so no row
		// is printed twice.
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; i < lv.getChildCount(); i++) {
				// A row with a background is the highlighted one.
				System.out.println((lv.getChildAt(i).getBackground() != null ? "> " : "  ") + describe(lv.getChildAt(i)));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printRows(((ViewGroup) v).getChildAt(i));
		} else if (v.isShown() && !"".equals(describe(v).trim())) {
			// Leaf views print only when shown and when their description is not blank, so empty
			// spacers and hidden texts add no lines.
			System.out.println("  " + describe(v));
		}
	}

	/** One line for a view: its texts, [icon name], check state and bar position. */
	private static String describe(View v) {
		StringBuilder sb = new StringBuilder();
		// A view that is not visible yields an empty string, and its children are then never
		// visited.
		if (v.getVisibility() != View.VISIBLE) return "";
		// The check mark comes first, so a checked row reads like "(x) Title ".
		if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? "(x) " : "( ) ");
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" ");
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			// getCreatedFromResId is the resource id recorded by the test shadow; when it is 0 or
			// less, the plain "[image]" label is written instead of a resource name.
			int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			sb.append("[").append(res > 0 ? v.getResources().getResourceEntryName(res) : "image").append("] ");
		}
		// A bar at progress 30 with a max of 100 appends "<bar 30/100> ".
		if (v instanceof SeekBar) sb.append("<bar ").append(((SeekBar) v).getProgress()).append("/").append(((SeekBar) v).getMax()).append("> ");
		if (v instanceof ViewGroup) {
			// Children are appended in layout order, so a row's line joins its title, summary and
			// widget parts from left to right.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(describe(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
