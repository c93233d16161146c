// Stand-in for Google Play services' advertising id client, which is not served here: one random id per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    /**
     * Never throws; the real client rejects main-thread calls.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static final class Info {
        private final String id;

        Info(String _id) {
            id = _id;
        }

        public String getId() {
            return id;
        }
    }
}
