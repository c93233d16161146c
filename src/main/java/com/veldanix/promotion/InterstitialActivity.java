/*
 * Ties the MediaPlayer's life to the SurfaceView's surface. The player is set up in onCreate,
 * prepared once when the surface first appears, detached when the surface goes away and started
 * again when it returns. The static eventCallback and adData must be set before the activity
 * starts, because sendEvent reads them for every impression and click. Closing releases the
 * player, finishes the activity and then fires the shared close callback.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldanix.promotion.Unity3d.EventResultCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The full-screen interstitial: plays the video with sound on a SurfaceView, reports its
 * impression and clicks, and calls CallbackHandler's onPromoClosed when the player closes it.
 * PromotionManager sets the static fields before it opens the screen.
 */
public class InterstitialActivity extends Activity {
    /**
     * Intent extra that carries the absolute path of the video file to play.
     */
    public static final String EXTRA_VIDEO_PATH = "com.veldanix.VIDEO_PATH";

    /**
     * These fields are static, so the opener can hand them over without the Intent. They keep the
     * values set last until they are overwritten.
     */
    static EventResultCallback eventCallback;
    static Waterfall.AdData adData;

    private VideoDisplayer videoDisplayer;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Stops a second prepare from starting when the surface is recreated before preparation has
     * finished. Nothing resets it, so preparation starts at most once per activity.
     */
    private boolean isPreparing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial);

        videoDisplayer = new VideoDisplayer(getIntent().getStringExtra(EXTRA_VIDEO_PATH), this);
        // A setup failure is only logged, and the screen still opens.
        try { videoDisplayer.SetupMediaPlayer(false); } catch (IOException e) { Log.d("CP Inter", "Video failed to setup: " + e); }

        SurfaceView surfaceView = findViewById(R.id.interstitial_video);
        // Each tap on the video reports ClickInterstitial; sendEvent does nothing when no event
        // callback was set.
        surfaceView.setOnClickListener(v -> sendEvent(Unity3d.EventType.ClickInterstitial));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // A surface that comes back after being destroyed reuses the prepared player. Only
                // the first surface starts preparation, and the impression is sent only when that
                // preparation completes, so it is reported once per activity.
                if (videoDisplayer.isPrepared()) {
                    videoDisplayer.StartMediaPlayer(holder);
                } else if (!isPreparing) {
                    isPreparing = true;
                    videoDisplayer.PrepareAndStartMediaPlayer(mp -> {
                        // Runs when preparation completes and uses the holder of the surface that
                        // started it.
                        videoDisplayer.InterstitialSetup(holder);
                        sendEvent(Unity3d.EventType.ImpressionInterstitial);
                    });
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared so that onResume does not restart playback on a surface that no longer
                // exists.
                surfaceHolder = null;
                videoDisplayer.RemoveDisplayer();
            }
        });

        findViewById(R.id.interstitial_close).setOnClickListener(v -> {
            // The player is released before the activity finishes. onPromoClosed runs after
            // finish() has been requested, and it is read from CallbackHandler at click time.
            videoDisplayer.ReleaseMediaPlayer();
            finish();
            if (CallbackHandler.getInstance().onPromoClosed != null) {
                CallbackHandler.getInstance().onPromoClosed.OnCallback();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses whenever the activity leaves the foreground. onResume restarts it only
        // when the player is prepared and a surface is still attached.
        videoDisplayer.PauseMediaPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoDisplayer.isPrepared() && surfaceHolder != null) {
            videoDisplayer.StartMediaPlayer(surfaceHolder);
        }
    }

    /**
     * The same event JSON as the square's, with "Interstitial" as its format.
     */
    private void sendEvent(Unity3d.EventType eventType) {
        // Without a callback no event is built, so neither the date nor the device id is read.
        if (eventCallback == null) {
            return;
        }
        // Timestamps are written in UTC to the second, with no zone suffix. The US locale keeps
        // the digits ASCII on every device.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The app bundle fills both destination fields, the video URL goes in as the image value,
        // and the waterfall name goes in as the last field. adData must be non-null by the time
        // this line runs.
        eventCallback.OnResult(new JSONLoader().getJsonFromEvent(new EventResultCallback.NativeData(
                eventType.toString(), android_id, getPackageName(), adData.getAppBundle(), adData.getVideoUrl(),
                simpleDateFormat.format(new Date()), adData.getAppBundle(), "Interstitial", adData.getWaterfallName())));
    }
}
