/*
 * Keeps the last interstitial waterfall that was fetched successfully and shows one entry per
 * display. The position is stored in the "WaterfallPreferences" store, so the rotation survives
 * restarts. A display is asynchronous: the download runs on a single background thread, its result
 * comes back through the handler, and the screen is opened from there, with a cached file used
 * when the download fails. FetchInterstitialAds must have succeeded before a display can do
 * anything but report an error.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.veldanix.promotion.Unity3d.EventResultCallback;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the interstitial waterfall and shows its videos in turn, full screen, in
 * InterstitialActivity. Results reach their callbacks on the thread that built this manager.
 */
public class PromotionManager {

    /**
     * Handler() binds to the current thread's looper, so the manager has to be built on a thread
     * that has one.
     */
    Handler resultHandler = new Handler();
    /**
     * With a single thread, video downloads run one at a time, in the order they were submitted.
     */
    ExecutorService executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();

    private final Activity activity;
    private Waterfall interstitialWaterfall;

    public PromotionManager(Activity _activity) {
        activity = _activity;
    }

    /**
     * Every result is forwarded; a Success also replaces the waterfall that the videos come from.
     */
    public void FetchInterstitialAds(final DownloadCallback<Waterfall> callback) {
        final String url = URLHelper.getWaterfallURL("interstitial", activity.getPackageName());
        // The current waterfall is passed in as well; it is null until the first successful fetch.
        new WaterfallDownloader(activity, resultHandler, url, "interstitialWaterfall", interstitialWaterfall, "/interstitial/waterfall/")
                .makeWaterfallRequest(result -> {
                    // Error and TimeOut leave the previous waterfall in place, so a list fetched
                    // earlier keeps being used.
                    if (result instanceof Result.Success) {
                        interstitialWaterfall = ((Result.Success<Waterfall>) result).data;
                    }
                    callback.onComplete(result);
                });
    }

    /**
     * Takes the entry at WaterfallInterIndex, advances the stored index (wrapping like the
     * square's), and opens the screen on its video, downloaded or from the cache. downloadResult
     * gets Success once the screen is opened, or the download's Error or TimeOut.
     */
    public void DownloadIfNecessaryAndDisplayVideo(final EventResultCallback eventCallback, final DownloadCallback downloadResult) {
        // Even with nothing to show, the error is posted instead of being delivered at once, so
        // downloadResult always runs on the handler's thread.
        if (interstitialWaterfall == null || interstitialWaterfall.getApps().size() == 0) {
            Log.d("CP Inter", "interstitial waterfall is missing or empty");
            resultHandler.post(() -> downloadResult.onComplete(new Result.Error<>(new Exception("no interstitial waterfall"))));
            return;
        }

        final SharedPreferences sharedPreferences = activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
        int waterfallIndex = sharedPreferences.getInt("WaterfallInterIndex", 0);
        // The stored index only ever grows, so it wraps here once it passes the end. With 3 apps
        // and a stored value of 3, entry 0 is shown and 1 is stored.
        if (waterfallIndex >= interstitialWaterfall.getApps().size()) {
            waterfallIndex = 0;
        }
        final Waterfall.AdData data = interstitialWaterfall.getApps().get(waterfallIndex);
        // The next index is committed before the video is fetched, so a failed download still
        // moves the rotation on to the next entry.
        sharedPreferences.edit().putInt("WaterfallInterIndex", waterfallIndex + 1).commit();

        // makeDownloadRequest blocks while it downloads, so it runs on the background thread. Its
        // callback arrives later on resultHandler's thread.
        executorServiceDownloadVideo.execute(() -> {
            // The cache file is named after the app bundle, so two entries with the same bundle
            // share one cached video.
            final VideoDownloader downloader = new VideoDownloader(activity, resultHandler, data.getVideoUrl(), data.getAppBundle(), "/interstitial/video/");
            downloader.makeDownloadRequest(result -> {
                if (result instanceof Result.Success) {
                    DisplayVideo(((Result.Success<File>) result).data, data, eventCallback, downloadResult);
                    return;
                }
                // A failed download falls back to a copy already in the cache. Only when that copy
                // is missing as well is the download's own Error or TimeOut reported, not the
                // cache miss.
                downloader.TryToRetrieveFileInCache(cached -> {
                    if (cached instanceof Result.Success) {
                        DisplayVideo(((Result.Success<File>) cached).data, data, eventCallback, downloadResult);
                    } else {
                        downloadResult.onComplete(result);
                    }
                });
            });
        });
    }

    /**
     * Passes the event callback and the entry to the screen through its static fields before
     * starting it, because they are not part of the Intent. Success is reported as soon as the
     * activity is started, not when the video plays.
     */
    private void DisplayVideo(File file, Waterfall.AdData data, EventResultCallback eventCallback, DownloadCallback downloadResult) {
        InterstitialActivity.eventCallback = eventCallback;
        InterstitialActivity.adData = data;
        Intent intent = new Intent(activity, InterstitialActivity.class);
        intent.putExtra(InterstitialActivity.EXTRA_VIDEO_PATH, file.getAbsolutePath());
        activity.startActivity(intent);
        downloadResult.onComplete(new Result.Success<>(file));
    }
}
