/*
 * Reads the biz trace id, price and return price from the server answer, with missing fields
 * becoming an empty string or 0. The trace id is the key under which AdContext stores the ad.
 */
package com.ixtavio.mobad.core;

import org.json.JSONObject;

/** The ad server's answer to a request. */
public class AdResponse {
    private final String bizTraceId;
    private final int price;
    private final int returnPrice;

    public AdResponse(JSONObject json) {
        bizTraceId = json.optString("bizTraceId");
        price = json.optInt("price");
        returnPrice = json.optInt("returnPrice");
    }

    public String getBizTraceId() {
        return bizTraceId;
    }

    public int getPrice() {
        return price;
    }

    public int getReturnPrice() {
        return returnPrice;
    }
}
