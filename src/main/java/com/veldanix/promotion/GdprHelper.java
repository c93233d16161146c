/*
 * Tracks the player's consent state and the policy pop-up settings for the promotion module.
 * getInitialData takes the policy model from the app's private preferences or, when none is
 * stored, from the server, writes it back and caches it in a static field. isVeldanixGdprOptin
 * combines that model with the stored opt-in flag to report first launch, accepted or refused.
 * showCpOrGdpr uses that status to open either the consent activity or the promotion. Most methods
 * need setActivity first, because preferences are read through the activity.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.IntResultCallback;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.SimpleCallback;
import com.safedk.android.utils.Logger;

public class GdprHelper {

    /**
     * Keys in the preferences file named after the package plus .promotion: the age is stored as
     * an int, the opt-in as a boolean and the policies as the JSON of a PopUpWindowDto.
     */
    public static final String SHARED_PREFS_CCPA_AGE = "PlayerCCPAAge";

    public static final String SHARED_PREFS_GDPR_OPTIN_KEY = "PlayerGDPROptIn";

    public static final String SHARED_PREFS_Policies_Json = "VeldanixPoliciesJson";

    private static final String TAG = GdprHelper.class.getSimpleName();
    private static GdprHelper instance = null;

    private Activity activity = null;

    /**
     * Static and shared by all calls. isVeldanixGdprOptin and isFirstPopUpAvailable read
     * preferences only while it is null; getInitialData overwrites it and getPopUpWindow fills it
     * with the default.
     */
    private static PopUpWindowDto popUpWindowDto = null;

    private JSONLoader jsonLoader;

    /**
     * Cached result and current loader for loadWaterfallInterstitial; a non-null waterfall is
     * handed out without loading again.
     */
    private Waterfall waterfallInterstitial = null;
    private WaterfallLoader waterfallLoader;

    /**
     * Callback shape with a flag telling whether the promotion was already loaded or loading, plus
     * an error reason.
     */
    public interface PromotionLoadCallback {
        void OnPromotionLoaded(boolean isAlreadyLoadedOrLoading);
        void OnPromotionFailedToLoad(PromotionLoadError error);

        enum PromotionLoadError {
            UNDEFINED_ERROR,
            ALREADY_IN_PROGRESS
        }
    }

    // singleton pour avoir toujours la même instance
    private GdprHelper() {
    }

    /**
     * Lazily creates the one shared instance, so setActivity on it is seen by every later caller.
     */
    public static GdprHelper getInstance() {
        if (GdprHelper.instance == null) {
            GdprHelper.instance = new GdprHelper();
        }
        return GdprHelper.instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The consent window is shown only for GDPR_FIRST_LAUNCH, which then reports accepted or
     * refused. Every other status goes straight to the promotion. Both paths finish with
     * onPromoClosed: directly after the window, or through CallbackHandler after the promotion.
     * isVeldanixGdprOptin throws when no activity is set.
     */
    public void showCpOrGdpr(final PromotionManager pm, final IntResultCallback promoClosed, final SimpleCallback onPromoClosed, final EventResultCallback callback) {
        // With no policy JSON stored and none cached, the status is first launch, so the window
        // opens. The status is computed again for the log line.
        if (GdprHelper.getInstance().isVeldanixGdprOptin().GetValue() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue()) {
            Log.d(TAG, "showCpOrGdpr: value " + GdprHelper.getInstance().isVeldanixGdprOptin().GetValue());
            GdprHelper.getInstance().openVeldanixGdprWindow((hasContinued) -> {
                if (hasContinued) {
                    // hasContinued true maps to the accepted code, false to refused; onPromoClosed
                    // runs after either.
                    promoClosed.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
                }
                else {
                    promoClosed.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                }
                onPromoClosed.OnCallback();
            });
        }
        else
        {
            Log.d("ShowPromotion", "Trying to show promotion");

            // Placed in CallbackHandler's shared slot before the video flow starts, replacing any
            // earlier callback.
            CallbackHandler.getInstance().onPromoClosed = () -> {
                onPromoClosed.OnCallback();
            };

            Log.d("CP Inter", "Promo closed callback");
            // Success reports the loaded code, while error and timeout both report the same
            // undefined-error code.
            pm.DownloadIfNecessaryAndDisplayVideo(callback, (result) -> {
                if (result instanceof Result.Success) {
                    promoClosed.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
                    Log.d("CrossPromotion", "Video displayed successfully");
                }
                if (result instanceof Result.Error) {
                    promoClosed.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                    Log.d("CrossPromotion", "Video not displayed : error");
                }
                if (result instanceof Result.TimeOut) {
                    promoClosed.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                    Log.d("CrossPromotion", "Video not displayed : timeout");
                }
            });
        }
    }

    /**
     * Stores opt-in false. When a model is present and its first pop-up is available, a later
     * isVeldanixGdprOptin then gives refused instead of first launch; commit writes at once.
     */
    public void setNotGDPRCountry() {
        if (this.activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        SharedPreferences sharedPreferences = this.activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        sharedPreferencesEditor.putBoolean(GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, false);
        sharedPreferencesEditor.commit();
    }

    /**
     * The callback goes into a static field of PopUpActivity so the new activity can reach it. A
     * second call before the window reports replaces it. The zero exit animation means only the
     * fade-in plays.
     */
    public void openVeldanixGdprWindow(BoolResultCallback resultCallback) {
        if (this.activity == null) {
            Log.e(GdprHelper.TAG, "Activity is not set.. Please set the activity");
            return;
        }

        PopUpActivity.resultCallback = resultCallback;
        Intent intent = new Intent(this.activity.getApplicationContext(), PopUpActivity.class);
        safedk_Activity_startActivity(activity, intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * Same as openVeldanixGdprWindow, but the intent carries the IS_UNITY extra set to true.
     */
    public void openUnityVeldanixGdprWindow(BoolResultCallback resultCallback) {
        if (this.activity == null) {
            Log.e(GdprHelper.TAG, "Activity is not set.. Please set the activity");
            return;
        }

        PopUpActivity.resultCallback = resultCallback;
        Intent intent = new Intent(this.activity.getApplicationContext(), PopUpActivity.class);
        intent.putExtra("com.veldanix.IS_UNITY", true);
        safedk_Activity_startActivity(activity, intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * The order of checks matters. The model comes first: if its first pop-up is unavailable, the
     * opt-in is saved as true and accepted is returned without the window. Only then is the stored
     * flag read. Example with the pop-up available: no flag gives first launch, true gives
     * accepted, false gives refused.
     */
    public GDPROptInStatus isVeldanixGdprOptin() {
        if (this.activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        final SharedPreferences sharedPreferences = activity.getSharedPreferences(this.activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);

        if(popUpWindowDto == null) {
            String jsonPopUpWindowDto = sharedPreferences.getString(SHARED_PREFS_Policies_Json, null);
            if(jsonPopUpWindowDto == null) {
                return GDPROptInStatus.GDPR_FIRST_LAUNCH;
            }
            popUpWindowDto = this.getJSONLoader().getModelFromJson(jsonPopUpWindowDto);
        }

        if(!popUpWindowDto.IsFirstPopUpAvailable){
            Utils.savePlayerPreference(activity,SHARED_PREFS_GDPR_OPTIN_KEY, true);
            return GDPROptInStatus.GDPR_ACCEPTED;
        }

        if (!sharedPreferences.contains(SHARED_PREFS_GDPR_OPTIN_KEY)) {
            return GDPROptInStatus.GDPR_FIRST_LAUNCH;
        }

        if(sharedPreferences.getBoolean(SHARED_PREFS_GDPR_OPTIN_KEY, false)) {
            return GDPROptInStatus.GDPR_ACCEPTED;
        }

        return GDPROptInStatus.GDPR_REFUSED;
    }

    /**
     * Returns false when no policy JSON is stored, while isVeldanixGdprOptin treats that same
     * state as first launch.
     */
    public boolean isFirstPopUpAvailable(){
        if (this.activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        if(popUpWindowDto == null) {
            final SharedPreferences sharedPreferences = activity.getSharedPreferences(this.activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            String jsonPopUpWindowDto = sharedPreferences.getString(GdprHelper.SHARED_PREFS_Policies_Json, null);
            if(jsonPopUpWindowDto == null) {
                return false;
            }
            popUpWindowDto = this.getJSONLoader().getModelFromJson(jsonPopUpWindowDto);
        }
        return popUpWindowDto.IsFirstPopUpAvailable;
    }

    /**
     * Returns 0 when no age has been stored.
     */
    public int returnGDPRAge(){
        if(activity == null){
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        final SharedPreferences sharedPreferences = activity.getSharedPreferences(this.activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);

        return sharedPreferences.getInt(GdprHelper.SHARED_PREFS_CCPA_AGE,0);
    }

    /**
     * Every failure, including a missing activity, is caught and only logged, leaving
     * popUpWindowDto as it was.
     */
    public void getInitialData() {
        try {
            if (this.activity == null) {
                Log.e(TAG, "activity is not set.. Please set the activity");
                throw new RuntimeException("Activity not set.");
            }
            final SharedPreferences sharedPreferences = this.activity.getSharedPreferences(this.activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            // Once anything is stored, later launches take this branch and do not contact the
            // server again until the preferences are cleared.
            if (sharedPreferences.getString(SHARED_PREFS_Policies_Json, null) != null) {
                String jsonPopUpWindowDto = sharedPreferences.getString(SHARED_PREFS_Policies_Json, null);
                popUpWindowDto = this.getJSONLoader().getModelFromJson(jsonPopUpWindowDto);
            }else{
                // Whatever comes back is saved, including the built-in default that
                // loadFromVeldanixServer returns when the fetch fails.
                popUpWindowDto = this.getJSONLoader().loadFromVeldanixServer(this.activity.getPackageName());
                sharedPreferencesEditor.putString(SHARED_PREFS_Policies_Json, this.getJSONLoader().getJsonFromModel(popUpWindowDto));
                sharedPreferencesEditor.commit();
            }
        }catch (Exception e){
            Log.e("VeldanixSDKUnityHelper", "We got an error in region check" + e.getMessage());
        }
    }

    public PopUpWindowDto getPopUpWindow(){
        if(popUpWindowDto==null){
            // Caches the default, so later isVeldanixGdprOptin calls use it as well.
            popUpWindowDto=this.getJSONLoader().getDefaultPopUpWindowDto();
        }
        return popUpWindowDto;
    }

    /**
     * Clears the whole preferences file: opt-in, age and stored policy JSON. The cached model in
     * memory is kept.
     */
    private void resetGDPROptin() {
        if (this.activity == null) {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }

        SharedPreferences sharedPreferences = this.activity.getSharedPreferences(this.activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    /**
     * From API 24 the configuration holds a locale list and its first entry is used; older
     * versions read the single locale field. Needs setActivity first, since activity is used
     * without a check.
     */
    public String getLocaleCountry(){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        return activity.getApplicationContext().getResources().getConfiguration().locale.getCountry();
    }

    private JSONLoader getJSONLoader() {
        if(jsonLoader == null) {
            jsonLoader = new JSONLoader();
        }
        return jsonLoader;
    }

    /**
     * Hands back the cached waterfall at once if there is one; otherwise it starts a loader unless
     * one is already loading. A call made during a load starts nothing, and only the first call's
     * listener hears the result.
     */
    private void loadWaterfallInterstitial(final String url, final WaterfallLoader.Listener callback)
    {
        if (waterfallInterstitial != null) {
            Log.d(TAG, "loadWaterfallInterstitial: Waterfall already loaded");
            callback.onWaterfallLoaded(waterfallInterstitial);
            return;
        }
        if (waterfallLoader == null || !waterfallLoader.IsLoading()) {
            waterfallLoader = new WaterfallLoader(this.activity, url, new WaterfallLoader.Listener() {
                @Override
                public void onWaterfallLoaded(final Waterfall waterfall) {
                    Log.d(TAG, "onWaterfallLoaded " + url);
                    waterfallInterstitial = waterfall;
                    callback.onWaterfallLoaded(waterfallInterstitial);
                }

                @Override
                public void onWaterfallFailedToLoad(final int code) {
                    Log.e(TAG, "Waterfall Failed to Load " + url);
                    callback.onWaterfallFailedToLoad(code);
                }
            });
            waterfallLoader.load();
        }
    }

    /**
     * Gives a stored boolean as the text true or false and an absent key as an empty string; the
     * key must hold a boolean. Needs setActivity first.
     */
    public String getSharedPolicyValue(String key){
        final SharedPreferences sharedPreferences = this.activity.getSharedPreferences(this.activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        if(!sharedPreferences.contains(key)){
            return "";
        }
        return sharedPreferences.getBoolean(key,false)?"true":"false";
    }

    /**
     * Logs a fixed trace line, then starts the activity; a null intent is dropped without starting
     * anything.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
