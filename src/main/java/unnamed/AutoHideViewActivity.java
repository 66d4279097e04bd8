/*
 * Shows the header on each user interaction and hides it after hideDelay (3000 ms) with none. The
 * hide runnable is posted on the header view in onResume and after an idle gap, and removed in
 * onPause. When it runs, it checks the elapsed time again and either hides the header or posts
 * itself again. Hiding the header for the slideshow is turned off.
 */
package unnamed;

import android.view.View;

import com.jalletor.timelockphotos.R;

public class AutoHideViewActivity extends PhotoViewActivity
{
	private long hideDelay = 3000;
	private Runnable hideRunnable = new HideHeaderRunnable();
	private long lastInteraction = 0;

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		showHeader();

		// Only a touch after an idle gap posts a new hide. With touches at 0 and 1000 ms, the
		// runnable posted at 0 fires at 3000, finds 2000 elapsed and posts itself again for the
		// remaining time.
		if(System.currentTimeMillis() - lastInteraction > hideDelay)
		{
			lastInteraction = System.currentTimeMillis();
			scheduleHeaderHide(hideDelay);
		}
		else
			lastInteraction = System.currentTimeMillis();
	}

	class HideHeaderRunnable implements Runnable
	{

		@Override
		public void run()
		{
			if(System.currentTimeMillis() - lastInteraction >= hideDelay)
				hideHeader();
			else
				scheduleHeaderHide(hideDelay - System.currentTimeMillis() + lastInteractionTime);
		}
	}

	private View getHeaderView()
	{
		View result = findViewById(R.id.header);
		if(result == null)
			result = findViewById(R.id.main_header);
		return result;
	}

	private void scheduleHeaderHide(long delayMillis)
	{
		if(delayMillis >= 0)
			getHeaderView().postDelayed(hideRunnable, delayMillis);
	}

	private void cancelHeaderHide()
	{
		getHeaderView().removeCallbacks(hideRunnable);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		scheduleHeaderHide(hideDelay);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		cancelHeaderHide();
	}

	@Override
	protected void hideHeaderForSlideshow()
	{
	}

	private void hideHeader()
	{
		findViewById(R.id.header).setVisibility(View.INVISIBLE);
	}

	private void showHeader()
	{
		findViewById(R.id.header).setVisibility(View.VISIBLE);
	}
}
