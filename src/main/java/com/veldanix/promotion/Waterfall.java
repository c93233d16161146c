/*
 * Holds the ordered list of AdData that one fetch produced. Entries are added one at a time and
 * read back by position, so list order is the display order. AdData is an inner, non-static class,
 * so each entry is created through a Waterfall instance.
 */
package com.veldanix.promotion;

import java.util.ArrayList;
import java.util.List;

/**
 * The promoted apps of one waterfall, in the order the server gave them.
 */
public class Waterfall {
    /**
     * getApps returns this list itself, so callers see later additions and can change its
     * contents.
     */
    private final List<AdData> apps = new ArrayList<>();

    public void addAd(AdData ad) {
        apps.add(ad);
    }

    public List<AdData> getApps() {
        return apps;
    }

    public class AdData {
        private final String id;
        private final String adName;
        private final String appBundle;
        private final String imageUrl;
        private final String videoUrl;
        private final String headerImageUrl;
        private final String logoImageUrl;
        private final String playImageUrl;
        private final int videoWidth;
        private final int videoHeight;
        /**
         * displayLimit and waterfallName are the only mutable fields and are set after
         * construction. waterfallName stays null until setWaterfallName is called, and in that
         * case null goes into the event JSON.
         */
        private int displayLimit;
        private String waterfallName;

        public AdData(String _id, String _adName, String _appBundle, String _imageUrl, String _videoUrl, String _headerImageUrl,
                      String _logoImageUrl, String _playImageUrl, int _videoWidth, int _videoHeight) {
            id = _id;
            adName = _adName;
            appBundle = _appBundle;
            imageUrl = _imageUrl;
            videoUrl = _videoUrl;
            headerImageUrl = _headerImageUrl;
            logoImageUrl = _logoImageUrl;
            playImageUrl = _playImageUrl;
            videoWidth = _videoWidth;
            videoHeight = _videoHeight;
        }

        public void setDisplayLimit(int _displayLimit) { displayLimit = _displayLimit; }

        public void setWaterfallName(String _waterfallName) { waterfallName = _waterfallName; }

        public String getVideoUrl() { return videoUrl; }

        public String getAppBundle() { return appBundle; }

        public String getWaterfallName() { return waterfallName; }
    }
}
