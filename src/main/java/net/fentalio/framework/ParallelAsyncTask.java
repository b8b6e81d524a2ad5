/*
 * Runs doInBackground on a worker from a pool shared by all tasks, then hands its result to
 * onPostExecute through the main looper. execute calls onPreExecute before queueing the work, so
 * that hook has finished before the worker starts.
 */
package net.fentalio.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task run on a shared thread pool, so tasks run side by side: onPreExecute on the
 * calling thread, doInBackground on a worker, onPostExecute on the main thread.
 */
public abstract class ParallelAsyncTask<P, Pr, R>
{
    /**
     * A cached pool makes a new thread for a task when none is idle, so any number of tasks can
     * run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected abstract R doInBackground(P[] params);

    protected void onPreExecute()
    {
    }

    protected void onPostExecute(R result)
    {
    }

    /**
     * Runs the runnable on the main thread.
     */
    protected void runOnMainThread(Runnable runnable)
    {
        // Posts even when called on the main thread, so the runnable always runs later, never
        // inside this call.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SafeVarargs
    public final ParallelAsyncTask<P, Pr, R> execute(P... params)
    {
        onPreExecute();
        EXECUTOR.execute(() -> {
            // An exception thrown here ends the worker's run, so no result is posted and
            // onPostExecute is not called.
            R lResult = doInBackground(params);
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(lResult));
        });
        return this;
    }
}
