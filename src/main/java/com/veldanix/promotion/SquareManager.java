/*
 * Fetches a list of square video ads for this app, downloads the video of the next entry, and
 * plays it muted and looping in a rotated on-screen square that reports click and impression
 * events as JSON. FetchSquareAds must succeed first, because it sets squareWaterfall.
 * DownloadIfNecessary then fills nextSquareVideo, RequestSquare wraps it, and ShowSquare plays
 * whatever nextSquareVideo holds. Downloads run on two single-thread executors, and every result
 * reaches callers through resultHandler. While isSquareLoading or isWaterfallForSquareLoading is
 * set, a new request is dropped without a callback; onStop and onStart hide the square and show it
 * again across activity restarts.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SquareManager
{

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, so every
     * callback below runs on that thread.
     */
    Handler resultHandler = new Handler();
    /**
     * Being single-threaded, each executor runs its downloads one at a time, in the order they
     * were submitted.
     */
    ExecutorService executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();
    ExecutorService executorServiceDownloadWaterfallForSquare = Executors.newSingleThreadScheduledExecutor();

    private JSONLoader jsonLoader;
    private Activity activity;
    boolean isWaterfallForSquareLoading = false;
    private SquareView squareView = null;
    /**
     * Set before the download is submitted and cleared in each outcome branch; while set,
     * DownloadIfNecessary returns without ever calling its callback.
     */
    boolean isSquareLoading = false;

    /**
     * Index of the next waterfall entry to try; it is reloaded from SharedPreferences on each
     * DownloadIfNecessary call.
     */
    int waterfallIndex = 0;
    /**
     * Index of the entry whose fresh download last succeeded; it is not updated by the cache
     * fallbacks.
     */
    int squareDisplayedWaterfallIndex = 0;

    /**
     * Final and filled in place by each download; once playback starts, currentSquareVideo holds a
     * copy of it, so a later download doesn't change the ad that the shown square reports.
     */
    private final CustomSquare nextSquareVideo = new CustomSquare();
    /**
     * sendEvent reads the reported bundle, URL and waterfall name from this copy.
     */
    private CustomSquare currentSquareVideo = new CustomSquare();

    /**
     * Defaults for ShowSquare(callback); each full ShowSquare overwrites them with the square it
     * was given, so onStart shows it again in the same place.
     */
    private float x = 100;
    private float y = 100;
    private float width = 100;
    private float height = 100;
    private float rotation = 10;
    private float childWidth = 100;
    private float childHeight = 100;

    /**
     * Set only when FetchSquareAds succeeds; until then DownloadIfNecessary reports an error.
     */
    private Waterfall squareWaterfall;

    // VIDEO DISPLAYER
    private VideoDisplayer videoDisplayer;
    /**
     * Becomes true only after playback has started and the view still exists; HideSquare clears
     * it.
     */
    private boolean isShowingSquare = false;
    public boolean getIsShowingSquare(){return isShowingSquare;}

    public void setActivity(Activity _activity){this.activity = _activity;}

    /**
     * The displayer starts with an empty path; ShowSquare replaces it with one for the downloaded
     * file once its surface exists.
     */
    public SquareManager(Activity _activity)
    {
        activity = _activity;
        if(jsonLoader == null)
        {
            jsonLoader = new JSONLoader();
        }
        videoDisplayer = new VideoDisplayer("",activity);
    }



    /**
     * Downloads the video of the stored waterfall entry and posts nextSquareVideo itself, not a
     * copy, as the success result. A failed or timed-out download advances the index and falls
     * back to whatever file the downloader finds in its cache.
     */
    public void DownloadIfNecessary(DownloadCallback<CustomSquare> callback)
    {


        // The overlapping caller never hears back, so a caller waiting for this callback can
        // stall.
        if(isSquareLoading)
        {
            return;
        }

        if(squareWaterfall == null) {
            Log.d("waterfall", "waterfall does not exist");
            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
            return;

        }
        if(squareWaterfall.getApps().size() == 0)
        {
            Log.d("waterfall", "waterfall is empty");
            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
            return;
        }

        final SharedPreferences sharedPreferences =  activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
        // The index persists across app runs, so successive calls rotate through the entries: with
        // stored 1 this call tries entry 1 and stores 2.
        waterfallIndex = sharedPreferences.getInt("WaterfallSquareIndex",0);


        // Wraps around, and also covers a list that has shrunk: with 3 entries a stored 3 becomes
        // 0.
        if(waterfallIndex >= squareWaterfall.getApps().size() )
        {
            waterfallIndex = 0;
            Log.d("waterfall", "reset to first ad");
        }


        isSquareLoading = true;

        executorServiceDownloadVideo.execute(()->{

            // Reads the field on the executor thread, using the index fixed above.
            final Waterfall.AdData data = squareWaterfall.getApps().get(waterfallIndex);

            // The loops below find the entry by matching the returned file name against appBundle
            // + ".mp4".
            final VideoDownloader downloader = new VideoDownloader(activity, resultHandler, data.getVideoUrl(), data.getAppBundle(), "/square/video/");
            downloader.makeDownloadRequest(result -> {

                if(result instanceof Result.Success)
                {
                    Log.d("square waterfall", "downloaded or already in cache");
                    final File file = ((Result.Success<File>) result).data;
                    Log.d("path", file.getPath());

                    // For example, stored 2 gives squareDisplayedWaterfallIndex 2 and stores 3 for
                    // the next call, which wraps to 0 if there are only 3 entries.
                    squareDisplayedWaterfallIndex = waterfallIndex;
                    waterfallIndex++;
                    final SharedPreferences.Editor editor =  sharedPreferences.edit();
                    editor.putInt("WaterfallSquareIndex", waterfallIndex);
                    // commit writes synchronously, so the next call already reads the advanced
                    // index.
                    editor.commit();

                    isSquareLoading = false;
                    nextSquareVideo.file = file;
                    // The entry is found by file name, not by waterfallIndex; if no name matches,
                    // adData keeps the entry set by an earlier download.
                    for(int i = 0; i < squareWaterfall.getApps().size();i++) {
                        Log.d("CP bundle id", squareWaterfall.getApps().get(i).getAppBundle());
                        Log.d("CP bundle id", file.getName());

                        if (file.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4")){
                            Log.d("CP bundle id", squareWaterfall.getApps().get(i).getAppBundle());
                            nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                            break;
                        }
                    }
                    resultHandler.post(()-> callback.onComplete(new Result.Success<>(nextSquareVideo)));

                }

                if(result instanceof Result.Error)
                {
                    Log.d("square waterfall", "Download Failed");
                    // The failing entry is skipped next time even though nothing was played.
                    waterfallIndex++;
                    final SharedPreferences.Editor editor =  sharedPreferences.edit();
                    editor.putInt("WaterfallSquareIndex", waterfallIndex);
                    editor.commit();

                    // A cached file can belong to a different entry than the one that failed,
                    // which is why adData is matched again by name.
                    downloader.TryToRetrieveFileInCache(result_cache_error -> {

                        if (result_cache_error instanceof Result.Success) {

                            final File file = ((Result.Success<File>) result_cache_error).data;

                            for(int i = 0; i < squareWaterfall.getApps().size();i++) {
                                Log.d("CP bundle id", squareWaterfall.getApps().get(i).getAppBundle());
                                Log.d("CP bundle id", file.getName());

                                if (file.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4")){
                                    Log.d("CP bundle id", squareWaterfall.getApps().get(i).getAppBundle());
                                    nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                                    break;
                                }
                            }
                            nextSquareVideo.file = file;
                            isSquareLoading = false;

                            Log.d("path", file.getPath());

                            resultHandler.post(() -> callback.onComplete(new Result.Success<>(nextSquareVideo)));
                        }

                        if (result_cache_error instanceof Result.Error) {
                            isSquareLoading = false;
                            // Both the fresh download and the cache lookup failed, so the caller
                            // gets a bare Exception.
                            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                        }

                    });


                }

                // A timeout is handled exactly like an error: advance, persist, then try the
                // cache.
                if(result instanceof Result.TimeOut)
                {
                    Log.d("square waterfall", "Download timed out");
                    waterfallIndex++;
                    final SharedPreferences.Editor editor =  sharedPreferences.edit();
                    editor.putInt("WaterfallSquareIndex", waterfallIndex);
                    editor.commit();

                    downloader.TryToRetrieveFileInCache(result_cache_timeout -> {

                        if (result_cache_timeout instanceof Result.Success) {
                            final File file = ((Result.Success<File>) result_cache_timeout).data;
                            for(int i = 0; i < squareWaterfall.getApps().size();i++) {
                                Log.d("CP bundle id", squareWaterfall.getApps().get(i).getAppBundle());
                                Log.d("CP bundle id", file.getName());

                                if (file.getName().equals(squareWaterfall.getApps().get(i).getAppBundle() + ".mp4")){
                                    Log.d("CP bundle id", squareWaterfall.getApps().get(i).getAppBundle());
                                    nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                                    break;
                                }
                            }
                            nextSquareVideo.file = file;
                            isSquareLoading = false;

                            Log.d("path", file.getPath());
                            resultHandler.post(() -> callback.onComplete(new Result.Success<>(nextSquareVideo)));
                        }

                        if (result_cache_timeout instanceof Result.Error) {
                            isSquareLoading = false;
                            resultHandler.post(() -> callback.onComplete(new Result.Error<>(new Exception())));
                        }

                    });


                }

            });
        });
    }

    /**
     * Requests this package's square waterfall; only a success replaces squareWaterfall, and the
     * callback gets the downloader's result object unchanged in all three cases.
     */
    public void FetchSquareAds(DownloadCallback<Waterfall> callback)
    {

        // Overlapping calls are dropped without a callback, like in DownloadIfNecessary.
        if(isWaterfallForSquareLoading)
        {
            return;
        }

        isWaterfallForSquareLoading = true;

        executorServiceDownloadWaterfallForSquare.execute(()->{

            final String url = URLHelper.getWaterfallURL("square", activity.getPackageName());
            final WaterfallDownloader waterfallDownloader = new WaterfallDownloader(activity, resultHandler, url, "squareWaterfall", squareWaterfall,"/square/waterfall/");
            waterfallDownloader.makeWaterfallRequest(result -> {

                if(result instanceof Result.Success)
                {

                    Log.d("downloaded", "waterfall square downloaded or already in cache");
                    // Assigned before the callback is posted, so a DownloadIfNecessary started
                    // from that callback sees the new list.
                    squareWaterfall = ((Result.Success<Waterfall>) result).data;

                    isWaterfallForSquareLoading = false;
                    resultHandler.post(() -> callback.onComplete(result));
                }

                if(result instanceof Result.Error)
                {
                    Log.d("Fail", "waterfall square Download Failed");
                    isWaterfallForSquareLoading = false;
                    resultHandler.post(() -> callback.onComplete(result));
                }

                if(result instanceof Result.TimeOut)
                {
                    Log.d("TimeOut", "waterfall square Download failed");
                    isWaterfallForSquareLoading = false;
                    resultHandler.post(() -> callback.onComplete(result));
                }

            });
            Log.d("finished", " executorServiceDownloadWaterfallForSquare finished");

        });

    }

    /**
     * Uses the last geometry passed to the full overload, or the field defaults if none was passed
     * yet.
     */
    public void ShowSquare(final EventResultCallback eventCallback)
    {
        ShowSquare(x,y,width,height,rotation,eventCallback);
    }

    /**
     * Does nothing if a square is already showing or preparing, or the next video file is missing.
     * _rotation is in degrees.
     */
    public void ShowSquare(float _x, float _y, float _width, float _height, float _rotation, final EventResultCallback eventCallback)
    {

        if(isShowingSquare || squareView != null)
        {
            Log.d("CP Square","already showing square");
            return;
        }

        if(nextSquareVideo.file == null)
        {
            Log.d("CP Square","square video is null");
            return;
        }

        if(!nextSquareVideo.file.exists()) {
            Log.d("CP Square","Video does not exist");
            return;
        }

        // bounding box of the rotated square
        double radians = Math.toRadians(_rotation);
        // Axis-aligned size of the rotated rectangle. For 100x100 at 10 degrees, cos is about
        // 0.985 and sin about 0.174, so each side is about 98.5 + 17.4 = 115.9.
        float width_rotated = ((float)Math.abs(Math.cos(radians)) * _width) + (Math.abs((float)Math.sin(radians)) * _height);
        float height_rotated = ((float)Math.abs(Math.cos(radians)) * _height) + (Math.abs((float)Math.sin(radians)) * _width);

       // Moves the origin back by half the growth so the larger box stays centred on the unrotated
       // square: 100 - (115.9 - 100) / 2 gives about 92.1.
       float x_new = _x - ((width_rotated-_width)/2);
       float y_new = _y - ((height_rotated-_height)/2);

        Log.d("CP Square", "WIDHT + HEIGHT COS: " + (float)Math.cos(radians));
        Log.d("CP Square", "WIDHT + HEIGHT : SIN " + (float)Math.sin(radians));
        Log.d("CP Square", "WIDHT + HEIGHT : " + _width + " " + _height);
        Log.d("CP Square", "WIDHT + HEIGHT rotation : " + _rotation + " "+ height_rotated + " " + height_rotated);

        // The view receives both the bounding box and the unrotated child size, plus the angle.
        squareView = new SquareView(activity,x_new,y_new,width_rotated, height_rotated,_rotation,_width,_height);

        // Stored only after the view exists, so onStart can show it again with the same geometry.
        this.x = _x;
        this.y = _y;
        width = _width;
        height = _height;
        rotation = _rotation;
        this.childWidth = _width;
        this.childHeight = _height;

        squareView.VideoSurfaceAndImageViewSetup();
        // Clicks report the ad held by currentSquareVideo, which is copied only once playback is
        // ready.
        squareView.GetVideoView().setOnClickListener(v -> sendEvent(eventCallback, Unity3d.EventType.ClickSquare));

        // Player setup waits for the TextureView's SurfaceTexture, because the player needs a
        // Surface to render into.
        squareView.GetVideoView().setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                videoDisplayer = new VideoDisplayer(nextSquareVideo.file.getAbsolutePath(),activity);
                // Muted and looping; an IOException is only logged, and setup continues.
                try { videoDisplayer.SetupMediaPlayer(true); } catch (IOException e) { Log.d("CP Square","Video failed to setup"); e.printStackTrace(); }
                videoDisplayer.SquareSetup(new Surface(surface));

                Log.d("CP square", "Preparing video");
                // The prepared callback schedules the start 40 ms later on the view's thread
                // rather than starting at once.
                videoDisplayer.PrepareAndStartMediaPlayer(mp -> squareView.postDelayed(() -> {

                    // The copy is made before the null check, so it is taken even when the square
                    // was hidden while preparing.
                    currentSquareVideo = new CustomSquare();
                    currentSquareVideo.file = nextSquareVideo.file;
                    currentSquareVideo.adData = nextSquareVideo.adData;
                    // A null view means HideSquare ran during preparation, so playback is not
                    // started.
                    if(squareView == null) {return;}
                    mp.start();
                    // Blocks the thread running this runnable for 40 ms after start.
                    try { Thread.sleep(40); } catch (InterruptedException e) { e.printStackTrace(); }

                    // Checked again after the wait, so an impression is sent only while the view
                    // still exists.
                    if (squareView != null)
                    {
                        squareView.SetSquarePosition(0,0,0);
                        isShowingSquare = true;
                        Log.d("CP square", "Displaying video");
                        sendEvent(eventCallback, Unity3d.EventType.ImpressionSquare);
                    }
                }, 40));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself; no
                // rendering may follow.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

    }

    /**
     * Builds the event JSON through jsonLoader and hands it to the callback; with a null callback
     * nothing is sent. The timestamp is UTC but carries no zone suffix.
     */
    private void sendEvent(EventResultCallback eventCallback, Unity3d.EventType eventType) {

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String formattedDate = simpleDateFormat.format(new Date());
        final String packageName = activity.getPackageName();

        Log.d("CP android", "sendEvent: " + "Square");
        Log.d("CP android", "onEventResultCallback is null : " + Boolean.toString(eventCallback == null));


            if (eventCallback != null) {
                String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The argument order matters to NativeData: event name, ANDROID_ID, package,
                // bundle, video URL, time, bundle again, "Square", waterfall name.
                eventCallback.OnResult(jsonLoader.getJsonFromEvent(new EventResultCallback.NativeData(
                        eventType.toString(), android_id, packageName, currentSquareVideo.adData.getAppBundle(),
                        currentSquareVideo.adData.getVideoUrl(), formattedDate, currentSquareVideo.adData.getAppBundle(),"Square",currentSquareVideo.adData.getWaterfallName())));
                Log.d("CP android", "sendEvent: " + "Square");
            }


    }

    /**
     * Releases the player before removing the view. It acts while a square is showing or its
     * video is still preparing.
     */
    public void HideSquare()
    {
        if(isShowingSquare || squareView != null)
        {
            Log.d("CP Square","mediaPlayer is released");
            if(videoDisplayer != null)
            {
                videoDisplayer.ReleaseMediaPlayer();
                // Nulling it makes later ReleaseVideoDisplayer calls skip it; the next surface
                // creates a fresh displayer.
                videoDisplayer = null;
            }
            squareView.HideSquare();
            // Clearing the view lets a pending prepared callback see that the square was hidden.
            squareView = null;
            isShowingSquare = false;

        }
    }




    /**
     * Calls onLoadCallback only on success; failures are only logged, so the caller gets no
     * callback then.
     */
    public void RequestSquare(final SimpleCallback onLoadCallback)
    {
        DownloadIfNecessary(result -> {
            if(result instanceof Result.Success)
            {
                Log.d("Square", "waterfall square downloaded or already in cache");
                try {
                    SetSquareVideo(((Result.Success<CustomSquare>) result).data.file);
                    // Still runs when SetSquareVideo finds no file, because that case only logs;
                    // ShowSquare then returns at its own exists check.
                    onLoadCallback.OnCallback();
                }
                catch (IOException e) { e.printStackTrace(); }
            }

            if(result instanceof Result.Error)
            {
                Log.d("Square", "waterfall square Download Failed");
            }

            if(result instanceof Result.TimeOut)
            {
                Log.d("Square", "waterfall square Download failed");
            }

        });
    }

    /**
     * A missing file leaves nextSquareVideo.file unchanged.
     */
    private void SetSquareVideo(File _squareVideo) throws IOException
    {
        if(_squareVideo.exists()) {
            nextSquareVideo.file = _squareVideo;
        }
        else {
            Log.e("CP Square", "Square does not exist");
        }
    }

    /**
     * Releases the player but keeps the reference, unlike HideSquare.
     */
    private void ReleaseVideoDisplayer()
    {
        if(videoDisplayer != null)
        {
            videoDisplayer.ReleaseMediaPlayer();
        }
    }

    /**
     * Written by onStop and read by onStart; it stays as set until the next onStop.
     */
    public boolean shouldShowSquareWhenActivityRestarted = false;

    /**
     * The flag must be read before HideSquare clears isShowingSquare; a square still preparing is
     * shown again too. The second release inside HideSquare is harmless because
     * ReleaseMediaPlayer does nothing once the player is null.
     */
    public void onStop()
    {
        ReleaseVideoDisplayer();
        shouldShowSquareWhenActivityRestarted = getIsShowingSquare() || squareView != null;
        HideSquare();
    }
    /**
     * Events from a square shown again here go only to this logging callback, not to the caller's
     * original EventResultCallback.
     */
    public void onStart()
    {
        if(shouldShowSquareWhenActivityRestarted)
        {
            ShowSquare(result -> Log.d("CP Square","Square is shown"));
        }
    }
}
