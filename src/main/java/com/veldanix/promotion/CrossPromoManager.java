/*
 * Acts as the single entry point of the promotion module. Initialize stores the activity, primes
 * GdprHelper with the stored or fetched policy data, builds a PromotionManager and a
 * SquareManager, and starts both waterfall downloads. Later calls read those shared managers:
 * showing the consent window or the promotion, requesting, placing or hiding a square, and playing
 * a video. Each of these logs and returns early if Initialize has not run. Two helpers turn event
 * data into a string map and parse native JSON results.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.IntResultCallback;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.util.HashMap;
import java.util.Map;

public class CrossPromoManager{
    /**
     * The activity and both managers are static, so they are shared across the process rather than
     * held by the instance. They stay null until Initialize runs, and the null checks in the other
     * methods test these fields.
     */
    static Activity _activity = null;
    static SquareManager sm;
    static PromotionManager pm;
    private static CrossPromoManager instance = null;
    private boolean isInterInitialised = false;
    /**
     * Blocks re-entry into Initialize. It is cleared only in the interstitial fetch callback, on
     * success, error or timeout, so a call made before that result arrives returns at once and its
     * callback is never called.
     */
    private boolean isInitialising = false;

    /**
     * Created lazily by Initialize or ParseAFResult, whichever runs first; ParseAFResult builds a
     * new Gson from it on each call.
     */
    private static GsonBuilder gson;

    private CrossPromoManager() {

    }

    /**
     * Builds the single instance on the first call; the private constructor keeps other code from
     * creating more.
     */
    public static CrossPromoManager getInstance() {
        if(CrossPromoManager.instance == null) {
            CrossPromoManager.instance = new CrossPromoManager();
        }

        return instance;
    }

    public void Initialize(Activity activity,SimpleCallback callback) {
        if (isInitialising) {
            return;
        }

        isInitialising = true;
        _activity = activity;

        // The activity must be set before getInitialData, which loads the stored policy model or
        // fetches it. Without an activity, getInitialData only logs an error.
        GdprHelper.getInstance().setActivity(_activity);
        GdprHelper.getInstance().getInitialData();

        isInterInitialised = false;

        pm = new PromotionManager(_activity);
        sm = new SquareManager(_activity);

        // Each of the three outcomes clears isInitialising and calls the caller's callback,
        // differing only in the log line. So the callback means the interstitial waterfall has
        // settled, not that it loaded.
        pm.FetchInterstitialAds(result -> {
            if (result instanceof Result.Success) {
                isInitialising = false;
                if (callback != null) {
                    callback.OnCallback();
                }
                Log.d("CP Inter waterfall", "waterfall downloaded for interstitials");
            }
            if (result instanceof Result.Error) {
                isInitialising = false;
                if (callback != null) {
                    callback.OnCallback();
                }
                Log.d("CP Inter waterfall", "waterfall download failed for interstitials");
            }
            if (result instanceof Result.TimeOut) {
                isInitialising = false;
                if (callback != null) {
                    callback.OnCallback();
                }
                Log.d("CP Inter waterfall", "waterfall download timed out for interstitials");
            }
        });
        // Runs alongside the interstitial fetch and only logs; it affects neither the callback nor
        // isInitialising.
        sm.FetchSquareAds(result -> {
            if (result instanceof Result.Success) {
                Log.d("CP Square waterfall", "waterfall downloaded for squares");
            }
            if (result instanceof Result.Error) {
                Log.d("CP Square waterfall", "waterfall download failed for squares");
            }
            if (result instanceof Result.TimeOut) {
                Log.d("CP Square waterfall", "waterfall download timed out for squares");
            }
        });

        if (gson == null) {
            gson = new GsonBuilder();
        }
    }

    /**
     * Copies the event's fields under fixed key names. The event type goes through toString, so it
     * must be non-null.
     */
    public Map<String, String> GetAFUserParams(EventResultCallback.EventResultData event) {
        Map<String, String> eventValues = new HashMap<>();

        eventValues.put("AdName", event.GetAfId());
        eventValues.put("SourceValue", event.GetSourceValue());
        eventValues.put("AdidValue", event.GetAdIdValue());
        eventValues.put("DateValue", event.GetDateValue());
        eventValues.put("DestinationValue", event.GetDestinationValue());
        eventValues.put("ImageValue", event.GetImageValue());
        eventValues.put("DestinationStoreId", event.GetDestinationStoreId());
        eventValues.put("EventType", event.GetEventType().toString());

        return eventValues;
    }

    /**
     * A null string gives an empty EventResultData without parsing; otherwise the JSON is read
     * into NativeData and wrapped.
     */
    public EventResultCallback.EventResultData ParseAFResult(String result) {
        if (result == null) {
            return new EventResultCallback.EventResultData();
        }
        if (gson == null) {
            gson = new GsonBuilder();
        }

        EventResultCallback.NativeData data = gson.create().fromJson(result, EventResultCallback.NativeData.class);
        return new EventResultCallback.EventResultData(data);
    }

    public void ShowGdprOrCp(IntResultCallback promoClosed, SimpleCallback onPromoClosed, EventResultCallback callback) {
        if (pm == null) {
            Log.d("CrossPromoManager", "CrossPromoManager not initialized, please Initialize the module before requesting showing GDPR or CP");
            return;
        }
        GdprHelper.getInstance().showCpOrGdpr(pm,promoClosed,onPromoClosed,callback);
    }

    /**
     * Forwards lifecycle events to the square manager only; before Initialize they are ignored.
     */
    public void onStop(){
      if(sm != null){
          sm.onStop();
      }
    }

    public void onStart(){
        if(sm != null){
            sm.onStart();
        }
    }

    public void RequestSquare(SimpleCallback onLoaded) {
        if (sm == null) {
            Log.e("CrossPromoManager", "CrossPromoManager not initialized, please Initialize the module before requesting square");
            return;
        }
        sm.RequestSquare(onLoaded);
    }

    public void ShowSquare(float x, float y, float width, float height, float rotation, EventResultCallback callback) {
        if (sm == null) {
            Log.e("CrossPromoManager", "CrossPromoManager not initialized, please Initialize the module before showing square");
            return;
        }
        sm.ShowSquare(x, y, width, height, rotation, callback);
    }

    public void ShowSquare(EventResultCallback callback) {
        if (sm == null) {
            Log.e("CrossPromoManager", "CrossPromoManager not initialized, please Initialize the module before requesting square");
            return;
        }
        sm.ShowSquare(callback);
    }

    public void HideSquare() {
        if (sm == null) {
            Log.e("CrossPromoManager", "CrossPromoManager not initialized, please Initialize the module before hiding square");
            return;
        }
        sm.HideSquare();
    }

    public void DownloadIfNecessaryAndDisplayVideo(SimpleCallback onShowed, EventResultCallback eventResultCallback, DownloadCallback downloadResult) {
        if (pm == null) {
            Log.e("CrossPromoManager", "CrossPromoManager not initialized, please Initialize the module before trying to download video");
            return;
        }

        // Puts onShowed into CallbackHandler's single shared slot, replacing any callback set
        // earlier, for example by ShowGdprOrCp.
        CallbackHandler.getInstance().onPromoClosed = onShowed;

        pm.DownloadIfNecessaryAndDisplayVideo(eventResultCallback, downloadResult);
    }
}
