/*
 * Shows interstitials end to end against a server that stays up for the whole test and is stopped
 * after it. initialize stores consent beforehand, so ShowGdprOrCp skips the consent window and
 * goes to the waterfall's first entry. results gathers result names, event JSON and the close
 * callback in the order they arrive. openedScreen checks which video the recorded intent names and
 * builds the screen from it.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.newGame;
import static com.veldanix.promotion.TestSupport.raiseInterstitialSurface;
import static com.veldanix.promotion.TestSupport.serve;
import static com.veldanix.promotion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import promoserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CrossPromoManager cp = CrossPromoManager.getInstance();
    private final List<String> results = new ArrayList<>();

    private PromotionServer server;
    private Activity activity;

    @After
    public void stopServer() {
        server.stop();
    }

    private void initialize() throws Exception {
        activity = newGame();
        // With consent already stored, no pop-up comes first, so the next started activity is the
        // interstitial itself.
        Utils.savePlayerPreference(activity, GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, true);
        server = serve(folder.getRoot().toPath(), true, 2, 0);
        cp.Initialize(activity, () -> results.add("initialized"));
        waitFor(() -> results.contains("initialized"));
    }

    private void showGdprOrCp() throws Exception {
        // Events land in results too, between the result name and "closed"; the wait is for
        // anything past "initialized".
        cp.ShowGdprOrCp(value -> results.add(Unity3d.PromotionResultEnum.values()[value].name()), () -> results.add("closed"), results::add);
        waitFor(() -> results.size() > 1);
    }

    private InterstitialActivity openedScreen(String bundle) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The path ends in the entry's bundle under interstitial/video, which tells which
        // waterfall entry is shown.
        assertTrue(intent.getStringExtra(InterstitialActivity.EXTRA_VIDEO_PATH).endsWith("/interstitial/video/" + bundle + ".mp4"));
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
    }

    @Test
    public void theVideosShowInTurnReportTheirEventsAndClose() throws Exception {
        initialize();
        showGdprOrCp();
        InterstitialActivity screen = openedScreen("com.sample.interstitial0");
        SurfaceView surface = raiseInterstitialSurface(screen);
        waitFor(() -> results.size() > 2);
        surface.performClick();
        screen.findViewById(R.id.interstitial_close).performClick();

        assertTrue(screen.isFinishing());
        // In order: initialized, PROMOTION_LOADED, the impression JSON, the click JSON, closed.
        assertEquals(5, results.size());
        assertEquals("PROMOTION_LOADED", results.get(1));
        assertTrue(results.get(2).contains("\"EventType\":\"ImpressionInterstitial\"") && results.get(2).contains("com.sample.interstitial0"));
        assertTrue(results.get(3).contains("\"EventType\":\"ClickInterstitial\"") && results.get(3).contains("\"AdFormat\":\"Interstitial\""));
        assertEquals("closed", results.get(4));

        boolean[] showed = {false};
        // After entry 0 was shown, this call moves on to entry 1; its first callback must have run
        // by the time that screen is closed.
        cp.DownloadIfNecessaryAndDisplayVideo(() -> showed[0] = true, null, result -> results.add("downloaded"));
        waitFor(() -> results.contains("downloaded"));
        openedScreen("com.sample.interstitial1").findViewById(R.id.interstitial_close).performClick();
        assertTrue(showed[0]);
    }

    @Test
    public void withNoVideoToBeHadThePromotionFails() throws Exception {
        initialize();
        // Deleted only after Initialize, so the waterfall is known but no entry's video can be
        // downloaded.
        for (File video : folder.getRoot().toPath().resolve("videos").toFile().listFiles()) video.delete();

        showGdprOrCp();

        assertEquals(List.of("initialized", "PROMOTION_FAILED_UNDEFINED_ERROR"), results);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
