/*
 * Converts the policy pop-up model and event data to and from JSON with one shared Gson instance,
 * and fetches the policy model from the server. When a fetch fails or parsing yields null, the
 * load and parse methods return a built-in default model instead of null.
 */
package com.veldanix.promotion;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Dto.ToggleDto;
import com.veldanix.promotion.Unity3d.EventResultCallback;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class JSONLoader {
    private static final String TAG = JSONLoader.class.getSimpleName();

    /**
     * Created when the class loads; each method recreates it if it is ever null, so calls never
     * meet a null Gson.
     */
    private static Gson gson = new GsonBuilder().create();

    public JSONLoader() {
    }

    /**
     * Starts the parse task on the config URL and waits at most one second on the calling thread.
     * A timeout, interruption or task failure returns the default model. The URL uses GdprHelper's
     * locale country, so that helper needs its activity set.
     */
    public PopUpWindowDto loadFromVeldanixServer(String packageId){
        if(gson == null) {
            gson = new GsonBuilder().create();
        }

        String result = "";

        try{
            String url = URLHelper.getMainConfigURL(GdprHelper.getInstance().getLocaleCountry(), packageId);

            JSONParser.ParseJson task = new JSONParser.ParseJson();
            result = task.execute(url).get(1, TimeUnit.SECONDS);
        }catch (Exception e) {
            Log.e(JSONLoader.TAG, "Failed to fetch JSON. Stacktrace: \n" + e.getMessage());
            return this.getDefaultPopUpWindowDto();
        }

        // An empty or null result makes Gson return null, which getModelFromJson replaces with the
        // default.
        return this.getModelFromJson(result);
    }

    public String getJsonFromModel(PopUpWindowDto model) {
        if(gson == null) {
            gson = new GsonBuilder().create();
        }

        return gson.toJson(model, PopUpWindowDto.class);
    }

    public String getJsonFromEvent(EventResultCallback.NativeData data) {
        if(gson == null) {
            gson = new GsonBuilder().create();
        }

        return gson.toJson(data, EventResultCallback.NativeData.class);
    }

    /**
     * Null or empty input gives null from fromJson and so the default. Malformed JSON throws from
     * fromJson instead of falling back.
     */
    public PopUpWindowDto getModelFromJson(String json) {
        if(gson == null) {
            gson = new GsonBuilder().create();
        }

        PopUpWindowDto result = gson.fromJson(json, PopUpWindowDto.class);
        if(result == null){
            result = getDefaultPopUpWindowDto();
        }

        return result;
    }

    /**
     * Built-in model with a true flag, a title, the body text, a button label, three clickable
     * links and one toggle. It serves as the fallback both for a failed fetch and for a null parse
     * result.
     */
    public PopUpWindowDto getDefaultPopUpWindowDto(){
        return new PopUpWindowDto(
                true ,
                "Veldanix game conditions",
                "By tapping accept, you accept the game's EULA, the Terms of Use and the Privacy Policy. You also agree to the collection and sharing of data to improve your player experience, and for analytics, advertising and connection to social networks. \n" +
                        " \n" +
                        "We use different technologies such as SDK to allow us and our partners to recognize your device and store some information about your preferences or past actions. We can collect information and share for different purposes, E.g., : \n" +
                        " \n" +
                        "- To offer you the best possible experience \n" +
                        " \n" +
                        "- To do analytic and to measure the player behaviour and improve our apps \n" +
                        " \n" +
                        "- To debug our games \n" +
                        " \n" +
                        "- To show you advertising that is relevant to you \n" +
                        " \n" +
                        "- To debug our games bug detection \n" +
                        " \n" +
                        "- To fight against fraud \n" +
                        " \n" +
                        "- To process online payment  \n" +
                        " \n" +
                        "- To provide you with supplementary services. \n" +
                        " \n" +
                        "If you do not want your information to be collected and shared by Ubisoft, you can uncheck the box below: \n" ,
                "I ACCEPT",
                Arrays.asList(
                        new ClickableLinkDto("EULA","https://legal.ubi.com/eula"),
                        new ClickableLinkDto("Terms of use","https://legal.ubi.com/termsofuse"),
                        new ClickableLinkDto("Privacy Policy","https://legal.ubi.com/privacypolicy")
                ),
                Arrays.asList(
                        new ToggleDto("I accept the use of technologies for analytical purposes and marketing/ads purposes.",true,"VELDANIX_PRIVACY_GDPR")
                ));
    }
}
