/*
 * Fetches a waterfall JSON document over HTTPS, caches it as a file and turns it into a Waterfall
 * through WaterfallParser. makeWaterfallRequest runs makeSynchronousDownloadWaterfallRequest on a
 * background executor and hands the Result to the callback. That method runs a Task on a second
 * executor and waits at most five seconds for it. Task sends the stored ETag, writes the body to a
 * temporary file, parses it, renames it to the cache file and then records the server's tag. When
 * the request fails or runs late, an existing cache file is parsed instead, and each path stores
 * the parsed Waterfall in the shared waterfall field.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class WaterfallDownloader extends Downloader {

    /**
     * Last parsed waterfall; written by the cache fallbacks and by Task.call, which assigns this
     * outer field because Task has no field of its own by that name.
     */
    Waterfall waterfall;
    /**
     * Used both as the request header name for the stored tag and to read the server's tag from
     * the response.
     */
    private static String etagHeaderKey = "ETag";
    /**
     * Prefix of the preference key; the file name is appended so each downloaded file keeps its
     * own tag.
     */
    private static String etagPreferenceKey = "LastServerEtag";

    public WaterfallDownloader(Context _context, Handler handler, String _url, String _filename, Waterfall _waterfall, String _subFolder) {
        super(_context, handler, _url, _filename, _subFolder);
        // The cache file is named filename plus this extension, so a filename of x is cached as
        // x.json.
        extension = ".json";
        waterfall = _waterfall;
    }

    public void makeWaterfallRequest(final DownloadCallback<Waterfall> callback) {
        executor_download = Executors.newSingleThreadScheduledExecutor();
        executor_download.execute(() -> {
            try {
                // The cache folder is the app cache directory plus subFolder, the same folder Task
                // writes its temporary file into, so the final rename stays inside one directory.
                Result result = makeSynchronousDownloadWaterfallRequest(context.getCacheDir().toString()+subFolder, filename);
                notifyResult(result, callback, resultHandler);
            } catch (Exception e) {
                // Only failures that escape the synchronous method land here, since that method
                // already turns most errors into a Result.
                notifyResult(new Result.Error(e), callback, resultHandler);
            }
        });
    }

    public Result<Waterfall> makeSynchronousDownloadWaterfallRequest(final String localfolder, final String filename) throws InterruptedException {
        try {
            // With no network a TimeoutException is thrown; it is not a SocketTimeoutException, so
            // it reaches the general catch below and yields a cached Success or an Error, never a
            // TimeOut.
            if(!isNetworkAvailable()) {
                throw new TimeoutException();
            }

            Log.d("URL","url: " + url);
            File rawOutputFile = new File(localfolder, filename + extension);

            // Creates the cache folder on first use so Task can write its temporary file and
            // rename it there.
            if (!rawOutputFile.getParentFile().exists()) {
                rawOutputFile.getParentFile().mkdirs();
            }

            ExecutorService ex = Executors.newSingleThreadScheduledExecutor();
            Future<Waterfall> future = ex.submit(new Task(url,localfolder,context));

            try {
                System.out.println("Started..");
                // Caps the whole request, connection and body, at five seconds, whatever connect
                // and read timeouts Task sets.
                Waterfall waterfall = future.get(5, TimeUnit.SECONDS);
                System.out.println("Finished!");
                ex.shutdownNow();
                return new Result.Success<>(waterfall);
            } catch (TimeoutException e) {

                // cancel(true) interrupts the worker thread; the timeout is rethrown as
                // SocketTimeoutException so it reaches the timeout fallback below.
                future.cancel(true);
                System.out.println("Terminated!");
                ex.shutdownNow();
                throw new SocketTimeoutException();
            } catch (ExecutionException e) {
                ex.shutdownNow();
                // The ExecutionException wraps whatever Task threw, including Task's own
                // SocketTimeoutException, so it goes to the general catch and not the timeout
                // catch.
                throw e;
            }

        }  catch(SocketTimeoutException e) {
            // Reached only by the five-second timeout: with a cache file the old content is
            // returned as Success, otherwise as TimeOut.
            File outputFile = new File(localfolder, filename + extension);
            if (outputFile.exists()) {
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = ContentToWaterfall(outputFile);
                return new Result.Success<>(waterfall);
            }

            Log.d("timeout reached", e.toString());

            return new Result.TimeOut<>(e);
        }

        catch (Exception e) {
            Log.d("download fail", e.toString());

            // Any other failure, such as a network error, a wrapped Task exception or no network,
            // still serves the cached file when one exists.
            File cache = new File(localfolder, filename + extension);
            if(cache.exists()) {
                Log.d("WaterfallStatus", "Already in cache");
                waterfall= ContentToWaterfall(cache);
                return new Result.Success<>(waterfall);
            }
            return new Result.Error(e);
        }
    }

    /**
     * Reads the file line by line, appending a newline after each line, and parses the text. On an
     * IOException whatever was read so far is parsed; the result is null when the parser rejects
     * the text.
     */
    private Waterfall ContentToWaterfall(File _file) {
        WaterfallParser parser;
        StringBuilder builder = new StringBuilder();
        String jsonString;

        try (BufferedReader br = new BufferedReader(new FileReader(_file.getPath()))) {
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line)
                        .append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        jsonString = builder.toString();
        parser = new WaterfallParser(jsonString);

        return parser.parseJson();
    }

    class Task implements Callable<Waterfall> {
        String _url = "";
        String _path = "";
        Context _context;
        DeviceInformation _deviceInfos = null;

        public Task(String url, String path, Context context){
            _url = url;
            _path = path;
            _context = context;
            _deviceInfos = new DeviceInformation(context);
        }

        /**
         * Stores zero under WaterfallInterIndex through the outer context; commit writes it
         * synchronously before call continues.
         */
        private void resetWaterfallIndex()
        {
            SharedPreferences.Editor editorWaterfall = context.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).edit();
            editorWaterfall.putInt("WaterfallInterIndex", 0);
            editorWaterfall.commit();
        }

        @Override
        public Waterfall call() throws Exception {
            URL u = new URL(_url);

            HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(connectTimeout);
            // Every header from DeviceInformation is sent as a request property before connecting.
            for(Map.Entry<String, String> header: _deviceInfos.getHeaders().entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }

            final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".promotion", Context.MODE_PRIVATE);

            //Send the stored ETag if there is one
            String storedEtag = prefs.getString(etagPreferenceKey + filename,null);
            if(storedEtag != null) {
                c.setRequestProperty(etagHeaderKey, storedEtag);
            }

            long firstTime = System.currentTimeMillis();
            Log.d("call time before", "before " + _url + " " + Long.toString(firstTime));
            c.connect();
            long secondTime = System.currentTimeMillis();
            Log.d("call time after", "after " + _url + " " + Long.toString(secondTime-firstTime));
            Log.d("response code", Integer.toString(c.getResponseCode()));

            String serverEtag = c.getHeaderField(etagHeaderKey);
            // The previous tag stays in storedEtag so the comparison after the download can tell
            // whether the content changed.

            File file = new File(_context.getCacheDir()+subFolder,"waterfall.tmp");
            // A 304 means the cached copy is current, so the body is not read: the cache file is
            // parsed and returned, and without one a SocketTimeoutException is thrown, which
            // reaches the caller wrapped in an ExecutionException.
            if(c.getResponseCode() == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                //not modified
                File outputFile = new File(_path, filename + extension);
                if (!outputFile.exists()) {
                    throw new SocketTimeoutException();
                }

                else {
                    Log.d("WaterfallStatus", "Already in cache");
                    waterfall = ContentToWaterfall(outputFile);
                    return waterfall;
                }
            }

            FileOutputStream fos = new FileOutputStream(file);
            InputStream is =c.getInputStream();

            long timestamp = System.currentTimeMillis();
            //set low value to timeout
            c.setReadTimeout(chunkTimeout);
            byte[] buffer = new byte[1024];
            int length = 0;
            long lastTimeStamp = System.currentTimeMillis();

            while ((length = is.read(buffer)) > 0) {

                fos.write(buffer, 0, length);

                // lastTimeStamp is fixed when reading starts and timestamp is refreshed after each
                // chunk, so this compares the time spent reading up to the previous chunk with
                // downloadTimeout; past it the partial temporary file is left unused and the cache
                // file is returned, or a SocketTimeoutException is thrown.
                if(timestamp-lastTimeStamp > downloadTimeout) {
                    fos.close();
                    File cache = new File(_path, filename + extension);
                    if (!cache.exists()) {
                        throw new SocketTimeoutException();
                    }


                    else {
                        Log.d("WaterfallStatus", "Already in cache");
                        waterfall = ContentToWaterfall(cache);
                        return waterfall;
                    }

                }

                timestamp = System.currentTimeMillis();
            }
            fos.close();

            // The index is reset only when a 200 response carries a tag that differs from a stored
            // one, so the first download, with no stored tag, keeps the index.
            if (c.getResponseCode() == HttpsURLConnection.HTTP_OK && serverEtag != null && storedEtag != null && !serverEtag.equals(storedEtag)) {
                resetWaterfallIndex();
            }

            // Parses from the temporary file, then moves it to the cache name that the fallbacks
            // read.
            waterfall = ContentToWaterfall(file);

            file.renameTo(new File(_path, filename + extension));

            //Store Etag in preferences if it is set, once the body is in the cache: after a failed
            // download the old tag stays, so the next request fetches the content again.
            if (serverEtag != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(etagPreferenceKey + filename, serverEtag);
                editor.commit();
            }

            return waterfall;
        }
    }
}
