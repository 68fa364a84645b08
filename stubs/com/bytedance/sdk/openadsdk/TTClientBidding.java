package com.bytedance.sdk.openadsdk;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the CSJ SDK's bidding side of an ad: its media extra (with the bid "price") and win/loss. */
public class TTClientBidding {
    private final Map<String, Object> mediaExtra = new HashMap<>();
    public Boolean won;
    public String lossReason;

    TTClientBidding(AdSlot slot) {
        Object price = TTAdNative.PRICES.get(slot.codeId);
        if (price != null) {
            mediaExtra.put("price", price);
        }
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtra;
    }

    public void win(Double price) {
        won = true;
    }

    public void loss(Double price, String reason, String bidder) {
        won = false;
        lossReason = reason;
    }
}
