/*
 * Builds a Columbus bidding token from a JSON description of the placement and device, and falls
 * back to the base class token if that fails.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.content.Context;
import android.os.Build;

import com.zeus.gmc.sdk.mobileads.columbus.bid.BidderTokenProvider;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.AndroidUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.bid.BidAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.device.AdvertisingIdUtil;

import java.util.Map;

import org.json.JSONObject;

public class ColumbusBidAdapter extends BidAdapter {

    @Override
    public String getBiddingToken(Context context, Map<String, Object> map) {
        try {
            JSONObject tokenInfo = new JSONObject();
            // JSONObject.put with a null value removes the key, so "tagid" is absent when the map
            // is null or has no "placement_id". A value that is not a String throws a cast error,
            // and the fallback below is used.
            tokenInfo.put("tagid", map ==null ?null: (String) map.get("placement_id"));
            tokenInfo.put("userid", AdvertisingIdUtil.getGaid());
            tokenInfo.put("model", Build.MODEL);
            tokenInfo.put("country", AndroidUtils.getRegion(context));
            String biddingToken = BidderTokenProvider.getBidToken(context, tokenInfo.toString());
            return biddingToken;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON or fetching the SDK token threw.
        return super.getBiddingToken(context, map);
    }
}
