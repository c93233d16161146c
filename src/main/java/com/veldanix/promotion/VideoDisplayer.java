/*
 * Wraps one MediaPlayer: it sets audio attributes, mute, looping and source, attaches a Surface or
 * SurfaceHolder, prepares asynchronously and releases. For a square the order is SetupMediaPlayer,
 * then SquareSetup, then PrepareAndStartMediaPlayer, and finally ReleaseMediaPlayer. Release sets
 * the player to null, after which only the null-checking methods may be called.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public class VideoDisplayer {

    /**
     * A single player is created with the instance and never replaced, so an instance cannot be
     * reused after release.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private String url = "";
    /**
     * Only InterstitialSetup sets this flag; the square path never does.
     */
    private boolean isPrepared = false;
    private Activity activity;
    private long currentPosition = 4000;


    public VideoDisplayer(String _url, Activity _activity)
    {
        url = _url;
        activity = _activity;
    }

    public void SetupVideoDisplayer(String _url, Activity _activity)
    {
        url = _url;
        activity = _activity;
    }

    /**
     * setDataSource uses the path given at construction and must come before preparing; the audio
     * attributes apply only on API 21 and above.
     */
    public void SetupMediaPlayer(boolean isMuted) throws IOException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();

            mediaPlayer.setAudioAttributes(attributes);
        }

        if(isMuted)
        {
            mediaPlayer.setVolume(0,0);
        }
        mediaPlayer.setLooping(true);
        mediaPlayer.setDataSource(url);
    }

    /**
     * Starts the player before attaching the holder and marks it prepared without calling prepare
     * here.
     */
    public void InterstitialSetup(SurfaceHolder _sh)
    {
        isPrepared = true;
        mediaPlayer.start();
        mediaPlayer.setDisplay(_sh);
    }

    public void SquareSetup(Surface surface)
    {
        mediaPlayer.setSurface(surface);
    }

    /**
     * The listener is set before prepareAsync so the prepared event cannot be missed.
     */
    public void PrepareAndStartMediaPlayer(MediaPlayer.OnPreparedListener onPrep)
    {
        mediaPlayer.setOnPreparedListener(onPrep);
        mediaPlayer.prepareAsync();
    }

    /**
     * A second call does nothing, because the player is already null.
     */
    public void ReleaseMediaPlayer()
    {
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void StopMediaPlayer()
    {
        mediaPlayer.stop();
    }

    /**
     * Returns the player to its idle state while keeping the same instance.
     */
    public void ResetMediaPlayer()
    {
        if(mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    public void StartMediaPlayer(SurfaceHolder sh)
    {
        mediaPlayer.setDisplay(sh);
        mediaPlayer.start();
    }

    public void PauseMediaPlayer()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.pause();
        }
    }

    public boolean isPrepared()
    {
        return isPrepared;
    }

    public void RemoveDisplayer() {
        if(mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
