/*
 * Resolves one video to a local file: the cache file is returned when it exists, and otherwise the
 * video is downloaded. The download blocks the calling thread and writes to a temporary file
 * beside the target. That file is renamed only after the stream ends, so a partial download never
 * appears under the final name. Every path ends in exactly one notifyResult, posted to
 * resultHandler.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches one promotion video into <cacheDir><subFolder><bundle>.mp4 on the calling thread.
 * Results reach the callback through notifyResult.
 */
public class VideoDownloader extends Downloader {

    public VideoDownloader(Context _context, Handler handler, String _url, String bundle, String _subFolder) {
        super(_context, handler, _url, bundle, _subFolder);
        // Set after super, so every cache path ends in ".mp4".
        extension = ".mp4";
    }

    private File cacheFile() {
        // The subfolder is joined straight onto the cache path, so it needs slashes at both ends.
        // A subFolder of "/interstitial/video/" and a bundle of "com.game" give
        // <cacheDir>/interstitial/video/com.game.mp4.
        return new File(context.getCacheDir() + subFolder, filename + extension);
    }

    /**
     * A cached file is handed back as it is; otherwise the video goes to a temporary file that is
     * renamed into place only once it is complete.
     */
    public void makeDownloadRequest(final DownloadCallback<File> callback) {
        final File file = cacheFile();
        if (file.exists()) {
            notifyResult(new Result.Success<>(file), callback, resultHandler);
            return;
        }
        // Without a network the result is a TimeOut, not an Error, just as if the connection had
        // timed out.
        if (!isNetworkAvailable()) {
            notifyResult(new Result.TimeOut<>(new SocketTimeoutException("no network")), callback, resultHandler);
            return;
        }
        final File tmp = new File(file.getPath() + ".tmp");
        try {
            // Creates the subfolder on first use. If it cannot be created, opening the temporary
            // file below fails and the request ends as an Error.
            file.getParentFile().mkdirs();
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(connectTimeout);
            // The read timeout limits each single wait for data, while downloadTimeout caps the
            // whole transfer, measured from the next line.
            c.setReadTimeout(chunkTimeout);
            final long start = System.currentTimeMillis();
            try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                    // The total time is checked only after each chunk is written, so a transfer
                    // that passes 30000 ms stops at the next chunk. A read that stalls is caught
                    // instead by the 5000 ms read timeout.
                    if (System.currentTimeMillis() - start > downloadTimeout) {
                        throw new SocketTimeoutException("download took over " + downloadTimeout + " ms");
                    }
                }
            }
            // The final name appears only here, after a complete stream; if the rename fails, the
            // request ends as an Error.
            if (!tmp.renameTo(file)) {
                throw new FileNotFoundException(file.getPath());
            }
            notifyResult(new Result.Success<>(file), callback, resultHandler);
        } catch (SocketTimeoutException e) {
            tmp.delete();
            notifyResult(new Result.TimeOut<>(e), callback, resultHandler);
        } catch (Exception e) {
            Log.d("VideoDownloader", "download of " + url + " failed: " + e);
            tmp.delete();
            notifyResult(new Result.Error<>(e), callback, resultHandler);
        }
    }

    /**
     * Looks only in the cache, never at the network, and reports a missing file as an Error that
     * carries its path.
     */
    public void TryToRetrieveFileInCache(final DownloadCallback<File> callback) {
        final File file = cacheFile();
        if (file.exists()) {
            notifyResult(new Result.Success<>(file), callback, resultHandler);
        } else {
            notifyResult(new Result.Error<>(new FileNotFoundException(file.getPath())), callback, resultHandler);
        }
    }
}
