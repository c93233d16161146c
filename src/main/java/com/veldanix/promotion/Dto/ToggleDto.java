/*
 * Plain data for one checkbox. PopUpActivity pairs each toggle with its checkbox by list position
 * and writes the checked state under Key.
 */
package com.veldanix.promotion.Dto;

/**
 * One consent choice: its text, whether it starts checked, and the preference key it is stored under.
 */
public class ToggleDto {
    public String Text;
    public boolean DefaultValue;
    public String Key;

    public ToggleDto(String text, boolean defaultValue, String key) {
        Text = text;
        DefaultValue = defaultValue;
        Key = key;
    }
}
