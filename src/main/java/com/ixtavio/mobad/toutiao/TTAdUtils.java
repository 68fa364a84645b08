/*
 * Supports client-side bidding with the ad SDK. It reads a price from each ad type's media extra
 * map, builds a pass-through visibility parameter for a view, and reports bid wins and losses back
 * to the SDK. Every price getter uses one shared parser, so a null ad, a missing key or an
 * unreadable value all give 0. The win and loss calls do nothing when the bidding object is null.
 */
package com.ixtavio.mobad.toutiao;

import android.view.View;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTClientBidding;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.ixtavio.mobad.common.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

public class TTAdUtils {

    /**
     * Returns 0 for a null ad; otherwise it parses the ad's media extra map. The other four
     * getters follow the same pattern for their ad types.
     */
    public final static int getSplashPrice(CSJSplashAd ad){
        if(ad!=null){
            return parsePrice(ad.getMediaExtraInfo());
        }else{
            return 0;
        }
    }

    public final static int getFeedPrice(TTFeedAd ad){
        if(ad!=null){
            return parsePrice(ad.getMediaExtraInfo());
        }else{
            return 0;
        }
    }
    public final static int getFullScreenVideoPrice(TTFullScreenVideoAd ad){
        if(ad!=null){
            return parsePrice(ad.getMediaExtraInfo());
        }else{
            return 0;
        }
    }
    public final static int getNativeExpressPrice(TTNativeExpressAd ad){
        if(ad!=null){
            return parsePrice(ad.getMediaExtraInfo());
        }else{
            return 0;
        }
    }
    public final static int getRewardVideoPrice(TTRewardVideoAd ad){
        if(ad!=null){
            return parsePrice(ad.getMediaExtraInfo());
        }else{
            return 0;
        }
    }

    private final static int parsePrice(Map<String, Object> extras) {
        int price = 0;
        try {
            if(extras!=null && extras.containsKey("price")) {
                // A non-Integer value throws ClassCastException and a null value throws when
                // unboxed; both are swallowed, leaving price at 0.
                price = (Integer) extras.get("price");
            }
        } catch (Exception e) {
        }
        return price;
    }

    /**
     * 添加透传参数
     */
    public static Map<String, String> buildTransportParams(View view){
        float transparency = ViewUtil.getTransparency(view);
        int coverRatio = ViewUtil.getCoverRatio(view);
        Map<String, String> mbidTransport = new HashMap<>();
        // Produces one entry; for example, transparency 0.5 and cover ratio 30 give
        // "transparency-0.5;coverRatio-30".
        mbidTransport.put("cTransport", "transparency-" + transparency + ";coverRatio-" +
                coverRatio);
        return mbidTransport;
    }

    /**
     * 添加透传参数
     */
    public static Map<String, String> buildTransportParamsForCover(View view, View coverView){
        float transparency = ViewUtil.getTransparency(view);
        // Unlike buildTransportParams, this measures the cover ratio on a separate cover view,
        // while transparency still comes from the ad view.
        int coverRatio = ViewUtil.getCoverRatio(coverView);
        Map<String, String> mbidTransport = new HashMap<>();
        mbidTransport.put("cTransport", "transparency-" + transparency + ";coverRatio-" +
                coverRatio);
        return mbidTransport;
    }

    public final static void notifyWin(TTClientBidding ttClientBidding){
        if(ttClientBidding!=null){
            ttClientBidding.win(null);
        }
    }

    public final static void notifyLoss(TTClientBidding ttClientBidding, int reason){
        if(ttClientBidding != null){
            int sReason = 1;
            // Maps the caller's reason to the code sent to the SDK: 2 stays 2, 1 becomes 102, and
            // any other value becomes 1, so reason 1 is reported as the string "102".
            switch (reason){
                case 2:
                    sReason = 2;
                    break;
                case 1:
                    sReason = 102;
                    break;
                default:
                    sReason = 1;
                    break;
            }
            ttClientBidding.loss(null, String.valueOf(sReason), null);
        }
    }

}
