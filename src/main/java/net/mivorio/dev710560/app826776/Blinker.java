package net.mivorio.dev710560.app826776;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second, on the main thread, from start() until stop(). */
public class Blinker
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public Blinker(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	public void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
