/*
 * Top-level shape of the waterfall JSON: the entries sit in WaterfallData, in list order.
 */
package com.veldanix.promotion.Dto.waterfall;

import java.util.List;

public class WaterfallDto {
    public List<ApplicationDataDto> WaterfallData;
}
