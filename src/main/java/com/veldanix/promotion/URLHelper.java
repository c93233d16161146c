/*
 * Builds the promotion server's addresses by appending a path and a query to one base address. The
 * base is read again on every call, so changing the property affects only later requests.
 */
package com.veldanix.promotion;

/**
 * Addresses on the promotion server. Its base address is the system property
 * "veldanix.promotion.server", which defaults to the server's stand-in on this machine.
 */
public class URLHelper {

    private static String getServerURL() {
        return System.getProperty("veldanix.promotion.server", "https://localhost:8443");
    }

    /**
     * For example, country "FR" and package "com.game" give <base>/config/com.game?country=FR.
     * Neither value is URL-encoded.
     */
    public static String getMainConfigURL(String country, String packageId) {
        return getServerURL() + "/config/" + packageId + "?country=" + country;
    }

    public static String getWaterfallURL(String type, String packageName) {
        return getServerURL() + "/waterfall/" + type + "/" + packageName;
    }
}
