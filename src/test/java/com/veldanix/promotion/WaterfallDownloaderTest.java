/*
 * Tests WaterfallDownloader by itself, with a main-looper handler and the same URL, cache name and
 * cache folder for every request of a type. fetch waits for the asynchronous result; entries reads
 * the entry count from a Success and throws a ClassCastException on an Error. The tests rely on
 * ETags: an unchanged file is answered 304 and the cached copy under square/waterfall is used,
 * while a changed file is fetched again.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.newGame;
import static com.veldanix.promotion.TestSupport.serve;
import static com.veldanix.promotion.TestSupport.waitFor;
import static com.veldanix.promotion.TestSupport.writeWaterfall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import promoserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class WaterfallDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    private WaterfallDownloader downloader(String type) {
        // The cache file ends up at {cache}/{type}/waterfall/{type}Waterfall.json, as the test
        // reads it back below.
        return new WaterfallDownloader(activity, new Handler(Looper.getMainLooper()), URLHelper.getWaterfallURL(type, activity.getPackageName()),
                type + "Waterfall", null, "/" + type + "/waterfall/");
    }

    private Result<Waterfall> fetch(String type) throws Exception {
        Object[] result = new Object[1];
        downloader(type).makeWaterfallRequest(r -> result[0] = r);
        waitFor(() -> result[0] != null);
        return (Result<Waterfall>) result[0];
    }

    private static int entries(Result<Waterfall> result) {
        return ((Result.Success<Waterfall>) result).data.getApps().size();
    }

    @Test
    public void anUnchangedWaterfallIsAnswered304AndServedFromTheCache() throws Exception {
        activity = newGame();
        Path data = folder.getRoot().toPath();
        PromotionServer server = serve(data, true, 2, 3);
        try {
            assertEquals(3, entries(fetch("square")));
            assertEquals(2, entries(fetch("interstitial")));
            File cached = new File(activity.getCacheDir(), "square/waterfall/squareWaterfall.json");
            // Removes the first entry and its trailing comma from the cached copy only: of three
            // entries two remain, so a count of 2 shows the 304 answer made the downloader read
            // this file.
            Files.writeString(cached.toPath(), Files.readString(cached.toPath()).replaceFirst("\\{\"Id\":\"0\"[^}]*},", ""));

            assertEquals("the stored tag is sent back, so the cached file is read", 2, entries(fetch("square")));

            // A four-entry waterfall has new bytes, so it comes with status 200, and the stored
            // interstitial index, set to 1 here, must be reset to 0.
            activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).edit().putInt("WaterfallInterIndex", 1).commit();
            writeWaterfall(data, "interstitial", 4);
            assertEquals(4, entries(fetch("interstitial")));
            assertEquals(0, activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).getInt("WaterfallInterIndex", -1));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheServerDownTheCachedWaterfallStillArrives() throws Exception {
        activity = newGame();
        assertTrue(fetch("square") instanceof Result.Error);
        // Threads alive before the synchronous request; after half a second, no new one may
        // remain.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        downloader("square").makeSynchronousDownloadWaterfallRequest(folder.getRoot().getPath(), "squareWaterfall");
        Thread.sleep(500);
        assertTrue("a failed request leaves no thread behind", threads.containsAll(Thread.getAllStackTraces().keySet()));

        // One successful fetch fills the cache; after the server stops, the next fetch must still
        // give its three entries.
        PromotionServer server = serve(folder.getRoot().toPath(), true, 2, 3);
        fetch("square");
        server.stop();

        assertEquals(3, entries(fetch("square")));
    }
}
