/*
 * Checks the consent flow against a served policy. initialize serves config.json with or without
 * the first pop-up, runs Initialize and stops the server again, so everything afterwards works
 * only from what Initialize fetched and stored. results gathers, in order, the Initialize
 * callback, each result name from ShowGdprOrCp and its close callback, so one assertion can check
 * a whole sequence. The window is built with startNext because Robolectric only records the
 * activity start.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.TestSupport.newGame;
import static com.veldanix.promotion.TestSupport.serve;
import static com.veldanix.promotion.TestSupport.startNext;
import static com.veldanix.promotion.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import promoserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class GdprHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> results = new ArrayList<>();

    private Activity initialize(boolean firstPopUp) throws Exception {
        Activity activity = newGame();
        // No interstitials and no squares: only the policy matters in these tests.
        PromotionServer server = serve(folder.getRoot().toPath(), firstPopUp, 0, 0);
        try {
            CrossPromoManager.getInstance().Initialize(activity, () -> results.add("initialized"));
            waitFor(() -> results.contains("initialized"));
        } finally {
            server.stop();
        }
        return activity;
    }

    private void showGdprOrCp() {
        // The result name is taken by the code's position in values(); with a null events callback
        // no event JSON is gathered.
        CrossPromoManager.getInstance().ShowGdprOrCp(value -> results.add(Unity3d.PromotionResultEnum.values()[value].name()),
                () -> results.add("closed"), null);
    }

    @Test
    public void acceptingTheWindowStoresTheChoiceAndReportsIt() throws Exception {
        Activity activity = initialize(true);
        GdprHelper gdpr = GdprHelper.getInstance();
        assertEquals(GDPROptInStatus.GDPR_FIRST_LAUNCH, gdpr.isVeldanixGdprOptin());

        showGdprOrCp();
        PopUpActivity popUp = startNext(activity, PopUpActivity.class);
        assertEquals("Server title", ((TextView) popUp.findViewById(R.id.popup_title)).getText().toString());
        // serve writes exactly one link and one toggle, so one link row is expected here and the
        // toggle is child 0 of popup_toggles below.
        assertEquals(1, ((LinearLayout) popUp.findViewById(R.id.popup_links)).getChildCount());
        popUp.findViewById(R.id.popup_button).performClick();

        assertTrue(popUp.isFinishing());
        assertEquals(List.of("initialized", "__PROMOTION_GDPR_ACCEPTED", "closed"), results);
        assertEquals(GDPROptInStatus.GDPR_ACCEPTED, gdpr.isVeldanixGdprOptin());
        assertEquals("true", gdpr.getSharedPolicyValue("VELDANIX_PRIVACY_GDPR"));
    }

    @Test
    public void anUncheckedToggleRefusesThroughTheUnityWindow() throws Exception {
        Activity activity = initialize(true);
        GdprHelper gdpr = GdprHelper.getInstance();
        // Starts as true so the assertion passes only if the callback ran and gave false.
        boolean[] answer = {true};

        gdpr.openUnityVeldanixGdprWindow(value -> answer[0] = value);
        PopUpActivity popUp = startNext(activity, PopUpActivity.class);
        ((CheckBox) ((LinearLayout) popUp.findViewById(R.id.popup_toggles)).getChildAt(0)).setChecked(false);
        popUp.findViewById(R.id.popup_button).performClick();

        assertFalse(answer[0]);
        assertEquals(GDPROptInStatus.GDPR_REFUSED, gdpr.isVeldanixGdprOptin());
        assertEquals("false", gdpr.getSharedPolicyValue("VELDANIX_PRIVACY_GDPR"));
    }

    @Test
    public void aPolicyWithoutTheFirstPopUpAcceptsWithNoWindow() throws Exception {
        Activity activity = initialize(false);

        assertEquals(GDPROptInStatus.GDPR_ACCEPTED, GdprHelper.getInstance().isVeldanixGdprOptin());
        showGdprOrCp();
        // The result comes asynchronously; with no window and an empty interstitial waterfall from
        // serve, the test expects a single failure and no started activity.
        waitFor(() -> results.size() > 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("initialized", "PROMOTION_FAILED_UNDEFINED_ERROR"), results);
    }

    @Test
    public void aStoredRefusalCountsOnlyOnceAPolicyIsStored() throws Exception {
        // Runs without a server or Initialize; every answer here comes from GdprHelper after
        // setActivity and the calls below.
        Activity activity = newGame();
        GdprHelper gdpr = GdprHelper.getInstance();
        gdpr.setActivity(activity);
        gdpr.setNotGDPRCountry();
        assertEquals(GDPROptInStatus.GDPR_FIRST_LAUNCH, gdpr.isVeldanixGdprOptin());
        assertFalse(gdpr.isFirstPopUpAvailable());

        gdpr.getInitialData();
        assertEquals(GDPROptInStatus.GDPR_REFUSED, gdpr.isVeldanixGdprOptin());
        assertEquals(0, gdpr.returnGDPRAge());
    }
}
