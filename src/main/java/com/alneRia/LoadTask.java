package com.alneRia;

import android.os.AsyncTask;

/**
 * A background read of a track's info; the screens keep one running at a time and cancel it.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
