/*
 * Compound view that stacks a header layout above a GridView of calendar cells, both inflated from
 * layouts chosen by XML attributes or by overridable name lookups. A CalendarAdapter from an
 * overridable factory supplies the cells, and the header's previous and next views move it by one
 * month. Each adapter change reaches CalendarObserver, which posts to a main-thread handler that
 * refreshes the header title through onChanged. Grid item clicks pass through to an optional
 * outside listener.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CalendarView extends LinearLayout implements AdapterView.OnItemClickListener
{
	private final Handler handler;
	private ViewGroup headerLayout;
	private GridView calendarLayout;

	private final CalendarObserver observer = new CalendarObserver();
	protected final CalendarAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener = null;

	public CalendarView(Context context)
	{
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attribSet)
	{
		super(context, attribSet);

		// Bound to the main looper so title updates run on the UI thread even when the adapter
		// notifies from another thread.
		handler = new Handler(context.getMainLooper());

		Resources res = context.getResources();
		String packageName = context.getPackageName();
		
		// Defaults are found by resource name; getIdentifier returns 0 when the name is missing,
		// and inflating id 0 then fails.
		int headerLayoutID = getDefaultHeaderLayoutID();
		int calendarLayoutID = getDefaultCalendarLayoutID();
		int calendarItemLayoutID = getDefaultCalendarItemLayoutID();

		setOrientation(LinearLayout.VERTICAL);

		if(attribSet != null)
		{
			TypedArray a = context.obtainStyledAttributes(attribSet, R.styleable.CalendarView, 0, 0);

			// getResourceId returns the passed default when an attribute is absent, so each XML
			// attribute overrides only its own layout.
			headerLayoutID = a.getResourceId(R.styleable.CalendarView_calendarHeaderLayout, headerLayoutID);
			calendarLayoutID = a.getResourceId(R.styleable.CalendarView_calendarLayout, calendarLayoutID);
			calendarItemLayoutID = a.getResourceId(R.styleable.CalendarView_calendarItemLayout, calendarItemLayoutID);

			a.recycle();
		}

		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflated without a parent, so the root layout parameters in these files are not applied;
		// addView uses the LinearLayout defaults instead.
		headerLayout = (ViewGroup)inflater.inflate(headerLayoutID, null);
		calendarLayout = (GridView)inflater.inflate(calendarLayoutID, null);

		addView(headerLayout);
		addView(calendarLayout);
		
		adapter = getCalendarAdapter();
		adapter.setItemLayoutID(calendarItemLayoutID);
		// Registering before the first notify is what lets the notify at the end of the
		// constructor fill in the title.
		adapter.registerDataSetObserver(observer);
		calendarLayout.setAdapter(adapter);

		// A custom header layout must contain views with these id names, or the listener calls
		// below throw on null.
		TextView previous = (TextView)headerLayout.findViewById(res.getIdentifier("calendarview_previous", "id", packageName));
		TextView next = (TextView)headerLayout.findViewById(res.getIdentifier("calendarview_next", "id", packageName));

		previous.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				adapter.setPreviousMonth();
			}
		});

		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				adapter.setNextMonth();
			}
		});
		
		calendarLayout.setOnItemClickListener(this);

		// Starts the first observer round so the title is set once the posted update runs.
		adapter.notifyDataSetChanged();
	}

	public void updateNow()
	{
		adapter.updateNow();
	}
	
	public void reset()
	{
		adapter.reset();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener)
	{
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// With no listener set, clicks are silently ignored.
		if(itemClickListener != null) itemClickListener.onItemClick(parent, v, position, id);
	}

	protected CalendarAdapter getCalendarAdapter()
	{
		return new CalendarAdapter();
	}

	protected int getDefaultHeaderLayoutID()
	{
		Context context = getContext();
		return context.getResources().getIdentifier("calendarview_header", "layout", context.getPackageName());
	}

	protected int getDefaultCalendarLayoutID()
	{
		Context context = getContext();
		return context.getResources().getIdentifier("calendarview_calendar", "layout", context.getPackageName());
	}

	protected int getDefaultCalendarItemLayoutID()
	{
		Context context = getContext();
		return context.getResources().getIdentifier("calendarview_item", "layout", context.getPackageName());
	}
	
	/**
	 * Always called on the main thread through the handler; an override should call this version
	 * to keep the title updated, and the header must contain a calendarview_title view.
	 */
	protected void onChanged()
	{
		Context context = getContext();
		Resources res = context.getResources();
		String packageName = context.getPackageName();

		TextView title = (TextView)headerLayout.findViewById(res.getIdentifier("calendarview_title", "id", packageName));
		title.setText(adapter.getCurrentMonthTitle(context));
	}

	// Forwards adapter changes to the main thread to refresh the header title.
	private class CalendarObserver extends DataSetObserver
	{
		@Override
		public void onChanged()
		{
			// Posting defers the update until after the current main-thread message, even when the
			// change already happened on that thread.
			handler.post(new Runnable()
			{
				public void run()
				{
					CalendarView.this.onChanged();
				}
			});
		}
	}
}
