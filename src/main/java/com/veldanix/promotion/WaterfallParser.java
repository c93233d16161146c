/*
 * Converts waterfall JSON text into a Waterfall with Gson: the text is read into a WaterfallDto
 * and each ApplicationDataDto entry becomes an AdData, added in list order. Any failure other than
 * a bad Repeat value makes parseJson return null instead of a partial Waterfall.
 */
package com.veldanix.promotion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Dto.waterfall.ApplicationDataDto;
import com.veldanix.promotion.Dto.waterfall.WaterfallDto;

public class WaterfallParser {
    String content;
    /**
     * One Gson instance is shared by all parsers.
     */
    private static Gson gson = new GsonBuilder().create();

    public WaterfallParser(String json) {
        this.content =  json; }

    public Waterfall parseJson() {
        try {
            if(gson == null) gson = new GsonBuilder().create();

            WaterfallDto waterfallDto =gson.fromJson(content, WaterfallDto.class);

            // Gson yields null for empty input, such as a file that read as nothing; throwing here
            // routes that case to the null return.
            if (waterfallDto == null) throw new Exception("Bad format of JSON");

            Waterfall waterfall = new Waterfall();

            // A missing WaterfallData list throws a NullPointerException here, which also ends in
            // the null return.
            for (ApplicationDataDto applicationDataDto : waterfallDto.WaterfallData) {

                // AdData is an inner class, so each ad is created on this Waterfall instance.
                Waterfall.AdData ad = waterfall.new AdData(applicationDataDto.Id,
                        applicationDataDto.AdName,
                        applicationDataDto.Bundle,
                        applicationDataDto.Image,
                        applicationDataDto.Video,
                        applicationDataDto.HeaderImage,
                        applicationDataDto.LogoImage,
                        applicationDataDto.PlayImage, 608, 1080);
                // Repeat is a string. An entry whose value is null or non-numeric is left out; the
                // other ads stay.
                try { ad.setDisplayLimit(Integer.parseInt(applicationDataDto.Repeat)); }
                catch (NumberFormatException e) { e.printStackTrace(); continue; }
                // AdName supplies both the ad name and the waterfall name.
                ad.setWaterfallName(applicationDataDto.AdName);
                waterfall.addAd(ad);
            }
            return waterfall;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }
}
