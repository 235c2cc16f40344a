package com.mivorio.dev658544.app960989;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the "Track info" dialog. The screens hold the running one
 * in a single field and only ever cancel it; a cancelled task reports nothing to its listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
