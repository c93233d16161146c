/*
 * Fetches the body of one URL as text on an AsyncTask background thread. Any failure gives null
 * instead of an exception.
 */
package com.veldanix.promotion;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONParser {

    /**
     * GETs its URL and returns the body as a String, or null when the request fails.
     */
    public static class ParseJson extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                // Only urls[0] is used. The one-second connect and read limits make an unreachable
                // server fail quickly.
                HttpURLConnection c = (HttpURLConnection) new URL(urls[0]).openConnection();
                c.setConnectTimeout(1000);
                c.setReadTimeout(1000);
                try (InputStream is = c.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The whole body is buffered in memory and then decoded as UTF-8, whatever
                    // charset the response declares.
                    is.transferTo(body);
                    return body.toString("UTF-8");
                }
            } catch (Exception e) {
                Log.e("JSONParser", "GET " + urls[0] + " failed: " + e);
                return null;
            }
        }
    }
}
