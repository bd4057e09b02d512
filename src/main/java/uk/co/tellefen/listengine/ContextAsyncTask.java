/*
 * Keeps a Context fixed at construction and sends AsyncTask's background call on to the subclass's
 * runInBackground, with the arguments and result unchanged.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask that keeps the Context it was made for; subclasses do their work in runInBackground.
 */
public abstract class ContextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected final Context context;

    public ContextAsyncTask(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    protected abstract Result runInBackground(Params... params);

    /**
     * Final, so every subclass does its background work in runInBackground and cannot bypass it.
     */
    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        return runInBackground(params);
    }
}
