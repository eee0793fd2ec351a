package net.mivorio.dev710560.app826776;

import android.net.Uri;

/** Tells the kinds of link apart for the web screens. */
public final class UriChecker
{
	private UriChecker()
	{
	}

	/** A link of the app's own scheme. */
	public static boolean isCustomScheme(Uri uri)
	{
		return "mivorio".equals(uri.getScheme());
	}

	/** A link the WebView loads itself. */
	public static boolean shouldLoadInWebView(Uri uri)
	{
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
	}

	/** The tel: link with everything but the dialable characters taken out. */
	public static Uri sanitizePhoneUri(Uri uri)
	{
		return Uri.parse("tel:" + Uri.encode(uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", "")));
	}

	public static String getDisplayString(Uri uri)
	{
		return uri.toString();
	}

	/** The URL with its escapes decoded, as a person reads it. */
	public static String formatForDisplay(String url)
	{
		return Uri.decode(url);
	}
}
