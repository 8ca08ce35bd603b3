package com.raldebex.city.utils;

import android.os.AsyncTask;

/**
 * A background task that reads or writes the local database.
 */
public abstract class AsyncTaskIO<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
