package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * An extension of the PreferenceCheckBoxList class, which aside from showing a
 * list of text based checkboxes, also shows an accompanying icon
 * 
 */
public class PreferenceCheckBoxListWithIcon extends PreferenceCheckBoxList {
	private int listItemLayoutResID;
	private int listItemLayout23ResID;
	private String prefix = "";

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attribSet
	 */
	public PreferenceCheckBoxListWithIcon(Context context, AttributeSet attribSet) {
		super(context, attribSet);

		// Look up the default list item layouts
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when the layout is not in the app package; the attributes below
		// may override these defaults.
		listItemLayoutResID = res.getIdentifier(
				"preferencecheckboxlistwithicon_listitem", "layout",
				packageName);
		listItemLayout23ResID = res.getIdentifier(
				"preferencecheckboxlistwithicon_listitem_23", "layout",
				packageName);

		if (attribSet != null) {
			TypedArray a = context.obtainStyledAttributes(attribSet,
					R.styleable.ListPreferenceWithIcon, 0, 0);
			prefix = a.getString(R.styleable.ListPreferenceWithIcon_prefix);
			if (prefix == null) {
				// With no prefix attribute the preference key is used, so icons are named after
				// the key.
				prefix = getKey();
			}
			listItemLayoutResID = a.getResourceId(
					R.styleable.ListPreferenceWithIcon_listitemlayout,
					listItemLayoutResID);
			listItemLayout23ResID = a
					.getResourceId(
							R.styleable.ListPreferenceWithIcon_listitemlayout23,
							listItemLayout23ResID);

			a.recycle();
		} else {
			prefix = getKey();
		}
	}

	/**
	 * Constructor
	 * 
	 * @param ctx
	 */
	public PreferenceCheckBoxListWithIcon(Context ctx) {
		this(ctx, null);
	}

	/**
	 * Sets the prefix used to look up the drawable of each item's icon. For
	 * example, a prefix of "icon" looks up "icon_foo" when "foo" is the value
	 * of the list item
	 * 
	 * @param prefix
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Gets the prefix used to display the icon next to the text
	 * 
	 * @return
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Sets the new layout to display the icon
	 * 
	 * @param layoutResID
	 */
	public void setListItemLayoutResID(int layoutResID) {
		listItemLayoutResID = layoutResID;
	}

	/**
	 * Gets the resource ID of the list item layout
	 * 
	 * @return
	 */
	public int getListItemLayoutResID() {
		return listItemLayoutResID;
	}

	/**
	 * Sets the resource to use for API 10 and below, which corresponds to SDKs
	 * 2.3 and lower
	 * 
	 * @param resID
	 */
	public void setListItemLayout23ResID(int resID) {
		listItemLayout23ResID = resID;
	}

	/**
	 * Gets the resource ID to use for API 10 and below, which corresponds to
	 * SDKs 2.3 and lower
	 * 
	 * @return
	 * @see #setListItemLayout23ResID(int)
	 */
	public int getListItemLayout23ResID() {
		return listItemLayout23ResID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * valrarix._engine30.PreferenceCheckBoxList#createAdapter(java.lang.String
	 * [])
	 */
	@Override
	protected BaseAdapter createAdapter(String[] displayValues) {
		return new ListAdapterWithIcons(getContext(), displayValues);
	}

	/**
	 * List adapter that reuses the row layout when possible and sets the icon
	 * of each item.
	 */
	protected class ListAdapterWithIcons extends ArrayAdapter<String> {
		/**
		 * Constructor
		 * 
		 * @param ctx
		 * @param strings
		 */
		public ListAdapterWithIcons(Context ctx, String[] strings) {
			super(ctx,
					android.R.layout.simple_list_item_multiple_choice,
					android.R.id.text1, strings);
		}

		/**
		 * Gets the icon and associates it with the view created
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int iconID = getContext()
					.getResources()
					.getIdentifier(
							"preferencecheckboxlistwithicon_listitem_icon",
							"id", getContext().getPackageName());
			CheckableLinearLayout view;
			// True when a recycled row is reused, and false when a new row has to be inflated.
			boolean rowReused = (convertView != null);
			if (rowReused) {
				view = (CheckableLinearLayout) convertView;
			} else {
				// API 10 and below use the 2.3 layout
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					view = (CheckableLinearLayout) ((LayoutInflater) getContext()
							.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE))
							.inflate(listItemLayout23ResID, null);
				} else {
					view = (CheckableLinearLayout) ((LayoutInflater) getContext()
							.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE))
							.inflate(listItemLayoutResID, null);
				}
			}

			if (view != null) {
				// Get Superview's Text View
				View text1View = null;
				for (int i = 0; i < view.getChildCount(); i++) {
					View childView = view.getChildAt(i);

					// If this isn't the icon, it must be the text1View
					if (childView.getId() != iconID) {
						text1View = childView;
						break;
					}
				}

				boolean createTextView = (text1View == null);
				// On a fresh row text1View is null, so ArrayAdapter inflates
				// simple_list_item_multiple_choice and sets the text; on a reused row it only
				// rebinds the existing view.
				text1View = super.getView(position, text1View, parent);
				if (text1View != null && createTextView) {
					// Weight 1 lets the text take the width left beside the icon, and it is
					// vertically centred in the row.
					ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_VERTICAL;
					((LinearLayout.LayoutParams) params).weight = 1;

					text1View.setLayoutParams(params);
					view.addView(text1View);
				}

				ImageView iconView = (ImageView) view.findViewById(iconID);
				// Drawable name is prefix, underscore, then the value lower-cased with the English
				// locale, e.g. prefix "icon" and value "Foo" gives icon_foo. A missing drawable
				// yields id 0.
				iconView.setImageResource(getContext()
						.getResources()
						.getIdentifier(
								prefix + "_" + values[position].toLowerCase(Locale.ENGLISH),
								"drawable", getContext().getPackageName()));
			}

			return view;
		}
	}
}
