package valrarix._engine30;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout that a ListView in a choice mode can check, as the row of
 * PreferenceCheckBoxListWithIcon. Its checked state is passed to its checkable children, such as
 * the check box text the adapter adds.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	/**
	 * ListView sets the checked state of a row that implements Checkable. LinearLayout keeps none
	 * of its own, so it is kept here.
	 */
	private boolean checked = false;

	public CheckableLinearLayout(Context context) {
		super(context);
	}

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Children are overwritten on every call, so a child changed on its own follows the row
		// again at the next setChecked.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
