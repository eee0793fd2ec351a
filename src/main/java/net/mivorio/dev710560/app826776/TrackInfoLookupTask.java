package net.mivorio.dev710560.app826776;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (MetadataFetchTask, AssetMetadataTask, StreamMetadataTask): each
 * runs off the main thread and reports on it. The audio screens keep the running one in a field and
 * cancel it; a cancelled lookup reports nothing.
 */
abstract class TrackInfoLookupTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
