package net.mivorio.dev710560.app826776;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
			// As on a device, the audio screens' binds reach the running services.
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("net.mivorio.dev710560.app826776.audio.action.START", null, app, AudioService.class),
					new ComponentName(app, AudioService.class), Robolectric.buildService(AudioService.class).create().get().onBind(null));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
					new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
			list.performItemClick(list.getChildAt(position), position, position);
			Intent next = shadowOf(launcher).getNextStartedActivity();
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity opened = Robolectric.buildActivity(screen, next).setup().get();
			// The work the screen starts runs as it would on a device (its playlist manager, for one).
			for (Intent work; (work = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
			{
				Class<?> service = Class.forName(work.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(service))
					Robolectric.buildIntentService(service.asSubclass(IntentService.class), work).create().handleIntent();
			}
			show(opened, screen.getSimpleName());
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
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
