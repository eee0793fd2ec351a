package net.mivorio.dev710560.app826776;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources of the current theme, or of another theme such as the toolbar's. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The colour the theme gives the attribute. */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The resource the theme gives the attribute, or 0. */
	public static int getResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int theme)
	{
		return new ContextThemeWrapper(context, theme);
	}

	public static int getPrimaryTextColor(Context context)
	{
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the fallback where it has none. */
	public static int getSecondaryTextColor(Context context, int fallback)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
