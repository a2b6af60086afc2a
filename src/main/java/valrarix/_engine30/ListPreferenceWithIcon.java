package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Extends ListPreference to add an image to each item of a PreferenceScreen dialog and to the preference widget.
 */
@SuppressWarnings("deprecation")
public class ListPreferenceWithIcon extends ListPreference implements AdapterView.OnItemClickListener {

	private ColorStateList defaultTextColors;
	private String prefix = "";
	
	private int widgetLayoutResID = R.layout.listpreferencewithicon_widget;
	private int widgetLayout23ResID = R.layout.listpreferencewithicon_widget_23;
	private int listItemLayoutResID = R.layout.listpreferencewithicon_listitem;
	private int listItemLayout23ResID = R.layout.listpreferencewithicon_listitem_23;	
	private int listItemHighlightDrawableResID = R.drawable.listpreferencewithicon_listitem_highlight;
	private int listItemHighlightTextColor = Color.BLACK;
	
	/**
	 * Constructor
	 * @param context The context.
	 * @param attribSet A set of layout parameters.
	 */
	public ListPreferenceWithIcon(Context context, AttributeSet attribSet) {
		super(context, attribSet);	
    	
		// A null attribute set leaves every layout, drawable and color at the field defaults.
		if (attribSet !=null) {
			TypedArray a = context.obtainStyledAttributes(attribSet, R.styleable.ListPreferenceWithIcon, 0, 0);
			
			// The prefix should be the variable part of the resource names, which contains modifiers to
			// describe things like colors, etc. If a prefix is passed into this class in XML, then it
			// should be located here. Otherwise, we assume it has the same name as the preference key.
			this.prefix = a.getString(R.styleable.ListPreferenceWithIcon_prefix);
			// When no prefix attribute is given, the prefix falls back to the key. If the key is
			// also unset, the prefix is null, and icon names start with "null_".
			if (this.prefix==null)
				this.prefix = this.getKey();
			
			// Get custom layout resources. If the custom layouts are not given, use the defaults.
			this.widgetLayoutResID = a.getResourceId(R.styleable.ListPreferenceWithIcon_widgetlayout, R.layout.listpreferencewithicon_widget);
			this.widgetLayout23ResID = a.getResourceId(R.styleable.ListPreferenceWithIcon_widgetlayout23, R.layout.listpreferencewithicon_widget_23);
			this.listItemLayoutResID = a.getResourceId(R.styleable.ListPreferenceWithIcon_listitemlayout, R.layout.listpreferencewithicon_listitem);
			this.listItemLayout23ResID = a.getResourceId(R.styleable.ListPreferenceWithIcon_listitemlayout23, R.layout.listpreferencewithicon_listitem_23);
			this.listItemHighlightDrawableResID = a.getResourceId(R.styleable.ListPreferenceWithIcon_listitemhighlightdrawable, R.drawable.listpreferencewithicon_listitem_highlight);
			this.listItemHighlightTextColor = a.getColor(R.styleable.ListPreferenceWithIcon_listitemhighlighttextcolor, Color.BLACK);
			
			// A TypedArray must be recycled after use. It is recycled only after every attribute
			// has been read.
			a.recycle();
		}
		else {
			// If no attributes were passed in, assume prefix is same as preference key
			this.prefix = this.getKey();
		}
	}
	
	/**
	 * Constructor
	 * @param context The context.
	 */
	public ListPreferenceWithIcon(Context context) {
		this(context, null);
	}
	
	/**
	 * Set the prefix.
	 * @param prefix The prefix to use.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Get the prefix.
	 */
	public String getPrefix() {
		return this.prefix;
	}
	
	/**
	 * Set the layout of the preference item for Android 3.0 or higher.
	 * @param viewLayoutResID The layout resource ID.
	 */
	public void setWidgetLayoutResID(int viewLayoutResID) {
		this.widgetLayoutResID = viewLayoutResID;
	}
	
	/**
	 * Get the layout of the preference item for Android 3.0 or higher.
	 */
	public int getWidgetLayoutResID() {
		return this.widgetLayoutResID;
	}

	/**
	 * Set the layout of the preference item for Android 2.3.x and under.
	 * @param viewLayout23ResID The layout resource ID.
	 */
	public void setWidgetLayout23ResID(int viewLayout23ResID) {
		this.widgetLayout23ResID = viewLayout23ResID;
	}
	
	/**
	 * Get the layout of the preference item for Android 2.3.x and under.
	 */
	public int getWidgetLayout23ResID() {
		return this.widgetLayout23ResID;
	}
	
	/**
	 * Set the layout of the dialog list view item for Android 3.0 or higher.
	 * @param listItemLayoutResID The layout resource ID.
	 */
	public void setListItemLayoutResID(int listItemLayoutResID) {
		this.listItemLayoutResID = listItemLayoutResID;
	}
	
	/**
	 * Get the layout of the dialog list view item for Android 3.0 or higher.
	 */
	public int getListItemLayoutResID() {
		return this.listItemLayoutResID;
	}
	
	/**
	 * Set the layout of the dialog list view item for Android 2.3.x and under.
	 * @param listItemLayout23ResID The layout resource ID.
	 */
	public void setListItemLayout23ResID(int listItemLayout23ResID) {
		this.listItemLayout23ResID = listItemLayout23ResID;
	}
	
	/**
	 * Get the layout of the dialog list view item for Android 2.3.x and under.
	 */
	public int getListItemLayout23ResID() {
		return this.listItemLayout23ResID;
	}
	
	/**
	 * Set the drawable resource ID to be used on the list view item that's currently selected.
	 * @param listItemHighlightDrawableResID The drawable resource ID.
	 */
	public void setListItemHighlightDrawableResID(int listItemHighlightDrawableResID) {
		this.listItemHighlightDrawableResID = listItemHighlightDrawableResID;
	}
	
	/**
	 * Get the drawable resource ID used on the list view item that's currently selected.
	 */
	public int getListItemHighlightDrawableResID() {
		return this.listItemHighlightDrawableResID;
	}
    
	/**
	 * Set the text color to be used on the list view item that's currently selected.
	 * @param listItemHighlightTextColor The text color.
	 */
	public void setListItemHighlightTextColor(int listItemHighlightTextColor) {
		this.listItemHighlightTextColor = listItemHighlightTextColor;
	}
	
	/**
	 * Get the text color used on the list view item that's currently selected.
	 */
	public int getListItemHighlightTextColor() {
		return this.listItemHighlightTextColor;
	}
	
	/**
	 * Sets the value of the key. This should be one of the entries in {@link #getEntryValues()}.
	 *
	 * @param value The value to set for the key.
	 */
	@Override
	public void setValue(String value) {
    	// Notify only when the value actually changes
        final boolean changed = !TextUtils.equals(getValue(), value);
        // The change check runs before super.setValue, because afterwards getValue would already
        // return the new value.
        super.setValue(value);
        // The extra notifyChanged rebinds the preference view, so the icon in onBindView follows
        // the new value.
        if (changed)
        	notifyChanged();
    }

	/**
	 * Create the actual view the user will see for the preference in the preference list.
	 */
	@Override
    protected View onCreateView(ViewGroup parent) {
		// Based on the SDK level, choose the correct layout to use when inflating the preference list item
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) // Android 2.3.x or lower
    		this.setWidgetLayoutResource(this.widgetLayout23ResID);
    	else  // Android 3.0+
    		this.setWidgetLayoutResource(this.widgetLayoutResID);
    	
    	// Let the superclass create our view
		View view = super.onCreateView(parent);
		return view;
    }
		
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	
    	// Add the proper icon in the preference list item
    	ImageView icon = (ImageView) view.findViewById(this.getContext().getResources().getIdentifier("listpreference_icon", "id", this.getContext().getPackageName()));
    	this.setIconForItem(this.getValue(), icon);
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	ListView lv = this.createListView();
    	
    	// Remove the buttons that ListPreference added by default. We don't need them
        // because users can click on the item they want to pick.
    	builder.setPositiveButton(null, null);
        builder.setNeutralButton(null, null);
        builder.setNegativeButton(null, null);
        
        // Set the adapter that connects the list of options to the actual list view
        lv.setAdapter(this.createListAdapter());
        
        // Connect the click event to be able to handle the selection of an item
        lv.setOnItemClickListener(this);

        // Use our list view in the dialog
		builder.setView(lv);
    }
    
    /**
     * Create the list that will contain each of the items the user can pick to be default.
     */
    protected ListView createListView() {
        final ListView listView = new ListView(this.getContext());
        // Text filtering is turned off, so typing cannot hide rows while the dialog is open.
        listView.setTextFilterEnabled(false);
    	return listView;
    }
    
    /**
     * Create a list adapter to connect the data to the list of items.
     */
    protected ListAdapterWithIcons createListAdapter() {
    	return new ListAdapterWithIcons();
    }

	/**
	 * Selection is applied in onItemClick. The superclass would act on the positive result and a
	 * remembered clicked index, which this list never sets, so super is left out.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
        // Just don't call super, default behavior of ListPreference isn't suited for us
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Obtain Value that was clicked
        final Adapter adapter = (Adapter) parent.getAdapter();
        // The adapter's items are entry values, not display strings, so the clicked item can be
        // stored as the preference value directly.
        final String clickedValue = (String) adapter.getItem(position);

        // Handle behavior when selection changes
        final String currentSelectedValue = this.getValue();
        // Clicking the item that is already selected skips the change listener and only closes the
        // dialog. A listener that returns false vetoes the new value.
        if (!TextUtils.equals(clickedValue, currentSelectedValue)) {
            if (this.callChangeListener(clickedValue))
            	this.setValue(clickedValue);
        }
        
        // Close the dialog
        final Dialog dialog = getDialog();
        if (dialog != null)
            dialog.dismiss();
	}
	
	/**
	 * Builds a drawable name from the prefix and the value, e.g. prefix "theme" and value "Dark"
	 * give "theme_dark". Lowercasing with Locale.ENGLISH keeps the name stable on devices whose
	 * default locale changes case rules, such as Turkish. Empty values and missing icon views are
	 * skipped; a name with no matching drawable yields resource ID 0.
	 */
	private void setIconForItem (String itemKey, ImageView iconView) {
    	if ((!TextUtils.isEmpty(itemKey)) && (iconView!=null)) {
    		String identifier = this.prefix + "_" + itemKey.toLowerCase(Locale.ENGLISH);
    		int resourceID = this.getContext().getResources().getIdentifier(identifier, "drawable", this.getContext().getPackageName());
    		iconView.setImageResource(resourceID);
    	}
	}	
	
	/**
	 * The class that manages the items contained in the list view.
	 */
    protected class ListAdapterWithIcons extends BaseAdapter {

		@Override
		public int getCount() {
			// The count comes from the display entries, while items come from the entry values.
			// Both arrays must be non-null and of equal length, or getView fails.
			return ListPreferenceWithIcon.this.getEntries().length;
		}
		
		@Override
		public Object getItem(int position) {
			return ListPreferenceWithIcon.this.getEntryValues()[position];
		}

		/**
		 * Gets the value to display in the list, which is the entry at the given position.
		 */
		public Object getItemDisplayValue(int position) {
			// Note: Since we inherit from ListPreference, it already has this "entries" property, which
			// might be null.
			return ListPreferenceWithIcon.this.getEntries()[position];
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row ID, since entries have no ID of their own.
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup listViewItem = null;
			
			// Use existing view or create it by inflating the proper layout
            if (convertView == null) {
                // A row is inflated only when no view is offered for reuse. Otherwise convertView
                // is reused, so every visual state set below has to be set on every call.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			
                // Based on the SDK level, choose the correct layout to use when inflating the list items
    	    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) // Android 2.3.x or lower
    	    		listViewItem = (ViewGroup) inflater.inflate(listItemLayout23ResID, null);
    	    	else  // Android 3.0+
    	    		listViewItem = (ViewGroup) inflater.inflate(listItemLayoutResID, null);

    	    	// Remember the default text colors so unselected items can revert to them.
    	    	final TextView tv0 = (TextView) listViewItem.findViewById(
    	    			getContext().getResources().getIdentifier("listpreferencewithicon_listitem_text", "id", getContext().getPackageName()));
    	    	// The colors come from the first freshly inflated row and are shared by every row
    	    	// the adapter returns, so all list item layouts are expected to use the same
    	    	// default text color.
    	    	defaultTextColors = tv0.getTextColors();
            }
            else
            	listViewItem = (ViewGroup)convertView;

			// Get UI elements of the item from the inflated view
    		final TextView tv = (TextView) listViewItem.findViewById(
    				getContext().getResources().getIdentifier("listpreferencewithicon_listitem_text", "id", getContext().getPackageName()));
    		String entryValue = (String) getItem(position);
    		String displayValue = (String) getItemDisplayValue(position);
    		
    		// If this item is the currently selected one, highlight it differently
    		final boolean isHighLighted = TextUtils.equals(entryValue, getValue());
			if (isHighLighted) {
				// API 16 added setBackground, and setBackgroundDrawable is deprecated from then
				// on, so the call is chosen by SDK level.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) // Android 4.0.x or lower
					listViewItem.setBackgroundDrawable(getContext().getResources().getDrawable(listItemHighlightDrawableResID));
				else
					listViewItem.setBackground(getContext().getResources().getDrawable(listItemHighlightDrawableResID));

				tv.setTextColor(listItemHighlightTextColor);
			}
			else {
				// The background must be cleared explicitly, because a recycled row may still hold
				// the highlight drawable.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) // Android 4.0.x or lower
					listViewItem.setBackgroundDrawable(null);
				else
					listViewItem.setBackground(null);

				// Recycled rows may still carry the highlight color from an earlier position, so
				// the saved default colors have to be restored here.
				tv.setTextColor(defaultTextColors);
			}

			// Set the item text
			tv.setText(displayValue);

			// Get the necessary icon resource in the list item and assign the right image
			ImageView icon = (ImageView) listViewItem.findViewById(
    				getContext().getResources().getIdentifier("listpreferencewithicon_listitem_icon", "id", getContext().getPackageName()));
			setIconForItem(entryValue, icon);
		
			return listViewItem;
		}
    }
}
