/*
 * Keeps one process-wide holder for the close callback, created lazily on the first getInstance
 * call. InterstitialActivity reads onPromoClosed from it at the moment its close button is
 * pressed, so the callback assigned last is the one used.
 */
package com.veldanix.promotion;

import com.veldanix.promotion.Unity3d.SimpleCallback;

/**
 * Holds the callback that the interstitial screen calls when the player closes it.
 */
public class CallbackHandler {
    private static CallbackHandler instance = null;

    public SimpleCallback onPromoClosed = null;

    private CallbackHandler() {
    }

    public static CallbackHandler getInstance() {
        if (CallbackHandler.instance == null) {
            CallbackHandler.instance = new CallbackHandler();
        }
        return instance;
    }
}
