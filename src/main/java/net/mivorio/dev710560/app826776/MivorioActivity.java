package net.mivorio.dev710560.app826776;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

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

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// No artwork gives a swatch here: -1, -1 lets the screen take its colours from the theme.
		onToolbarSwatchReady(-1, -1);
	}

	/** The toolbar colour and a title colour that reads on it, or -1 for the theme's own. */
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTitleColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	/** Ends a screen's onCreateOptionsMenu, once it has inflated its own menu. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable)
	{
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}
}
