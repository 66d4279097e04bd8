/*
 * Settings screen with four sound switches. onResume copies the four flags from
 * TimeLockApplication into itemStates, and refreshStates draws each row's on or off switch. A tap
 * on a row flips its entry, writes it back to the application and redraws only that row. Rows are
 * matched to flags by their position in indicatorIds, which setUpClickListeners stores as each
 * view's tag. The array order, the onResume assignments and the toggleItem cases must therefore
 * stay aligned.
 */
package com.jalletor.timelockphotos;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.AutoLockActivity;

public class SoundActivity extends AutoLockActivity {
	boolean[]		itemStates;
	Drawable		onDrawable, offDrawable;

	private final View.OnClickListener		clickListener		= new ItemClickListener();
	/**
	 * The order here fixes the index used everywhere else: soundIndicator is 0, soundSafe 1,
	 * soundDeletion 2 and soundDestruction 3.
	 */
	private final int[]						indicatorIds		= new int[] { R.id.soundIndicator, R.id.soundSafe,
            R.id.soundDeletion, R.id.soundDestruction };

    private void closeScreen() {

        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    public SoundActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound);
		setUpClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the switches show values that changed while this screen was
		// paused.
		itemStates = new boolean[indicatorIds.length];
		TimeLockApplication application = (TimeLockApplication) getApplication();
        itemStates[0] = application.isSoundIndicatorActive(); // Sound Indicator
        itemStates[1] = application.isSoundSafeActive(); 		// Sound Safe
        itemStates[2] = application.isSoundDeletionActive(); // Sound Deletion
        itemStates[3] = application.isSoundDestructionActive(); 	// Sound Destruction
		refreshStates(itemStates);
	}

	class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// getIntTag reads the position stored by setUpClickListeners; tapping the
			// soundDeletion row, for example, yields 2.
			int index = getIntTag(v);
			toggleItem(index);
		}

	}

	private void setUpClickListeners() {
		for (int i = 0; i < indicatorIds.length; ++i) {
			View v = findViewById(indicatorIds[i]);
			v.setTag(i);
			v.setOnClickListener(clickListener);
		}
	}

	/**
	 * Loaded on first use and reused for every row after that; getOffDrawable follows the same
	 * pattern.
	 */
	private Drawable getOnDrawable() {
		if (onDrawable == null) {
			onDrawable = getResources().getDrawable(R.drawable.switch_on);
		}
		return onDrawable;
	}

	private Drawable getOffDrawable() {
		if (offDrawable == null) {
			offDrawable = getResources().getDrawable(R.drawable.switch_off);
		}
		return offDrawable;
	}

	private void refreshStates(boolean[] itemStates) {
		for (int i = 0; i < indicatorIds.length; ++i) {
			updateIndicator(i, itemStates[i]);
		}
	}

	private void updateIndicator(int pos, boolean value) {
		TextView v = (TextView) findViewById(indicatorIds[pos]);
		try {
			// Draws from itemStates[pos], so callers must update the array before calling this.
			if (itemStates[pos]) {
				v.setCompoundDrawablesWithIntrinsicBounds(null, null, getOnDrawable(), null);
			} else {
				v.setCompoundDrawablesWithIntrinsicBounds(null, null, getOffDrawable(), null);
			}
		} catch (Exception e) {
		}
	}

	private void toggleItem(int pos) {
		itemStates[pos] = !itemStates[pos];
		TimeLockApplication application = (TimeLockApplication) getApplication();
		switch (pos) {
		case 0:
            application.setSoundIndicatorActive(itemStates[pos]);
			break;
		case 1:
            application.setSoundSafeActive(itemStates[pos]);
			break;
			case 2:
				application.setSoundDeletionActive(itemStates[pos]);
				break;
		// Any index other than 0 to 2 lands here; tags set by setUpClickListeners only reach 3.
		default:
            application.setSoundDestructionActive(itemStates[pos]);
			break;
		}
		updateIndicator(pos, itemStates[pos]);
	}

}
