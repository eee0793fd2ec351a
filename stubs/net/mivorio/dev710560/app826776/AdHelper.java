package net.mivorio.dev710560.app826776;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which does not exist here: it loads no ad and leaves the screens'
 * ad layout (R.id.contentAdLayout) empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement)
	{
	}

	public static void refreshAds()
	{
	}
}
