/*
 * Holds the state and helpers that the downloaders share: subclasses set extension and use the
 * timeouts and handler when they fetch. Results are never handed over directly. notifyResult posts
 * each callback onto the given handler, so the callback runs on that handler's thread.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

/**
 * Base of the downloaders: where a file comes from and goes to, the timeouts in milliseconds, and
 * the handler on which results reach their callbacks.
 */
public class Downloader {
    protected Context context;
    protected Handler resultHandler;
    protected String url;
    protected String filename;
    protected String subFolder;
    protected String extension = "";
    protected ExecutorService executor_download;

    protected int connectTimeout = 5000;
    protected int chunkTimeout = 5000;
    protected int downloadTimeout = 30000;

    public Downloader(Context _context, Handler handler, String _url, String _filename, String _subFolder) {
        context = _context;
        resultHandler = handler;
        url = _url;
        filename = _filename;
        subFolder = _subFolder;
    }

    /**
     * Posts the callback instead of calling it, so it runs later on the handler's looper thread
     * even when the download ran on another thread.
     */
    protected <T> void notifyResult(final Result<T> result, final DownloadCallback<T> callback, final Handler handler) {
        handler.post(() -> callback.onComplete(result));
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network. Callers can then
     * fail at once instead of waiting out a connect timeout.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
