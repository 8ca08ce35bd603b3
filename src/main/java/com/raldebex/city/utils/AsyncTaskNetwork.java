package com.raldebex.city.utils;

import android.os.AsyncTask;

/**
 * A background task that talks to the servers.
 */
public abstract class AsyncTaskNetwork<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
