/*
 * Sets up what every test needs. newGame resets the library's static singletons and Robolectric's
 * media player and builds a host activity, so it must come first. serve writes a data folder and
 * starts PromotionServer on it. The remaining helpers do what a device would do by itself: build
 * the activities Robolectric only records, and hand views their surfaces.
 */
package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import promoserver.PromotionServer;

/** What the tests share: the server's stand-in on a data folder of their own, and Android's part. */
class TestSupport {
    /**
     * serve binds the port taken from this address, so it must name one: URI.getPort gives -1
     * otherwise, and binding then fails.
     */
    static final String BASE = System.getProperty("veldanix.promotion.server", "https://localhost:8443");
    static final String PACKAGE = "com.veldanix.promotion";

    /** The singletons live on between tests: each test starts from new ones, on a new host activity. */
    static Activity newGame() throws Exception {
        // The promotion.keystore property must be set, since new File(null) throws a
        // NullPointerException.
        PromotionServer.makeKeyStore(new File(System.getProperty("promotion.keystore")));
        for (String name : new String[] {"instance", "popUpWindowDto"}) clear(GdprHelper.class, name);
        for (String name : new String[] {"instance", "sm", "pm", "_activity"}) clear(CrossPromoManager.class, name);
        clear(CallbackHandler.class, "instance");
        // Every data source is given a duration of 1000 and no preparation delay, so Robolectric's
        // players prepare any file, including the text files serve writes as videos.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Works only on static fields: with a null target, Field.set throws on an instance field;
     * setAccessible opens private ones first.
     */
    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Writes a policy and the two waterfalls, with a video for each entry, and serves them. */
    static PromotionServer serve(Path data, boolean firstPopUp, int interstitials, int squares) throws Exception {
        // {data}/{package} holds config.json and {type}.json for the server's config and waterfall
        // paths; {data}/videos holds the files the waterfalls point to.
        Path own = Files.createDirectories(data.resolve(PACKAGE));
        Files.createDirectories(data.resolve("videos"));
        // One link and one toggle keyed VELDANIX_PRIVACY_GDPR and checked by default; the consent
        // tests count on exactly these.
        Files.writeString(own.resolve("config.json"), "{\"IsFirstPopUpAvailable\":" + firstPopUp + ",\"Title\":\"Server title\","
                + "\"Text\":\"Server text\",\"ButtonText\":\"OK\",\"Links\":[{\"Text\":\"EULA\",\"Url\":\"https://www.example.com/eula\"}],"
                + "\"Toggles\":[{\"Text\":\"Ads\",\"DefaultValue\":true,\"Key\":\"VELDANIX_PRIVACY_GDPR\"}]}");
        writeWaterfall(data, "interstitial", interstitials);
        writeWaterfall(data, "square", squares);
        PromotionServer server = new PromotionServer(data, URI.create(BASE).getPort(), new File(System.getProperty("promotion.keystore")));
        server.start();
        return server;
    }

    /**
     * For type square and entries 2, writes com.sample.square0.mp4 and com.sample.square1.mp4 and
     * a list with Ids "0" and "1" whose videos lie under BASE/videos/; entries 0 gives an empty
     * WaterfallData list. Rewriting a waterfall changes its bytes and so its ETag.
     */
    static void writeWaterfall(Path data, String type, int entries) throws Exception {
        StringBuilder json = new StringBuilder("{\"WaterfallData\":[");
        for (int i = 0; i < entries; i++) {
            String bundle = "com.sample." + type + i;
            Files.writeString(data.resolve("videos").resolve(bundle + ".mp4"), "video " + bundle);
            json.append(i == 0 ? "" : ",").append("{\"Id\":\"").append(i).append("\",\"AdName\":\"Ad").append(i)
                    .append("\",\"Bundle\":\"").append(bundle).append("\",\"Video\":\"").append(BASE).append("/videos/")
                    .append(bundle).append(".mp4\",\"Repeat\":\"1\"}");
        }
        Files.writeString(data.resolve(PACKAGE).resolve(type + ".json"), json.append("]}").toString());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the virtual clock 50 ms, running due main-looper tasks, and sleeps
        // 50 ms so real threads such as downloads progress; after 200 rounds it returns without
        // failing, and the caller's next assertion reports it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Android would start the activity that the host asked for. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Takes the next recorded intent out of Robolectric's queue and builds its activity
        // through create, start and resume.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Android would create the interstitial's surface once the screen shows. */
    static SurfaceView raiseInterstitialSurface(Activity interstitial) {
        SurfaceView surface = interstitial.findViewById(R.id.interstitial_video);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calls every callback the screen registered on its holder during setup, so whatever waits
        // for the surface can go on.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return surface;
    }

    /**
     * Looks only at direct children of the content frame; gives null when no square is attached.
     */
    static SquareView findSquare(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SquareView) return (SquareView) content.getChildAt(i);
        }
        return null;
    }

    /** Android would hand the TextureView its surface once drawn. */
    static SquareView raiseSquareSurface(Activity activity) {
        SquareView square = findSquare(activity);
        // Throws a NullPointerException when no square is attached, so callers use it only after
        // ShowSquare or onStart has added one.
        square.GetVideoView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        return square;
    }
}
