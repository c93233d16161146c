/*
 * Drives the library through one whole game session as a single Robolectric test: Initialize, the
 * consent window, an interstitial, then a square through stop, start and hide, printing each
 * callback and query. No server is started here, so the calls reach whatever answers at
 * TestSupport.BASE, such as PromotionServer's main run on a data folder. waitFor never fails by
 * itself, so a step that never completes shows only as a pause and odd output. lastEvent ties the
 * steps together: the waits watch it and the last event is parsed at the end.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.findSquare;
import static com.veldanix.promotion.TestSupport.raiseInterstitialSurface;
import static com.veldanix.promotion.TestSupport.raiseSquareSurface;
import static com.veldanix.promotion.TestSupport.startNext;
import static com.veldanix.promotion.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part against the promotion server's stand-in: every call the game makes,
 * in order, printing what each callback gives back. Robolectric plays Android; where Android would
 * render (surfaces, the media player's preparation, starting a started activity), this does it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Latest JSON given to any callback made by events; cleared before a step whose own first
     * event must be awaited.
     */
    private String lastEvent;

    /**
     * Lets the example run as a plain program: JUnit runs the test, each failure's trace is
     * printed, and the exit code is 0 on success, 1 otherwise.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.out.println(result.wasSuccessful() ? "example finished" : "example FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void print(String line) {
        System.out.println("game: " + line);
    }

    /**
     * Finds the name by GetValue rather than by position; a code that no constant has is printed
     * as its digits.
     */
    static String resultName(int value) {
        for (Unity3d.PromotionResultEnum result : Unity3d.PromotionResultEnum.values()) {
            if (result.GetValue() == value) return result.name();
        }
        return Integer.toString(value);
    }

    Unity3d.EventResultCallback events(String from) {
        return json -> { lastEvent = json; print(from + " event " + json); };
    }

    @Test
    public void game() throws Exception {
        Activity activity = TestSupport.newGame();
        CrossPromoManager cp = CrossPromoManager.getInstance();
        GdprHelper gdpr = GdprHelper.getInstance();

        boolean[] done = new boolean[1];
        cp.Initialize(activity, () -> { done[0] = true; print("Initialize: callback"); });
        // done[0] is tested first so sm, which newGame sets to null, is read only after Initialize
        // has called back.
        waitFor(() -> done[0] && !CrossPromoManager.sm.isWaterfallForSquareLoading);

        print("isVeldanixGdprOptin = " + gdpr.isVeldanixGdprOptin());
        print("isFirstPopUpAvailable = " + gdpr.isFirstPopUpAvailable());
        print("returnGDPRAge = " + gdpr.returnGDPRAge());
        print("getSharedPolicyValue(VELDANIX_PRIVACY_GDPR) = '" + gdpr.getSharedPolicyValue("VELDANIX_PRIVACY_GDPR") + "'");
        print("getPopUpWindow().Title = " + gdpr.getPopUpWindow().Title);
        print("getLocaleCountry = " + gdpr.getLocaleCountry());

        Unity3d.IntResultCallback promoClosed = value -> print("ShowGdprOrCp: promoClosed " + resultName(value));
        Unity3d.SimpleCallback onPromoClosed = () -> print("ShowGdprOrCp: onPromoClosed");

        cp.ShowGdprOrCp(promoClosed, onPromoClosed, events("interstitial"));
        // Robolectric only records the start that the first ShowGdprOrCp asks for; startNext
        // builds that consent window.
        PopUpActivity popUp = startNext(activity, PopUpActivity.class);
        print("consent window shows: " + gdpr.getPopUpWindow().Text);
        popUp.findViewById(R.id.popup_button).performClick();
        print("isVeldanixGdprOptin = " + gdpr.isVeldanixGdprOptin() + ", getSharedPolicyValue = "
                + gdpr.getSharedPolicyValue("VELDANIX_PRIVACY_GDPR"));

        cp.ShowGdprOrCp(promoClosed, onPromoClosed, events("interstitial"));
        // After consent, the interstitial is started only once it is ready, so the test waits for
        // the intent; peek leaves it in the queue for startNext.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        InterstitialActivity interstitial = startNext(activity, InterstitialActivity.class);
        SurfaceView surface = raiseInterstitialSurface(interstitial);
        waitFor(() -> lastEvent != null);
        surface.performClick();
        interstitial.findViewById(R.id.interstitial_close).performClick();

        done[0] = false;
        cp.RequestSquare(() -> { done[0] = true; print("RequestSquare: onLoaded"); });
        waitFor(() -> done[0]);
        // Cleared so that the wait below sees the square's own event, not the interstitial's last
        // one.
        lastEvent = null;
        cp.ShowSquare(100, 100, 100, 100, 10, events("square"));
        SquareView square = raiseSquareSurface(activity);
        print("square box: x=" + square.getX() + " y=" + square.getY() + " size=" + square.getLayoutParams().width);
        waitFor(() -> lastEvent != null);
        square.GetVideoView().performClick();

        cp.onStop();
        print("onStop: square on screen = " + (findSquare(activity) != null));
        cp.onStart();
        // onStart puts up a new square view, which needs a surface of its own before it can play
        // and count as showing.
        raiseSquareSurface(activity);
        waitFor(() -> CrossPromoManager.sm.getIsShowingSquare());
        print("onStart: square on screen = " + (findSquare(activity) != null));
        cp.HideSquare();
        print("HideSquare: square on screen = " + (findSquare(activity) != null));

        // lastEvent holds whichever event arrived last in the session.
        Unity3d.EventResultCallback.EventResultData data = cp.ParseAFResult(lastEvent);
        print("GetAFUserParams = " + cp.GetAFUserParams(data));
    }
}
