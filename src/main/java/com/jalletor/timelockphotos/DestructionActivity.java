/*
 * Settings screen for self-destruction, with a toggle that turns it on or off and two text rows
 * that pick a method. Each click is saved through TimeLockApplication at once. onResume reloads
 * both values and redraws the switch icon and the checkmark. The on state comes from the
 * application; the method index comes from the private "setting" preferences under
 * "self_destruction_method". Each listener changes one field, stores it, and redraws only its own
 * part.
 */
package com.jalletor.timelockphotos;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.AutoLockActivity;

public class DestructionActivity extends AutoLockActivity {

	private Drawable switchOnDrawable;
	private Drawable checkmarkDrawable;
	private Drawable switchOffDrawable;
	
	/**
	 * Position in this array is the method index. It is set as each row's tag and saved through
	 * setSelfDestructionMethod, and updateSelectedOption matches on it. For example, clicking
	 * destructMethod1 selects index 1.
	 */
	private final int[] optionIds = {R.id.destructMethod0, R.id.destructMethod1};
	/**
	 * Local copies of the stored values, reloaded on every resume and changed by the listeners.
	 */
	boolean activated;
	int selectedIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selfdestruction);
		setUpClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activated = ((TimeLockApplication)getApplication()).isSelfDestructionActive();
		// A missing preference gives method 0, the first row.
		selectedIndex = getSharedPreferences("setting", MODE_PRIVATE).getInt("self_destruction_method", 0);
		updateViews(activated, selectedIndex);
	}

	private void closeScreen() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	private void setUpClickListeners() {
		View button = findViewById(R.id.destructionActivated);
		button.setOnClickListener(new ToggleClickListener());
		
		View.OnClickListener clickListener = new OptionClickListener();
		for (int i = 0; i < optionIds.length; i++) {
			View option = findViewById(optionIds[i]);
			option.setTag(i);
			option.setOnClickListener(clickListener);
		}
	}

	class ToggleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Flips the copy loaded in onResume rather than rereading the application, then saves
			// and shows the new value.
			activated = !activated;
			((TimeLockApplication)getApplication()).setSelfDestructionActive(activated);
			updateActivatedIcon(activated);
		}
		
	}
	
	class OptionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is the row's index in optionIds, set in setUpClickListeners.
			selectedIndex = getIntTag(v);
			((TimeLockApplication)getApplication()).setSelfDestructionMethod(selectedIndex);
			updateSelectedOption(selectedIndex);
		}
	}

	private void updateViews(boolean activated, int selected) {
		updateActivatedIcon(activated);
		updateSelectedOption(selected);
	}

	/**
	 * Loads the on drawable once and caches it; getSwitchOffDrawable does the same for the off one.
	 */
	private Drawable getSwitchOnDrawable() {
		if (switchOnDrawable == null) switchOnDrawable = getResources().getDrawable(R.drawable.switch_on);
		return switchOnDrawable;
	}

	private Drawable getSwitchOffDrawable() {
		if (switchOffDrawable == null) switchOffDrawable = getResources().getDrawable(R.drawable.switch_off);
		return switchOffDrawable;
	}

	private void updateActivatedIcon(boolean activated) {
		ImageView imageView = (ImageView)findViewById(R.id.destructionActivated);
		if (activated) {
			imageView.setImageDrawable(getSwitchOnDrawable());
		} else {
			imageView.setImageDrawable(getSwitchOffDrawable());
		}
	}

	private Drawable getCheckmarkDrawable() {
		// Cached like the switch drawables, so the same Drawable object moves to whichever row is
		// selected.
		if (checkmarkDrawable == null) checkmarkDrawable = getResources().getDrawable(R.drawable.checkmark);
		return checkmarkDrawable;
	}
	
	/**
	 * Clears the right-hand drawable on every row but the chosen one. With index 0 or 1, exactly
	 * one row shows the checkmark; with any other index, none does.
	 */
	private void updateSelectedOption(int index) {
		for (int i = 0; i < optionIds.length; i++) {
			TextView option = (TextView)findViewById(optionIds[i]);
			if (index == i) {
				option.setCompoundDrawablesWithIntrinsicBounds(null, null, getCheckmarkDrawable(), null);
			} else {
				option.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
	}

}
