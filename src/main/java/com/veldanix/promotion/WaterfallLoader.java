/*
 * Wraps one waterfall request in a listener interface and tracks whether the request is still
 * running. load passes a handler on the main looper and no previous waterfall. A Success that
 * carries null data is reported as an ERROR failure.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads the interstitial waterfall through WaterfallDownloader and reports it to a listener.
 */
public class WaterfallLoader {
    /**
     * Failure codes passed to onWaterfallFailedToLoad: TIMEOUT for a TimeOut result, ERROR for
     * anything else.
     */
    public static final int ERROR = 1;
    public static final int TIMEOUT = 2;

    public interface Listener {
        void onWaterfallLoaded(Waterfall waterfall);
        void onWaterfallFailedToLoad(int code);
    }

    private final Context context;
    private final String url;
    private final Listener listener;
    private boolean isLoading = false;

    public WaterfallLoader(Context _context, String _url, Listener _listener) {
        context = _context;
        url = _url;
        listener = _listener;
    }

    public boolean IsLoading() {
        return isLoading;
    }

    public void load() {
        // Set before the request starts and cleared first thing in its result callback.
        isLoading = true;
        new WaterfallDownloader(context, new Handler(Looper.getMainLooper()), url, "interstitialWaterfall", null, "/interstitial/waterfall/")
                .makeWaterfallRequest(result -> {
                    isLoading = false;
                    if (result instanceof Result.Success && ((Result.Success<Waterfall>) result).data != null) {
                        listener.onWaterfallLoaded(((Result.Success<Waterfall>) result).data);
                    } else {
                        listener.onWaterfallFailedToLoad(result instanceof Result.TimeOut ? TIMEOUT : ERROR);
                    }
                });
    }
}
