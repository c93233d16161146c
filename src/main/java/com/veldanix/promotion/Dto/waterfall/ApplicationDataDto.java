/*
 * Raw entry of the server's waterfall JSON, kept as the strings received. Repeat therefore has to
 * be parsed before it can be used as a number.
 */
package com.veldanix.promotion.Dto.waterfall;

/**
 * One waterfall entry as the promotion server sends it. Repeat is a number written as a string.
 */
public class ApplicationDataDto {
    public String Id;
    public String AdName;
    public String Bundle;
    public String Image;
    public String Video;
    public String HeaderImage;
    public String LogoImage;
    public String PlayImage;
    public String Repeat;
}
