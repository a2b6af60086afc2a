/*
 * Acts as one radio button in a group of preferences that share a SharedPreferences key
 * (sharedKey), each with its own value. Clicking writes this button's value under that shared key.
 * Binding checks the button when the stored value equals its own. currentValue caches the last
 * stored value seen and is re-read from preferences on each click and bind while persistence is
 * on.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class PreferenceRadio extends Preference {	
	private String sharedKey = "";
	private String value = "";
	private String currentValue = "";
	
	public PreferenceRadio(Context context) {
		this(context, null);
	}
	
	public PreferenceRadio(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PreferenceRadio(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		String packageName = context.getPackageName();
		Resources res = context.getResources();
		
		if ( attrs != null ) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.preferenceRadio, defStyle, 0);
			sharedKey = ta.getString(R.styleable.preferenceRadio_radioSharedKey);
			value = ta.getString(R.styleable.preferenceRadio_radioValue);
			ta.recycle();
		}
		
		// The layout named "preference_radio_widget" is applied only if no widget layout was set.
		if ( getWidgetLayoutResource() == 0 ) setWidgetLayoutResource(res.getIdentifier("preference_radio_widget", "layout", packageName));
	}
	
	public void setRadioSharedKey(String radioSharedKey) {
		sharedKey = radioSharedKey;
	}
	
	public void setRadioValue(String radioValue) {
		value = radioValue;
	}
	
	public String getRadioSharedKey() {
		return sharedKey;
	}
	
	public String getRadioValue() {
		return value;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    	// Only the default is taken here; the stored value is read later, in onClick and
    	// onBindView.
    	currentValue = (String)defaultValue;
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onClick() {
    	// A radio without a shared key or its own value never changes anything.
    	if ( TextUtils.isEmpty(sharedKey) || TextUtils.isEmpty(value) ) return;
    	
    	if ( shouldPersist() ) {
    		currentValue = getSharedPreferences().getString(sharedKey, currentValue);
    	}
    	// Tapping the button that is already selected writes nothing and notifies no one.
    	if ( TextUtils.equals(currentValue, value) ) return;
    	
    	String key = value;
    	if ( callChangeListener(key) ) {
    		if ( shouldPersist() ) {
    			SharedPreferences.Editor editor = getEditor();
    			editor.putString(sharedKey, value);
    			if ( shouldCommit() ) {
    				// Editor implementations without apply raise AbstractMethodError, so commit is
    				// used instead.
    				try { editor.apply(); } catch (AbstractMethodError unused) { editor.commit(); }
    			}
    		}
    		currentValue = key;
    		// Only this preference rebinds now; other radios on the same key read the new value
    		// when they are next bound.
    		notifyChanged();
    	}
    }
    
    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	if ( TextUtils.isEmpty(sharedKey) || TextUtils.isEmpty(value) ) return;
    	
    	// The "radio_button" ID is found by name; a missing or non-Checkable view is left
    	// untouched.
    	View radioButton = view.findViewById(getContext().getResources().getIdentifier("radio_button", "id", getContext().getPackageName()));
    	if ( radioButton != null && radioButton instanceof Checkable ) {
    		if ( shouldPersist() ) {
    			currentValue = getSharedPreferences().getString(sharedKey, currentValue);
    		}
    		((Checkable) radioButton).setChecked(TextUtils.equals(currentValue, value));
    	}
    }
}
