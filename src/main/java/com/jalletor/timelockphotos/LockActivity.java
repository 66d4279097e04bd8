/*
 * Lets the user pick one of five lock options, each a text row whose position in optionIds is the
 * index saved through setLockOptionIndex. The checkmark follows getLockOptionIndex. It is redrawn
 * on every resume and right after each click, once the new index has been saved.
 */
package com.jalletor.timelockphotos;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.AutoLockActivity;

public class LockActivity extends AutoLockActivity {

	public static final int[] optionIds = { 
		R.id.lockOption1, 
		R.id.lockOption2, 
		R.id.lockOption3, 
		R.id.lockOption4,
		R.id.lockOption5,
	};

	final View.OnClickListener clickListener = new LockOptionClickListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock1);
		setUpClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showChosenOption();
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
		for (int i = 0; i < optionIds.length; i++) {
			View view = findViewById(optionIds[i]);
			view.setTag(i);
			view.setOnClickListener(clickListener);
		}
	}

	private void showChosenOption() {
		for (int i = 0; i < optionIds.length; i++) {
			TextView view = (TextView) findViewById(optionIds[i]);
			// getLockOption is read for each row, so a stored index outside 0 to 4 leaves every
			// row unmarked.
			if (i == getLockOption()) {
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkmark, 0);
			} else {
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}

	private int getLockOption() {
		return ((TimeLockApplication) getApplication()).getLockOptionIndex();
	}

	class LockOptionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The tag is the row's position in optionIds, set in setUpClickListeners.
			int option = getIntTag(view);
			setLockOption(option);
			showChosenOption();
		}
	}

	private void setLockOption(int option) {
		((TimeLockApplication) getApplication()).setLockOptionIndex(option);
	}

}
