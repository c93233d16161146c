/*
 * Pairs a video file on disk with the waterfall entry it belongs to; both fields start null.
 */
package com.veldanix.promotion;

import java.io.File;

/**
 * A square video file and the waterfall entry it belongs to.
 */
public class CustomSquare {
    public File file = null;
    public Waterfall.AdData adData = null;
}
