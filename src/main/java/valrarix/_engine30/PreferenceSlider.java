package valrarix._engine30;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class PreferenceSlider extends DialogPreference 
                              implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Actual value shown to the user; the SeekBar itself runs from 0 to mMaxValue - mMinValue.
	 */
	private int mCurrentValue = 0;
    private int mMinValue = 0;
    private int mMaxValue = 0;
    private String mMinLabel = "";
    private String mMaxLabel = "";

    private SeekBar mSeekBar;
    private TextView mCurrentView;

    public PreferenceSlider(Context context) {
		this(context, null);
	}
	
    public PreferenceSlider(Context context, AttributeSet attribSet) {
    	super(context, attribSet);

        if (attribSet != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attribSet, R.styleable.preferenceSlider,0,0);

            mMinValue = a.getInt(R.styleable.preferenceSlider_min, 0);
            mMaxValue = a.getInt(R.styleable.preferenceSlider_max, 0);
            // These stay null when the XML attributes are absent.
            mMinLabel = a.getString(R.styleable.preferenceSlider_minLabel);
            mMaxLabel = a.getString(R.styleable.preferenceSlider_maxLabel);

            a.recycle();
        }

        setPositiveButtonText(android.R.string.yes);
        setNegativeButtonText(android.R.string.cancel);
        
        setDialogLayoutResource(R.layout.value_slider);
    }

    @Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		String defaultValue = typedArray.getString(index);
		if (defaultValue == null) {
			defaultValue = "0";
		}
		return defaultValue;
	}
    
    @Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Current int value, used as the fallback when nothing has been persisted yet.
		String svalue = getValue();
		if (restoreValue) {
			svalue = getPersistedString(svalue);
		} else {
			svalue = (String)defaultValue;
			persistString(svalue);
		}
		setValue(svalue);
	}
    
    /**
     * Sets the minimum value allowed by the slider. This is the value the slider
     * represents when set to its least value (usually 0, but this makes it
     * possible to adjust the range of the slider without having to shift
     * all math on the value).
     * 
     * @param minValue The minimum value
     */
    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }
    
    /**
     * Sets the maximum value allowed by the slider. This is the value the slider
     * represents when set to its greatest value.
     * 
     * @param maxValue The maximum value
     */
    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }
    
    /**
     * Sets the text that labels the minimum value of the scale
     * 
     * @param minLabel The minimum label text
     */
    public void setMinLabel(String minLabel) {
    	mMinLabel = minLabel;
    }
    
    /**
     * Sets the text that labels the minimum value of the scale
     * 
     * @param minLabelID The minimum label string resource id
     */
    public void setMinLabel(int minLabelID) {
    	mMinLabel = getContext().getResources().getString(minLabelID);
    }
    
    /**
     * Sets the text that labels the maximum value of the scale
     * 
     * @param maxLabel The maximum label text
     */
    public void setMaxLabel(String maxLabel) {
    	mMaxLabel = maxLabel;
    }
    
    /**
     * Sets the text that labels the maximum value of the scale
     * 
     * @param maxLabelID The maximum label string resource id
     */
    public void setMaxLabel(int maxLabelID) {
    	mMaxLabel = getContext().getResources().getString(maxLabelID);
    }
    
    @Override 
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mSeekBar = (SeekBar) view.findViewById(R.id.SliderBar);
        // Shifts the range to start at 0; with min 10 and max 50, the bar runs 0..40 and a value
        // of 25 sits at progress 15.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mCurrentValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);

        TextView left = (TextView) view.findViewById(R.id.SliderLabelLeft);
        TextView right = (TextView) view.findViewById(R.id.SliderLabelRight);
        left.setText(mMinLabel);
        right.setText(mMaxLabel);

        mCurrentView = (TextView) view.findViewById(R.id.SliderLabelCenter);
        mCurrentView.setText(Integer.toString(mCurrentValue));
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        // Keeps the slider value, even when uncommitted, across configuration changes.
        Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state type was not produced by onSaveInstanceState here, so it goes to the
        // superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class) ) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setValue(myState.value);
    }
    
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates the value live while dragging; it is persisted only when the dialog is
		// confirmed.
		mCurrentValue = mMinValue + progress;
        mCurrentView.setText(Integer.toString(mCurrentValue));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}
    public void onStopTrackingTouch(SeekBar seekBar) {}
    
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String newValue = getValue();
            if (callChangeListener(newValue)) {
            		if (shouldPersist()) {
            			persistString(newValue);
            		}
            } else {
            	// A refused value is reverted as on cancel.
            	setValue(getPersistedString(getValue()));
            }
        } else {
        	// On cancel, reverts the value dragged in the dialog back to the last persisted one.
        	setValue(getPersistedString(getValue()));
        }
    }

	/**
	 * Throws NumberFormatException for non-integer text, so persisted values and defaults must be
	 * integer strings.
	 */
	protected void setValue(String value) {
		mCurrentValue = Integer.parseInt(value);
	}
	
	protected String getValue() {
		return String.valueOf(mCurrentValue);
	}

	/**
	 * Parcel record of the slider value; readString must match the writeString order in
	 * writeToParcel.
	 */
	private static class SavedState extends Preference.BaseSavedState {
        String value;
        
        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
