package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Map;

/**
 * A preference for an application settings screen that allows saving and loading a
 * given set of preferences to one or more named slots.
 * 
 * Preference data is saved along with its type (boolean, float, int, long or string),
 * so it is restored as the same type it was saved as.
 */
public class PreferenceSaveLoad extends DialogPreference {

	/**
	 * Suffix appended to this preference's key plus a slot index to form each slot's storage key,
	 * so slot 2 of key "theme" is stored under "theme_saveload_savedata2".
	 */
	protected static final String SAVE_PREFERENCE = "_saveload_savedata";
	
	/**
	 * Records the last dialog button pressed; onDialogClosed acts only on positive (load) or
	 * neutral (save), so the negative default means no action.
	 */
	protected int whichButton = DialogInterface.BUTTON_NEGATIVE;
	/**
	 * Index of the chosen slot, persisted as this preference's own int value.
	 */
	protected int selectedIndex = 0;
	
	protected String[] saveSlots = null;
	protected String[] prefsToSave = null;
	protected String emptyText = "";
	protected String saveText = "";
	
	public PreferenceSaveLoad(Context context) {
		this(context, null);
	}
	
	public PreferenceSaveLoad(Context context, AttributeSet attribSet) {
		super(context, attribSet);
		
		Resources res = context.getResources();
		
		if (attribSet != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attribSet,
					R.styleable.preferenceSaveLoad, 0, 0);
			
			String button = typedArray.getString(R.styleable.preferenceSaveLoad_loadText);
			if (button == null) {
				button = res.getString(R.string.dialog_saveload_load);
			}
			setPositiveButtonText(button);
			
			button = typedArray.getString(R.styleable.preferenceSaveLoad_cancelText);
			if (button == null) {
				button = res.getString(R.string.dialog_saveload_cancel);
			}
			setNegativeButtonText(button);
			
			saveText = typedArray.getString(R.styleable.preferenceSaveLoad_saveText);
			if (saveText == null) {
				saveText = res.getString(R.string.dialog_saveload_save);
			}
					
			emptyText = typedArray.getString(R.styleable.preferenceSaveLoad_emptyText);
			if (emptyText == null) {
				emptyText = "";
			}
			
			// Slot names come from an XML text array; when it is absent saveSlots stays null and
			// the dialog shows an empty list.
			CharSequence[] items = typedArray.getTextArray(R.styleable.preferenceSaveLoad_saveSlots);
			if (items != null) {
				saveSlots = new String[items.length];
				for (int i = 0; i < saveSlots.length; i++) {
					saveSlots[i] = items[i].toString();
				}
			}
			
			items = typedArray.getTextArray(R.styleable.preferenceSaveLoad_savePrefs);
			if (items != null) {
				prefsToSave = new String[items.length];
				for (int i = 0; i < prefsToSave.length; i++) {
					prefsToSave[i] = items[i].toString();
				}
			}
			
			typedArray.recycle();
		} else {
			setTitle(R.string.dialog_saveload_title);
			setPositiveButtonText(R.string.dialog_saveload_load);
			setNegativeButtonText(R.string.dialog_saveload_cancel);
			saveText = res.getString(R.string.dialog_saveload_save);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// The persisted value is the selected slot index, so the XML default is read as an
		// integer.
		return typedArray.getInteger(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			selectedIndex = getPersistedInt(selectedIndex);
		} else {
			// Only an Integer default is accepted here; onGetDefaultValue always supplies one when
			// the default comes from XML.
			selectedIndex = (Integer)defaultValue;
			persistInt(selectedIndex);
		}
	}
	
	/**
	 * Sets the names accompanying each save slot that will be displayed
	 * on the dialog.
	 * 
	 * @param saveSlots
	 */
	public void setSaveSlots(String[] saveSlots) {
		this.saveSlots = saveSlots;
	}

	/**
	 * Sets the names accompanying each save slot that will be displayed
	 * on the dialog.
	 * 
	 * @param saveSlotsID  The resource for a string array for the save slots.
	 */
	public void setSaveSlots(int saveSlotsID) {
		this.saveSlots = getContext().getResources().getStringArray(saveSlotsID);
	}

	/**
	 * Sets the preferences to save and load, by key
	 * 
	 * @param prefsToSave
	 */
	public void setPrefsToSave(String[] prefsToSave) {
		this.prefsToSave = prefsToSave;
	}

	/**
	 * Sets the preferences to save and load, by key
	 * 
	 * @param prefsToSaveID  The resource for a string array for the save prefs
	 */
	public void setPrefsToSave(int prefsToSaveID) {
		this.prefsToSave = getContext().getResources().getStringArray(prefsToSaveID);
	}
	
	/**
	 * Sets the text used to label an empty save slot.
	 * @param emptyText
	 */
	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}

	/**
	 * Sets the text used to label an empty save slot.
	 * @param emptyTextID
	 */
	public void setEmptyText(int emptyTextID) {
		this.emptyText = getContext().getResources().getString(emptyTextID);
	}
	
	/**
	 * Equivalent to {@link #setPositiveButtonText}
	 * 
	 * @param loadText
	 */
	public void setLoadText(String loadText) {
		setPositiveButtonText(loadText);
	}
	
	/**
	 * Equivalent to {@link #setPositiveButtonText}
	 * 
	 * @param loadTextID
	 */
	public void setLoadText(int loadTextID) {
		setPositiveButtonText(loadTextID);
	}
	
	/**
	 * Sets the text used for the save button.
	 * 
	 * @param saveText
	 */
	public void setSaveText(String saveText) {
		this.saveText = saveText;
	}
	
	/**
	 * Sets the text used for the save button.
	 * 
	 * @param saveTextID
	 */
	public void setSaveText(int saveTextID) {
		this.saveText = getContext().getResources().getString(saveTextID);
	}
	
	/**
	 * Equivalent to {@link #setNegativeButtonText}
	 * 
	 * @param cancelText
	 */
	public void setCancelText(String cancelText) {
		setNegativeButtonText(cancelText);
	}
	
	/**
	 * Equivalent to {@link #setNegativeButtonText}
	 * 
	 * @param cancelTextID
	 */
	public void setCancelText(int cancelTextID) {
		setNegativeButtonText(cancelTextID);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Reset on each showing so a dialog dismissed without a button press neither saves nor
		// loads.
		whichButton = DialogInterface.BUTTON_NEGATIVE;
		// The neutral button doubles as Save, leaving positive for Load and negative for Cancel.
		builder.setNeutralButton(saveText, this);
		
		ListView saveSlotListView = new ListView(getContext());
		
		if (saveSlots != null) {
			String[] tempList = new String[saveSlots.length];

			SharedPreferences prefs = getSharedPreferences();
			if (prefs != null) {
				String key = getKey();
				for (int i = 0; i < saveSlots.length; i++) {
					// A slot counts as empty when its key is missing or holds an empty string, and
					// its label then gets emptyText appended.
					if (!prefs.contains(key + SAVE_PREFERENCE + i) ||
						prefs.getString(key + SAVE_PREFERENCE + i, "").contentEquals("")) {
						tempList[i] = saveSlots[i]+emptyText;
					} else {
						tempList[i] = saveSlots[i];
					}
				}
			} else {
				for (int i = 0; i < saveSlots.length; i++) {
					tempList[i] = saveSlots[i]+emptyText;
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
					android.R.layout.simple_list_item_single_choice, android.R.id.text1, tempList);
			
			saveSlotListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			saveSlotListView.setTextFilterEnabled(false);
			saveSlotListView.setAdapter(adapter);
			
			// A persisted index can fall outside a shorter slot list, so it is clamped to 0 and
			// re-persisted.
			if (selectedIndex < 0 || selectedIndex >= tempList.length) {
				selectedIndex = 0;

				if (shouldPersist()) {
					persistInt(selectedIndex);
				}
			}
			
			saveSlotListView.setSelection(selectedIndex);
			saveSlotListView.setItemChecked(selectedIndex, true);
		}
		
		saveSlotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Persists only a real change that the change listener accepts; selectedIndex is
				// updated in any case so the dialog still acts on the clicked slot.
				if (selectedIndex != position &&
					shouldPersist() && callChangeListener(position)) {
					persistInt(position);
				}
				selectedIndex = position;
			}
		});
		
		builder.setView(saveSlotListView);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
		// Called after the superclass records the click, so whichButton holds the button that
		// closed the dialog when onDialogClosed runs.
		whichButton = which;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE) {
			load(selectedIndex);
		} else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
			save(selectedIndex);
		}
	}
	
	/**
	 * Serializes every stored preference listed in prefsToSave into one string of
	 * "key,<type><value>," pairs, where the type letter is b, f, i, l or s; for example an int 5
	 * under "speed" becomes "speed,i5,". The string is stored in the given slot.
	 */
	protected void save(int saveSlot) {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs == null || !shouldPersist() || prefsToSave == null) {
			return;
		}
		
		Map<String, ?> map = prefs.getAll();
		String prefString = "";

		String preferenceKey = getKey();

		for (Map.Entry<String, ?> entry : map.entrySet()) {
			String key = entry.getKey();
			
			// Skips this preference's own index and every saved slot, so earlier saves are never
			// nested inside a new one.
			if (key.startsWith(preferenceKey + SAVE_PREFERENCE) ||
				key.contentEquals(preferenceKey)) {
				continue;
			}
			
			boolean foundPref = false;
			for (int i = 0; i < prefsToSave.length; i++) {
				if (prefsToSave[i].contentEquals(key)) {
					foundPref = true;
					break;
				}
			}
			if (!foundPref) {
				continue;
			}
			
			Object value = entry.getValue();
			
			String prefToAdd = key + ",";
			// Any type not matched below, such as a string set, falls back to "s" and is stored as
			// its toString text.
			String prefix = "s";
			if (value instanceof Boolean) {
				prefix = "b";
			} else if (value instanceof Float) {
				prefix = "f";
			} else if (value instanceof Integer) {
				prefix = "i";
			} else if (value instanceof Long) {
				prefix = "l";
			}
			prefToAdd += prefix;
			// Backslashes in values are doubled and commas escaped as "\," so load can split only on unescaped commas.
			prefToAdd += value.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll(",", "\\\\,");
			prefToAdd += ",";
			
			prefString += prefToAdd;
		}
	
		// Nothing matched, so the slot keeps what it held before.
		if (prefString == "") {
			return;
		}
		
		SharedPreferences.Editor editor = getEditor();
		if (editor != null && shouldCommit()) {
			editor.putString(preferenceKey + SAVE_PREFERENCE + saveSlot,
					prefString);
			editor.commit();
		}
	}

	/**
	 * Restores the pairs stored in the given slot, writing each one back under its key with the
	 * type given by its prefix letter.
	 */
	protected void load(int saveSlot) {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs == null) {
			return;
		}
		
		String prefString = prefs.getString(getKey() + SAVE_PREFERENCE + saveSlot, "");
		if (prefString == "") {
			return;
		}
		
		// Split on commas that are not escaped, i.e. not after an odd run of backslashes
		String[] savedPrefs = prefString.split("(?<=(?<!\\\\)(?:\\\\\\\\){0,1000}),");
		
		SharedPreferences.Editor editor = getEditor();
		if (editor == null || !shouldCommit()) {
			return;
		}
		
		// Entries alternate key then type-tagged value; an odd trailing element is ignored.
		for (int i = 0; i < savedPrefs.length - 1; i += 2) {
			String key = savedPrefs[i];
			String value = savedPrefs[i+1];
			String type = value.substring(0, 1);
			// The first character is the type letter; the rest is unescaped before parsing.
			value = value.substring(1).replaceAll("\\\\(.)", "$1");
			
			if (type.equals("b")) {
				editor.putBoolean(key, Boolean.parseBoolean(value));
			} else if (type.equals("f")) {
				editor.putFloat(key, Float.parseFloat(value));
			} else if (type.equals("i")) {
				editor.putInt(key, Integer.parseInt(value));
			} else if (type.equals("l")) {
				editor.putLong(key, Long.parseLong(value));
			} else {
				editor.putString(key, value);
			}
		}
		
		editor.commit();
	}
}
