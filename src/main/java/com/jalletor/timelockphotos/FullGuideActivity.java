package com.jalletor.timelockphotos;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.view.PagerAdapter;

import com.syviza.TrickyViewPager;

import unnamed.BaseActivity;

/**
 * Pager version of the guide: each entry in guideLayouts is one page of a single TrickyViewPager.
 */
public class FullGuideActivity extends BaseActivity {

	/**
	 * Entry order is page order. The last entry appears only on a first run, because getCount
	 * drops it otherwise.
	 */
	public static final int[] guideLayouts = {
		R.layout.activity_guide1,
		R.layout.activity_guide2,
		R.layout.activity_guide3,
		R.layout.activity_guide4,
		R.layout.activity_guide6,
		R.layout.activity_guide7,
	};

	TrickyViewPager pager;
	/**
	 * Created once per activity and shared by every inflated page, so all pages use the same close
	 * and next listeners.
	 */
	private final PagerAdapter adapter = new GuidePagerAdapter();
	private final View.OnClickListener closeListener = new CloseClickListener();
	private final View.OnClickListener nextListener = new NextClickListener();
	boolean firstGuide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);
		// A missing extra counts as a first run. The guide is then marked as seen and ends at
		// ClockActivity.
		firstGuide = getIntent().getBooleanExtra("FIRSTGUIDE", true);

		if (firstGuide)
			((TimeLockApplication) getApplication()).markGuideSeen();

		pager = (TrickyViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		leaveGuide();
	}

	/**
	 * On a first run ClockActivity is started after finishing. Otherwise the guide only closes.
	 */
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

	class NextClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showNextPage();
		}
	}

	private void showNextPage() {
		int index = pager.getCurrentItem();
		// For example, on a later run getCount is 5, so next on index 4 leaves the guide instead
		// of paging.
		if ((index + 1) >= adapter.getCount()) {
			leaveGuide();
		} else {
			pager.setCurrentItem(index + 1, true);
		}
	}

	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			return createPage(container, position);
		}

		@Override
		public int getCount() {
			if (firstGuide) return guideLayouts.length;
			return guideLayouts.length - 1;
		}

		public View createPage(ViewGroup container, int position) {
			// Every guide layout must contain views with ids close and next, since findViewById
			// returns null otherwise. The page is inflated unattached and then added filling the
			// container. The returned view is the object that isViewFromObject compares and
			// destroyItem removes.
			View view = LayoutInflater.from(container.getContext()).inflate(guideLayouts[position], container, false);
			view.findViewById(R.id.close).setOnClickListener(closeListener);
			view.findViewById(R.id.next).setOnClickListener(nextListener);
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}
