/*
 * Runs SetRingtoneService on an asset item and checks the chain it drives. The service inserts a
 * media store row, copies the asset's bytes into that row's output stream, broadcasts RINGTONE_SET
 * locally and makes the row the default ringtone. A minimal ContentProvider registered under the
 * media authority answers the insert with id 7. The output stream for that id is captured in
 * memory so the copied bytes can be compared with the asset itself.
 */
package net.mivorio.dev710560.app826776;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Prefix of the service's extras and broadcast actions.
	 */
	private static final String P = "net.mivorio.dev710560.app826776.SetRingtoneService.";

	/** The part of MediaStore that the service and RingtoneManager use. */
	public static class Media extends ContentProvider
	{
		/**
		 * Holds the values from the last insert, read by the asserts on path and ringtone flag.
		 */
		ContentValues inserted;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			inserted = values;
			// Always answers id 7, which matches the sound URI the test registers its output
			// stream under.
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public String getType(Uri uri)
		{
			// Every URI reports the same audio type.
			return "audio/mpeg";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void assetItemBecomesTheDefaultRingtone() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Media media = new Media();
		ShadowContentResolver.registerProviderInternal("media", media);
		// RingtoneManager asks for the type under the user-qualified authority.
		ShadowContentResolver.registerProviderInternal("0@media", media);
		// The insert appends 7 to whatever URI it gets, so the captured stream only fills if the
		// service inserts under EXTERNAL_CONTENT_URI.
		Uri sound = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Writes the service opens on that URI land in copy.
		shadowOf(app.getContentResolver()).registerOutputStream(sound, copy);
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent.getAction());
			}
		}, filter);

		AudioItem item = new AudioItem();
		item.uri = "tone.wav";
		// The bytes are compared with tone.wav at the assets root, matching the empty folder and
		// the item's uri.
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "")
				.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Local broadcasts are posted to the main looper, so it is idled before results is read.
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one broadcast is expected: RINGTONE_SET and no ERROR.
		assertEquals(List.of(P + "RINGTONE_SET"), results);
		assertEquals(Environment.DIRECTORY_RINGTONES, media.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals(Boolean.TRUE, media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		try (InputStream asset = app.getAssets().open("tone.wav"))
		{
			assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
		}
		// The default ringtone must point at the inserted row, the same id 7 URI.
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
