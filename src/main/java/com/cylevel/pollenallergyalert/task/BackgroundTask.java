package com.cylevel.pollenallergyalert.task;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
