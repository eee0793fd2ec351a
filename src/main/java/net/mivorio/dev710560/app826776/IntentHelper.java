package net.mivorio.dev710560.app826776;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that open links outside the app. */
public final class IntentHelper
{
	private IntentHelper()
	{
	}

	/** Views the URL in another app; throws ActivityNotFoundException when none takes it. */
	public static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** An intent that sends a message to the address of an sms: or smsto: link. */
	public static Intent createIntent(Uri uri, String scheme)
	{
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/** Opens a link of the app's own scheme; false when no app takes it. */
	public static boolean openCustomUri(Activity activity, Uri uri)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}
}
