package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Days of one month for CalendarView's grid: blank cells up to the first day's weekday, then one
 * cell per day. Starts on today's month; today's cell is shown activated.
 */
public class CalendarAdapter extends BaseAdapter
{
	private Calendar now;
	private final Calendar month = Calendar.getInstance(); // first day of the month shown
	private int itemLayoutID;

	public CalendarAdapter()
	{
		reset();
	}

	public void setItemLayoutID(int itemLayoutID)
	{
		this.itemLayoutID = itemLayoutID;
		notifyDataSetChanged();
	}

	public void setPreviousMonth()
	{
		month.add(Calendar.MONTH, -1);
		notifyDataSetChanged();
	}

	public void setNextMonth()
	{
		month.add(Calendar.MONTH, 1);
		notifyDataSetChanged();
	}

	// Takes the current time as today again, keeping the month shown.
	public void updateNow()
	{
		// Only today moves; the shown month does not.
		now = Calendar.getInstance();
		notifyDataSetChanged();
	}

	// Goes back to today's month.
	public void reset()
	{
		now = Calendar.getInstance();
		month.setTimeInMillis(now.getTimeInMillis());
		// Day 1 is required: getFirstDayOffset reads the weekday of month itself.
		month.set(Calendar.DAY_OF_MONTH, 1);
		notifyDataSetChanged();
	}

	public String getCurrentMonthTitle(Context context)
	{
		Resources res = context.getResources();
		return res.getString(res.getIdentifier("calendarview_title_format", "string", context.getPackageName()), month);
	}

	// Blank cells before the first day, so each day falls in its weekday's column.
	private int getFirstDayOffset()
	{
		// Example: a month starting on Wednesday (4), with weeks starting on Sunday (1), gives (4
		// - 1 + 7) % 7 = 3. With weeks starting on Monday (2), a Sunday start gives 6.
		return (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
	}

	@Override
	public int getCount()
	{
		// Example: 3 blanks plus 31 days make 34 cells; the last row may be only partly filled.
		return getFirstDayOffset() + month.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The day's date as a Calendar, or null for a blank cell before the first day.
	 */
	@Override
	public Object getItem(int position)
	{
		int day = position - getFirstDayOffset() + 1;
		if(day < 1) return null;
		// A clone, so the shown month stays on day 1.
		Calendar date = (Calendar)month.clone();
		date.set(Calendar.DAY_OF_MONTH, day);
		return date;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	// The item layout must contain a TextView with id calendarview_date.
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Context context = parent.getContext();
		Resources res = context.getResources();
		String packageName = context.getPackageName();

		View view = convertView;
		if(view == null) view = LayoutInflater.from(context).inflate(itemLayoutID, parent, false);

		TextView date = (TextView)view.findViewById(res.getIdentifier("calendarview_date", "id", packageName));
		Calendar day = (Calendar)getItem(position);
		if(day == null)
		{
			date.setText("");
			// A recycled view may have been today's cell, so the activated state is cleared.
			view.setActivated(false);
		}
		else
		{
			date.setText(res.getString(res.getIdentifier("calendarview_day_format", "string", packageName), day.get(Calendar.DAY_OF_MONTH)));
			// Year and day of year together match only today's date, whichever month is shown.
			view.setActivated(day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
		}
		return view;
	}
}
