package net.mivorio.dev710560.app826776;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app as Android would: launches the launcher screen, prints the texts on it and writes
 * target/launcher.png. With -Dopen=N it then taps entry N and does the same for that screen.
 * Run: mvn -q test -Dtest=StartApp [-Dopen=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(launcher, "launcher");
		String open = System.getProperty("open");
		if (open != null && !open.isEmpty())
		{
			ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
			int position = Integer.parseInt(open);
			list.performItemClick(list.getChildAt(position), position, position);
			Intent next = shadowOf(launcher).getNextStartedActivity();
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			AudioService audio = Robolectric.buildService(AudioService.class).create().get();
			AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
			handAudioServices(launcher, audio, cache);
			Activity activity = Robolectric.buildActivity(screen, next).setup().get();
			runStartedServices(activity, audio, cache);
			show(activity, screen.getSimpleName());
		}
	}

	/** Robolectric creates no bound service by itself: hands the audio screens' bindings these services. */
	static void handAudioServices(Context context, AudioService audioService, AudioCacheService cacheService)
	{
		ShadowApplication app = shadowOf((Application) context.getApplicationContext());
		Intent audio = new Intent("net.mivorio.dev710560.app826776.audio.action.START", null, context, AudioService.class);
		app.setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(), audioService.onBind(audio));
		Intent cache = new Intent(context, AudioCacheService.class);
		app.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), cacheService.onBind(cache));
	}

	/**
	 * Robolectric only records started services: hands each started intent to the running service of its class,
	 * or runs its intent service (the playlist managers, the downloader), as Android would, until none is left.
	 */
	static void runStartedServices(Context context, Service... running) throws ClassNotFoundException
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf((Application) context.getApplicationContext()).getNextStartedService()) != null; )
		{
			Class<?> cls = Class.forName(started.getComponent().getClassName());
			// Robolectric lists bindings too: the cache service's binding has no action, AudioService's START only starts.
			for (Service service : running)
				if (service.getClass() == cls && started.getAction() != null)
					service.onStartCommand(started, 0, 1);
			if (IntentService.class.isAssignableFrom(cls))
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), started).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void show(Activity activity, String name) throws Exception
	{
		System.out.println("== " + name + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root);
		if (activity instanceof Website615311 || activity instanceof Website615312)
			System.out.println("page: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/" + name + ".png");
	}

	private static void print(View view)
	{
		// A list shows only the rows that fit: its entries come from its adapter.
		if (view instanceof ListView)
		{
			for (int i = 0; i < ((ListView) view).getCount(); i++)
				System.out.println("  " + ((ListView) view).getItemAtPosition(i));
			return;
		}
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
