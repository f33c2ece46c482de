package com.probe.app.util;

import android.os.AsyncTask;

/**
 * Base of the benchmark tasks: the work goes in runWork, a timed unit of it in sample (see
 * AppUtils.runTimed and measureMedian), and a failure is kept as a message that ends the run.
 */
public abstract class BenchmarkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** "" while the run has no error; set from the worker thread, read on the UI thread. */
    private volatile String message = "";

    /** The background work; not generic, so raw subclasses can override it. */
    protected Void runWork(Void... params) {
        return null;
    }

    /** Runs sample i and returns the amount of work it did. */
    public float sample(int i) {
        return 0;
    }

    @Override
    protected Result doInBackground(Params... params) {
        runWork();
        return null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    public void setError(Exception e) {
        String text = e.getMessage();
        message = text == null || text.isEmpty() ? e.toString() : text;
    }

    /** Publishes the percent done as an Integer[], which onProgressUpdate receives. */
    @SuppressWarnings("unchecked")
    public void reportProgress(Integer percent) {
        publishProgress((Progress[]) new Integer[] { percent });
    }
}
