package net.mivorio.dev710560.app826776;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: it sets the screen's layout through the no-argument setContentView() hook,
 * shows the action bar with an up button back to the launcher when the parent is reachable, and
 * gives the screen its delayed ad load once the layout is up.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	public static class FeatureChecker
	{
		/** "material" is enabled where the platform has material design (API 21). */
		public boolean isFeatureEnabled(Activity activity, String feature)
		{
			return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
				actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}
}
