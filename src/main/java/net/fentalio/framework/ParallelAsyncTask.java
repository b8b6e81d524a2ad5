package net.fentalio.framework;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool, so tasks run side by side.
 */
@SuppressWarnings("deprecation")
public abstract class ParallelAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R>
{
    /**
     * Runs with no params (doInBackground gets null).
     */
    @SuppressWarnings("unchecked")
    public final AsyncTask<P, Pr, R> execute()
    {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, (P[]) null);
    }
}
