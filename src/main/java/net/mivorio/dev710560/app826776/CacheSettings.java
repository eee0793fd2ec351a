package net.mivorio.dev710560.app826776;

import android.os.Environment;

import java.io.File;

/**
 * Audio cache settings. Caching, keeping cached files and caching queued items again are all on
 * wherever external storage is mounted; the cache folder is the app's own folder there.
 */
public final class CacheSettings
{
    private CacheSettings()
    {
    }

    public static boolean isCacheAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSaveLocalFilesEnabled()
    {
        return isCacheAvailable();
    }

    public static boolean isAutoCacheEnabled()
    {
        return isCacheAvailable();
    }

    public static String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev710560.app826776/files/audio_cache").getPath();
    }
}
