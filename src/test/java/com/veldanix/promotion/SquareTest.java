/*
 * Exercises the square ad. initialize serves only square entries and waits for the square
 * waterfall to load; request asks for one square and returns the waterfall index stored for the
 * next request. WaterfallPreferences and the cache's square/video folder are read directly, so a
 * test can see how requests walk the waterfall and what still works from the cache once the server
 * is gone. The later tests show, stop, start and hide the view.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.findSquare;
import static com.veldanix.promotion.TestSupport.newGame;
import static com.veldanix.promotion.TestSupport.raiseSquareSurface;
import static com.veldanix.promotion.TestSupport.serve;
import static com.veldanix.promotion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import promoserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class SquareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CrossPromoManager cp = CrossPromoManager.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Counts onLoaded calls; a request that finds no video leaves it unchanged.
     */
    private int loaded = 0;
    private Activity activity;

    private PromotionServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    private void initialize(int squares) throws Exception {
        activity = newGame();
        server = serve(folder.getRoot().toPath(), true, 0, squares);
        cp.Initialize(activity, null);
        // newGame sets sm to null, so it is checked before its flag is read.
        waitFor(() -> CrossPromoManager.sm != null && !CrossPromoManager.sm.isWaterfallForSquareLoading);
    }

    private int request() throws Exception {
        cp.RequestSquare(() -> loaded++);
        waitFor(() -> !CrossPromoManager.sm.isSquareLoading);
        // Idles the main looper so that onLoaded can have run before loaded is read; -1 below
        // means no index was stored.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).getInt("WaterfallSquareIndex", -1);
    }

    private File cached(int entry) {
        return new File(activity.getCacheDir(), "square/video/com.sample.square" + entry + ".mp4");
    }

    @Test
    public void requestsWalkTheWaterfallWrapAndFallBackToTheCache() throws Exception {
        initialize(3);
        // With three entries the stored index goes 1, 2, 3 as entries 0, 1 and 2 load; the fourth
        // request wraps to entry 0 and stores 1 again.
        assertEquals(1, request());
        assertEquals(2, request());
        assertEquals(3, request());
        server.stop();
        assertTrue(cached(0).exists() && cached(1).exists() && cached(2).exists());

        assertEquals("wrapped to the first entry, from the cache", 1, request());
        assertEquals(4, loaded);
        // With entry 1's cached video gone and no server, the request still moves the index on to
        // 2, but onLoaded is not called.
        cached(1).delete();
        assertEquals(2, request());
        assertEquals("no video, no onLoaded", 4, loaded);
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void aShownSquarePlaysReportsAndHides() throws Exception {
        initialize(2);
        request();
        cp.ShowSquare(100, 100, 100, 100, 10, events::add);
        SquareView square = raiseSquareSurface(activity);
        // The box pinned for ShowSquare(100, 100, 100, 100, 10) under this configuration; onStart
        // must restore the same x.
        assertEquals(115, square.getLayoutParams().width);
        assertEquals(92.08f, square.getX(), 0.01f);
        waitFor(() -> !events.isEmpty());
        // Downloads the next entry while square0 is on screen; the click must still be reported
        // for square0.
        request();
        square.GetVideoView().performClick();

        assertEquals(2, events.size());
        assertTrue(events.get(0).contains("\"EventType\":\"ImpressionSquare\"") && events.get(0).contains("com.sample.square0"));
        assertTrue("Latin digits in any locale", events.get(0).matches(".*\"DateValue\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\".*"));
        assertTrue("the next download doesn't change the shown ad",
                events.get(1).contains("\"EventType\":\"ClickSquare\"") && events.get(1).contains("com.sample.square0"));

        cp.onStop();
        assertNull(findSquare(activity));
        cp.onStart();
        assertEquals("shown again in the same box", 92.08f, raiseSquareSurface(activity).getX(), 0.01f);
        waitFor(() -> CrossPromoManager.sm.getIsShowingSquare());
        cp.HideSquare();
        assertNull(findSquare(activity));
    }

    @Test
    public void aSquareStoppedOrHiddenWhileItsVideoPreparesNeverShows() throws Exception {
        initialize(1);
        request();
        cp.ShowSquare(100, 100, 100, 100, 10, events::add);
        raiseSquareSurface(activity);
        // Runs the queued work once, then stops the square before the 100 ms idle; the square must
        // stay off screen.
        shadowOf(Looper.getMainLooper()).idle();
        cp.onStop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(findSquare(activity));

        cp.onStart();
        cp.ShowSquare(100, 100, 100, 100, 10, events::add);
        raiseSquareSurface(activity);
        // Hides the square right after it gets its surface, before the looper runs; no impression
        // may be reported for either attempt.
        cp.HideSquare();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(findSquare(activity));
        assertFalse(CrossPromoManager.sm.getIsShowingSquare());
        assertTrue(events.isEmpty());
    }
}
