/*
 * Robolectric tests of CalendarView. The title names the current month, today's grid cell is
 * activated and passes clicks to the listener, and next and previous cross a year end. Reset
 * returns to today's month, and XML attributes can supply the layouts.
 */
package valrarix._engine30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {
	/**
	 * Every default layout ID is 0, so the layouts the last test sees come only from its
	 * attributes.
	 */
	public static class NoDefaultLayouts extends CalendarView {
		public NoDefaultLayouts(Context c, AttributeSet a) { super(c, a); }
		@Override protected int getDefaultHeaderLayoutID() { return 0; }
		@Override protected int getDefaultCalendarLayoutID() { return 0; }
		@Override protected int getDefaultCalendarItemLayoutID() { return 0; }
	}

	/**
	 * Idles the main looper first, so any title update the view posted is shown before the text is
	 * read.
	 */
	static String title(CalendarView cv) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) cv.findViewById(R.id.calendarview_title)).getText().toString();
	}

	static String monthTitle(Calendar c) {
		return new SimpleDateFormat("MMMM yyyy").format(c.getTime());
	}

	@Test
	public void showsCurrentMonthAndPassesDayClicks() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarView cv = new CalendarView(act);
		act.setContentView(cv);
		Calendar now = Calendar.getInstance();
		assertEquals(monthTitle(now), title(cv));
		GridView grid = (GridView) cv.getChildAt(1);
		int day = now.get(Calendar.DAY_OF_MONTH);
		Calendar first = (Calendar) now.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// This is the offset of the 1st from the week's first day (+7 keeps it non-negative), plus
		// day minus one. With the 1st on a Wednesday and weeks starting on Sunday, day 10 is at
		// (4-1+7)%7+9 = 12.
		int pos = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + day - 1;
		TextView cell = (TextView) grid.getChildAt(pos);
		assertEquals(String.valueOf(day), cell.getText().toString());
		assertTrue(cell.isActivated());
		int[] clicked = {-1};
		cv.setOnItemClickListener((parent, v, position, id) -> clicked[0] = position);
		grid.performItemClick(cell, pos, pos);
		assertEquals(pos, clicked[0]);
		assertEquals(day, ((Calendar) grid.getItemAtPosition(pos)).get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void previousAndNextChangeMonthAcrossYearEnd() {
		CalendarView cv = new CalendarView(RuntimeEnvironment.getApplication());
		GridView grid = (GridView) cv.getChildAt(1);
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Clicks next 12 minus the zero-based month times, which lands on January of next year; in
		// December that is one click.
		for (int m = now.get(Calendar.MONTH); m < 12; m++) cv.findViewById(R.id.calendarview_next).performClick();
		assertEquals("January " + (year + 1), title(cv));
		// The grid's last item is January 31, so the grid stops at the month's end.
		Calendar last = (Calendar) grid.getItemAtPosition(grid.getCount() - 1);
		assertEquals(31, last.get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.JANUARY, last.get(Calendar.MONTH));
		cv.findViewById(R.id.calendarview_previous).performClick();
		assertEquals("December " + year, title(cv));
		cv.reset();
		assertEquals(monthTitle(now), title(cv));
	}

	@Test
	public void xmlAttributesChooseTheLayouts() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.calendarHeaderLayout, "@layout/calendarview_header")
				.addAttribute(R.attr.calendarLayout, "@layout/calendarview_calendar")
				.addAttribute(R.attr.calendarItemLayout, "@layout/calendarview_item").build();
		CalendarView cv = new NoDefaultLayouts(RuntimeEnvironment.getApplication(), attrs);
		assertEquals(monthTitle(Calendar.getInstance()), title(cv));
		GridView grid = (GridView) cv.getChildAt(1);
		// The item view carries calendarview_date, the ID from the item layout given as an
		// attribute.
		assertEquals(R.id.calendarview_date, grid.getAdapter().getView(grid.getCount() - 1, null, grid).getId());
	}
}
