/*
 * One link in the consent window: PopUpActivity shows Text and opens Url when the link is tapped.
 */
package com.veldanix.promotion.Dto;

public class ClickableLinkDto {
    public String Text;
    public String Url;

    public ClickableLinkDto(String text, String url) {
        Text = text;
        Url = url;
    }
}
