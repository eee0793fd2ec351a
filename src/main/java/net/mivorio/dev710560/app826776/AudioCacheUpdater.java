package net.mivorio.dev710560.app826776;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY = source URI, PATH = file) in the cache index stored under
 * AUDIO_CACHE_FILENAME, which need not be the current one. Uses the map registered under that name,
 * else the stored file, else a new map, and writes it back. Broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.KEY");
        String path = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.PATH");
        String result = "SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
            {
                cache = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            }
            cache.setFileName(key, new File(path).getName());
            cache.setInCache(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(this, fileName);
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent("net.mivorio.dev710560.app826776.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
