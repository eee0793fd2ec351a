/*
 * Saves one registered cache index on the IntentService worker thread, with the service in the
 * foreground and a sync notification meanwhile. It reports SAVED or ERROR by local broadcast.
 * startForeground is shared with AudioCacheUpdater, which passes its own notification id.
 */
package net.mivorio.dev710560.app826776;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME (see {@link AudioCacheService#getCache}) to that
 * file in the app's private files. Broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on AudioCacheService's
     * notification channel.
     */
    static void startForeground(Service service, int id)
    {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on every start request, before super queues the intent for onHandleIntent, so the
        // service is in the foreground as startForegroundService requires.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR stays the result both when no map is registered under the name and when the write
        // fails.
        String result = "ERROR";
        if (cache != null)
        {
            try
            {
                cache.write(this, fileName);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("net.mivorio.dev710560.app826776.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only FILENAME goes back, not all the request's extras.
        reply.putExtra("net.mivorio.dev710560.app826776.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
