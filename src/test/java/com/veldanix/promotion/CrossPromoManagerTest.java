/*
 * Robolectric tests of CrossPromoManager's start-up. With a local promotion server running,
 * Initialize calls back once, stores the server's policy and leaves both waterfall files in the
 * cache. With no server it still calls back once and stores the default policy. A third test sends
 * an event through JSON and back into the analytics parameter map.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.newGame;
import static com.veldanix.promotion.TestSupport.serve;
import static com.veldanix.promotion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import promoserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An instance field, so it starts at zero in each test, because JUnit creates a new instance
     * for every test method.
     */
    private int callbacks = 0;

    @Test
    public void initializeStoresTheServersPolicyAndCachesBothWaterfalls() throws Exception {
        Activity activity = newGame();
        PromotionServer server = serve(folder.getRoot().toPath(), true, 2, 3);
        try {
            CrossPromoManager.getInstance().Initialize(activity, () -> callbacks++);
            // Initialize works asynchronously, so the test polls until the callback has run and
            // isWaterfallForSquareLoading is false before it stops the server.
            waitFor(() -> callbacks > 0 && !CrossPromoManager.sm.isWaterfallForSquareLoading);
        } finally {
            server.stop();
        }
        // Exactly one callback, even though two waterfalls were fetched.
        assertEquals(1, callbacks);
        assertTrue(activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .getString(GdprHelper.SHARED_PREFS_Policies_Json, "").contains("Server title"));
        assertEquals("Server title", GdprHelper.getInstance().getPopUpWindow().Title);
        assertTrue(new File(activity.getCacheDir(), "interstitial/waterfall/interstitialWaterfall.json").exists());
        assertTrue(new File(activity.getCacheDir(), "square/waterfall/squareWaterfall.json").exists());
    }

    @Test
    public void initializeWithTheServerDownStoresTheDefaultPolicyAndStillCallsBack() throws Exception {
        Activity activity = newGame();
        // No server is started here, so every request to it fails.
        CrossPromoManager.getInstance().Initialize(activity, () -> callbacks++);
        waitFor(() -> callbacks > 0);
        assertEquals(1, callbacks);
        // The default policy's button text shows that the fallback was stored and is what the
        // pop-up reads.
        assertEquals("I ACCEPT", GdprHelper.getInstance().getPopUpWindow().ButtonText);
        assertTrue(activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .getString(GdprHelper.SHARED_PREFS_Policies_Json, "").contains("I ACCEPT"));
    }

    @Test
    public void anEventsJsonComesBackAsTheGamesAnalyticsParameters() throws Exception {
        CrossPromoManager cp = CrossPromoManager.getInstance();
        cp.Initialize(newGame(), null);
        String json = new JSONLoader().getJsonFromEvent(new Unity3d.EventResultCallback.NativeData("ClickSquare", "device",
                "com.game", "com.promoted", "https://host/v.mp4", "2026-01-02T03:04:05", "com.promoted", "Square", "Ad0"));

        // Parses the event JSON and builds the parameter map from it. The assertion shows that
        // AfId comes out under the key AdName and that the format field is left out.
        Map<String, String> params = cp.GetAFUserParams(cp.ParseAFResult(json));

        assertEquals(Map.of("AdName", "Ad0", "SourceValue", "com.game", "AdidValue", "device", "DateValue", "2026-01-02T03:04:05",
                "DestinationValue", "com.promoted", "ImageValue", "https://host/v.mp4", "DestinationStoreId", "com.promoted",
                "EventType", "ClickSquare"), params);
        // Parsing null gives a result whose fields are null instead of throwing.
        assertNull(cp.ParseAFResult(null).GetAfId());
    }
}
