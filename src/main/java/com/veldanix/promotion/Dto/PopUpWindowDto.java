/*
 * Plain holder for the consent window's content. PopUpActivity loops over Links and Toggles
 * without null checks, so both lists must be present, even when they are empty.
 */
package com.veldanix.promotion.Dto;

import java.util.List;

/**
 * The consent policy that the pop-up shows; Gson reads and writes the fields as the JSON's keys.
 */
public class PopUpWindowDto {
    public boolean IsFirstPopUpAvailable;
    public String Title;
    public String Text;
    public String ButtonText;
    public List<ClickableLinkDto> Links;
    public List<ToggleDto> Toggles;

    public PopUpWindowDto(boolean isFirstPopUpAvailable, String title, String text, String buttonText,
                          List<ClickableLinkDto> links, List<ToggleDto> toggles) {
        IsFirstPopUpAvailable = isFirstPopUpAvailable;
        Title = title;
        Text = text;
        ButtonText = buttonText;
        Links = links;
        Toggles = toggles;
    }
}
