package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A preference dialog that displays a list of check boxes contained within a
 * ListView
 * 
 */
public class PreferenceCheckBoxList extends DialogPreference implements
		AdapterView.OnItemClickListener {
	public static final String DEFAULT_SEPARATOR = ",";

	ListView checkboxListView;
	String defaultValue = "";
	String separator = DEFAULT_SEPARATOR;
	String[] displayValues;
	String[] values;
	List<String> selectedValues = null;
	int defaultItem = -1;
	int minSelection = 0;
	String minSelectionText = "";
	String minSelection1Text = "";

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attribSet
	 */
	public PreferenceCheckBoxList(Context context, AttributeSet attribSet) {
		super(context, attribSet);
		Resources res = context.getResources();

		if (attribSet != null) {
			// Check for entries and entryValues
			TypedArray a = context.obtainStyledAttributes(attribSet,
					R.styleable.preferenceCheckBoxList, 0, 0);
			CharSequence[] ch = a
					.getTextArray(R.styleable.preferenceCheckBoxList_entries);
			displayValues = new String[ch.length];
			int count = 0;
			for (CharSequence c : ch) {
				displayValues[count++] = c.toString();
			}
			ch = a.getTextArray(R.styleable.preferenceCheckBoxList_entryValues);
			values = new String[ch.length];
			// for the second time, count should be 0
			count = 0;
			for (CharSequence c : ch) {
				values[count++] = c.toString();
			}
			defaultItem = a.getInt(
					R.styleable.preferenceCheckBoxList_defaultSelection, -1);
			separator = a
					.getString(R.styleable.preferenceCheckBoxList_separator);
			if (separator == null || separator.equals("")) {
				separator = DEFAULT_SEPARATOR;
			}

			minSelection = a.getInt(
					R.styleable.preferenceCheckBoxList_minSelection, 0);
			minSelectionText = a
					.getString(R.styleable.preferenceCheckBoxList_minSelectionText);
			if (minSelectionText == null || minSelectionText.equals("")) {
				minSelectionText = res
						.getString(R.string.preference_checkboxlist_min_length);
			}
			minSelection1Text = a
					.getString(R.styleable.preferenceCheckBoxList_minSelection1Text);
			if (minSelection1Text == null || minSelection1Text.equals("")) {
				minSelection1Text = res
						.getString(R.string.preference_checkboxlist_min_length_1);
			}

			a.recycle();
		} else {
			displayValues = new String[0];
			values = new String[0];
			minSelectionText = res
					.getString(R.string.preference_checkboxlist_min_length);
			minSelection1Text = res
					.getString(R.string.preference_checkboxlist_min_length_1);
		}

		this.setPositiveButtonText(android.R.string.ok);

		// Every row index maps straight into values, so both arrays must have the same length.
		if (displayValues.length != values.length) {
			throw new RuntimeException(
					"PreferenceCheckBoxList: values do not match display values!");
		}
	}

	/**
	 * Constructor
	 * 
	 * @param ctx
	 */
	public PreferenceCheckBoxList(Context ctx) {
		this(ctx, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.Preference#onGetDefaultValue(android.content.res.
	 * TypedArray, int)
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.Preference#onSetInitialValue(boolean, java.lang.Object
	 * )
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Only the default is kept; the persisted value is read later when the dialog is built.
		this.defaultValue = (String) defaultValue;
	}

	/**
	 * Sets the display values
	 * 
	 * @param entries
	 */
	public void setEntries(String[] entries) {
		displayValues = entries;
	}

	/**
	 * Sets the display values from a string array resource
	 * 
	 * @param entriesID
	 */
	public void setEntries(int entriesID) {
		displayValues = getContext().getResources().getStringArray(entriesID);
	}

	/**
	 * Sets the entry values
	 * 
	 * @param entryValues
	 */
	public void setEntryValues(String[] entryValues) {
		values = entryValues;
	}

	/**
	 * Sets the entry values from a string array resource
	 * 
	 * @param entryValuesID
	 */
	public void setEntryValues(int entryValuesID) {
		values = getContext().getResources().getStringArray(entryValuesID);
	}

	/**
	 * Sets the item to check when nothing else is selected
	 * 
	 * @param index
	 */
	public void setDefaultItem(int index) {
		defaultItem = index;
	}

	/**
	 * Sets the separator to use for the persisted string
	 * 
	 * @param sep
	 */
	public void setSeparator(String sep) {
		separator = sep;
		if (separator == null || separator.equals("")) {
			separator = DEFAULT_SEPARATOR;
		}
	}

	/**
	 * Sets the separator from a string resource
	 * 
	 * @param sepID
	 */
	public void setSeparator(int sepID) {
		setSeparator(getContext().getResources().getString(sepID));
	}

	/**
	 * Sets the minimum selection, minimum 0
	 * 
	 * @param minSelection
	 */
	public void setMinSelection(int minSelection) {
		this.minSelection = minSelection;
	}

	/**
	 * Sets the message to display when the minimum selection is not satisfied.
	 * It should have a placeholder as such: %d, so it can display the minimum
	 * selection number.
	 * 
	 * @param message
	 */
	public void setMinSelectionText(String message) {
		minSelectionText = message;
	}

	/**
	 * Sets the message to display when the minimum selection is not satisfied
	 * 
	 * @param messageID
	 * @see #setMinSelectionText(java.lang.String)
	 */
	public void setMinSelectionText(int messageID) {
		minSelectionText = getContext().getResources().getString(messageID);
	}

	/**
	 * Sets the message to display when the minimum selection, which is 1, is
	 * not satisfied
	 * 
	 * @param message
	 */
	public void setMinSelection1Text(String message) {
		minSelection1Text = message;
	}

	/**
	 * Sets the message to display when the minimum selection, which is 1, is
	 * not satisfied
	 * 
	 * @param messageID
	 * @see #setMinSelection1Text(java.lang.String)
	 */
	public void setMinSelection1Text(int messageID) {
		minSelection1Text = getContext().getResources().getString(messageID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.DialogPreference#onPrepareDialogBuilder(android.app
	 * .AlertDialog.Builder)
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Get persisted selection
		if (shouldPersist()) {
			String selectedStr = getPersistedString(defaultValue);
			// Split into a list for easier checking
			selectedValues = Arrays.asList(selectedStr.split(Pattern.quote(separator)));
		}

		// Use a ListView to show the items with
		checkboxListView = new ListView(getContext());

		// Remove the negative button
		builder.setNegativeButton(null, null);

		BaseAdapter adapter = createAdapter(displayValues);

		checkboxListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		checkboxListView.setTextFilterEnabled(false);
		checkboxListView.setCacheColorHint(0);
		checkboxListView.setAdapter(adapter);

		int selectedCount = 0;
		boolean changeDetected = false;
		if (selectedValues != null) {
			for (int i = 0; i < selectedValues.size(); i++) {
				// Nested loop: a stored value matching several entries checks each of them, and a
				// stored value repeated in the string is counted twice, so selectedCount can
				// exceed the distinct checked rows.
				for (int j = 0; j < values.length; j++) {
					if (selectedValues.get(i).equals(values[j])) {
						checkboxListView.setItemChecked(j, true);
						selectedCount++;
					}
				}
			}
		}

		// Deal with minimum selection
		if (minSelection > 0 && selectedCount < minSelection) {
			// If i have a default item, check it first to get the minimum
			// selection quicker; rows already checked are not counted again
			if (defaultItem > -1 && !checkboxListView.isItemChecked(defaultItem)) {
				checkboxListView.setItemChecked(defaultItem, true);
				selectedCount++;
				changeDetected = true;
			}

			// Set the remaining items
			for (int i = 0; i < values.length && selectedCount < minSelection; i++) {
				if (i != defaultItem && !checkboxListView.isItemChecked(i)) {
					checkboxListView.setItemChecked(i, true);
					selectedCount++;
					changeDetected = true;
				}
			}
		} else if (selectedCount == 0) {
			// If i have a default item, and no selected values, set the default
			if (defaultItem > -1) {
				checkboxListView.setItemChecked(defaultItem, true);
				changeDetected = true;
			}
		}

		// Any automatic check is written back at once, so the persisted value reflects what the
		// dialog shows even if the user closes it without clicking.
		if (changeDetected) {
			updatePreference();
		}

		checkboxListView.setOnItemClickListener(this);
		builder.setView(checkboxListView);
	}

	/**
	 * Creates the adapter of the display values
	 * 
	 * @param displayValues
	 * @return
	 */
	protected BaseAdapter createAdapter(String[] displayValues) {
		return new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_multiple_choice,
				android.R.id.text1, displayValues);
	}

	/**
	 * Interface item when an item is clicked on in the list
	 */
	@Override
	public void onItemClick(AdapterView<?> av, View v, int index, long id) {
		// Is there a defaultItem or minSelection?
		if (defaultItem > -1 || minSelection > 0) {
			SparseBooleanArray checkedValues = checkboxListView
					.getCheckedItemPositions();
			int checkedCount = 0;
			for (int i = 0; i < checkedValues.size(); i++) {
				if (checkedValues.valueAt(i)) {
					checkedCount++;
				}
			}

			// If the minimum selection isn't satisfied, reset it back, and show
			// the error
			if (minSelection > 0 && checkedCount < minSelection) {
				// The click has already unchecked the row, so it is re-checked here; a click can
				// therefore never take the count below the minimum.
				checkboxListView.setItemChecked(index, true);
				
				Toast msg;
				if (minSelection == 1) {
					msg = Toast.makeText(getContext(), minSelection1Text, Toast.LENGTH_LONG);
				} else {
					// minSelectionText is used as a format string with minSelection as its single
					// integer argument, e.g. "%d" with a minimum of 3 shows "3".
					msg = Toast.makeText(getContext(), String.format(minSelectionText, minSelection),
							Toast.LENGTH_LONG);
				}
				
				// Horizontal offset is halved from the toast's current one while the vertical
				// offset is set to 0, centring the message over the dialog.
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 0);
				msg.show();
			} else if (defaultItem > -1 && checkedCount == 0) {
				// Unchecking the last row with no minimum brings back the default item, so with a
				// default item set the list is never left empty.
				checkboxListView.setItemChecked(defaultItem, true);
			}
		}

		// Runs on every click, including the reverted ones above, so the stored string always
		// follows the list state.
		updatePreference();
	}

	/**
	 * Updates the preference and persists it if there is a change
	 */
	protected void updatePreference() {
		// Read what is actually checked in the list
		SparseBooleanArray checkedSBA = checkboxListView
				.getCheckedItemPositions();
		ArrayList<String> newSelectedValues = new ArrayList<String>();
		String persistedStringValues = "";
		boolean changeDetected = false;

		// checkedSBA holds entries in ascending row order, so the built string lists values in
		// entry order, not click order; index i is compared position-by-position with the previous
		// list.
		for (int i = 0; i < checkedSBA.size(); i++) {
			if (checkedSBA.valueAt(i)) {
				String value = values[checkedSBA.keyAt(i)];
				newSelectedValues.add(value);
				persistedStringValues += value + separator;

				// If a change has already been detected, skip all this
				if (!changeDetected) {
					// Counted only over checked rows; a false entry in checkedSBA still advances
					// i, so i can run ahead of the number of values added so far.
					if (selectedValues != null) {
						if (selectedValues.size() > i) {
							if (!selectedValues.get(i).equals(value)) {
								// Within range, but different value, so persist
								// the change
								changeDetected = true;
							}
						} else {
							// Out of range, so definite change
							changeDetected = true;
						}
					} else {
						// No previous selection, so persist the change
						changeDetected = true;
					}
				}
			}
		}

		// If the amount of values is different, even if the previous ones match
		// up to the current index, it's still a change; so is having no previous selection
		if (!changeDetected && (selectedValues == null || newSelectedValues.size() != selectedValues.size())) {
			changeDetected = true;
		}

		// Trim off the last separator if needed
		if (persistedStringValues.length() > separator.length() - 1) {
			persistedStringValues = persistedStringValues.substring(0,
					persistedStringValues.length() - separator.length());
		}

		// The listener can veto the change; if it does, neither the stored string nor
		// selectedValues is updated.
		if (changeDetected && callChangeListener(persistedStringValues)) {
			if (shouldPersist()) {
				persistString(persistedStringValues);
			}
			selectedValues = newSelectedValues;
		}
	}
}
