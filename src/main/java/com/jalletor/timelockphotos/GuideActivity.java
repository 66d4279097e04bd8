/*
 * Shows one guide layout per activity instance, chosen by the "GUIDEINDEX" extra. It pages forward
 * by finishing itself and starting a new instance with the next index and the same "FIRSTGUIDE"
 * flag. As in FullGuideActivity, a first run covers all six layouts and ends at ClockActivity. A
 * later run stops one layout early and only finishes.
 */
package com.jalletor.timelockphotos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import unnamed.BaseActivity;

public class GuideActivity extends BaseActivity {

	public static final int[] guideLayouts = {
		R.layout.activity_guide1,
		R.layout.activity_guide2,
		R.layout.activity_guide3,
		R.layout.activity_guide4,
		R.layout.activity_guide6,
		R.layout.activity_guide7,
	};

	boolean firstGuide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		firstGuide = getIntent().getBooleanExtra("FIRSTGUIDE", true);
		// A missing index shows the first layout. The value must be 0 to 5, or the array lookup
		// below throws.
		final int guideIndex = getIntent().getIntExtra("GUIDEINDEX", 0);

		if (firstGuide)
			((TimeLockApplication) getApplication()).markGuideSeen();

		setContentView(guideLayouts[guideIndex]);

		findViewById(R.id.close).setOnClickListener(new CloseClickListener());

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On a first run, next leaves from index 5, the last layout. Otherwise it leaves
				// from index 4, because 4 + 2 reaches 6, so the last layout never shows.
				if ((firstGuide && (guideIndex + 1) >= guideLayouts.length) || (!firstGuide && (guideIndex + 2) >= guideLayouts.length)) {
					leaveGuide();
				} else {
					finish();
					Intent intent = new Intent(GuideActivity.this, GuideActivity.class);
					intent.putExtra("FIRSTGUIDE", firstGuide);
					intent.putExtra("GUIDEINDEX", guideIndex + 1);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
				}
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		firstGuide = getIntent().getBooleanExtra("FIRSTGUIDE", true);
	}

	@Override
	public void onBackPressed() {
		leaveGuide();
	}

	private void leaveGuide() {
		if (firstGuide) {
			finish();
			startActivity(new Intent(this, ClockActivity.class));
			overridePendingTransition(R.anim.hold_fade_in, R.anim.hold_fade_out);
		} else {
			finish();
			overridePendingTransition(R.anim.hold_fade_in, R.anim.hold_fade_out);
		}
	}

	class CloseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			leaveGuide();
		}
	}

}
