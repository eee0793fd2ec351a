/*
 * Loads one stored cache index on the IntentService worker thread and registers it. It reports the
 * outcome by a local broadcast whose action ends in the result.
 */
package net.mivorio.dev710560.app826776;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index stored under FILENAME and registers it with
 * {@link AudioCacheService#registerCache}. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("net.mivorio.dev710560.app826776.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so its catch must come first to tell a
            // missing file from a broken one.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            result = "ERROR";
        }
        Intent reply = new Intent("net.mivorio.dev710560.app826776.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get FILENAME and MERGE_AND_DELETE back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
