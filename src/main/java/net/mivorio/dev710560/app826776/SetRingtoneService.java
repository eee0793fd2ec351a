/*
 * Each intent is handled on the IntentService worker thread, one at a time, in a fixed order: pick
 * the folder and flag for the type, insert a MediaStore row, copy the bytes into it, then set the
 * default. Any exception along the way replaces the result with ERROR. The reply goes out through
 * the local broadcast manager in either case.
 */
package net.mivorio.dev710560.app826776;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist item the default sound of a RingtoneManager type (AUDIO_ITEM, AUDIO_FOLDER,
 * RINGTONE_TYPE). The item's file, an asset under the folder or its file in the audio cache, is
 * copied to the shared Ringtones, Notifications or Alarms folder through MediaStore and set through
 * RingtoneManager. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only the catch block changes this, so exactly one reply is broadcast per intent.
        String result = "RINGTONE_SET";
        try
        {
            AudioItem item = intent.getParcelableExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_ITEM");
            String uri = item.uri;
            String folder = intent.getStringExtra("net.mivorio.dev710560.app826776.SetRingtoneService.AUDIO_FOLDER");
            // Any type other than notification or alarm keeps the ringtone folder and the
            // IS_RINGTONE flag.
            int type = intent.getIntExtra("net.mivorio.dev710560.app826776.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            String name = Uri.parse(uri).getLastPathSegment();
            String directory = Environment.DIRECTORY_RINGTONES;
            String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION)
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            }
            else if (type == RingtoneManager.TYPE_ALARM)
            {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(flag, true);
            File file = null;
            // From Android Q on, MediaStore places the file itself under RELATIVE_PATH and the
            // bytes are written through the returned Uri. On older versions the file path goes
            // into DATA and the file is written directly, after its folder is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
            }
            // The returned row Uri serves as the output target on Q and later, and as the sound
            // passed to RingtoneManager.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // An asset is copied from the app, any other item from its cached file.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? uri : folder + "/" + uri)
                    : new FileInputStream(new File(CacheSettings.getCacheDirectory(), AudioCacheMap.generateFileName(uri)));
                 OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(sound))
            {
                // Bytes are copied in 8 KiB chunks until read returns -1. For an asset the path is
                // the uri, prefixed with the folder and "/" unless the folder is null or empty.
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) >= 0; )
                {
                    out.write(buffer, 0, count);
                }
            }
            // Runs only after both streams have been closed by try-with-resources, so the default
            // points at a complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failed insert, a missing source file and a failed copy all end here, with no
            // broadcast of RINGTONE_SET.
            result = "ERROR";
        }
        Intent reply = new Intent("net.mivorio.dev710560.app826776.SetRingtoneService." + result);
        // Every category of the intent must appear in a receiver's filter, so listeners must
        // register their filter with CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
