/*
 * Gathers device, app and locale facts and packs them into a map from request header names to
 * values. Each getter reads its platform value on demand. getHeaders calls them all once and
 * leaves out the language header when there is no default locale.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceInformation {

    private Context context;

    public DeviceInformation(Context context){
       this.context = context;
    }

    public String getDeviceVersion(){
        return Build.MODEL;
    }

    public String getOSVersion(){
        return Build.VERSION.RELEASE;
    }

    public String getSDKVersion(){
        // Read from the app's string resources, so the Context must carry those resources.
        return context.getResources().getString(R.string.framework_version);
    }

    public String getManufacturer(){
        return Build.MANUFACTURER;
    }

    public String getCountry(){
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public String getBundleId(){
        return context.getPackageName();
    }

    /**
     * getAdvertisingIdInfo blocks and cannot run on the main thread. Any exception, including that
     * one, yields an empty string instead of an ID.
     */
    public String getAUID(){
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(this.context).getId();
        }
        catch (Exception ex){
            return "";
        }
    }

    /**
     * Turns a locale such as en_US into en-US by swapping underscores for hyphens.
     */
    public String getAcceptLangage(){
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return null;
        }
        String localeStr = locale.toString();
        return localeStr.replace("_", "-");
    }

    /**
     * Fills an anonymous HashMap subclass in its initializer block. The language is read
     * beforehand so the block can skip it when null. getAUID runs here too, so this method has the
     * same main-thread limit.
     */
    public Map<String,String> getHeaders(){

        final String language = getAcceptLangage();

        return new HashMap<String,String>(){
            {
                put(HeaderName.deviceVersion, getDeviceVersion());
                put(HeaderName.osVersion,getOSVersion());
                put(HeaderName.sdkVersion,getSDKVersion());
                put(HeaderName.manufacturer,getManufacturer());
                put(HeaderName.bundleId,getBundleId());
                put(HeaderName.country,getCountry());
                put(HeaderName.auid, getAUID());
                if(language != null) {
                    put(HeaderName.acceptLanguage, language);
                }
            }
        };
    }

    /**
     * Header name constants used as map keys by getHeaders.
     */
    public final class HeaderName
    {
        public final static String deviceVersion="X-Device-Version";
        public final static String osVersion="X-OS-Version";
        public final static String sdkVersion="X-SDK-Version";
        public final static String manufacturer="X-Manufacturer";
        public final static String bundleId="X-Bundle-Id";
        public final static String country="X-Country";
        public final static String auid="X-AUID";
        public final static String acceptLanguage ="Accept-Langage";
    }

}
