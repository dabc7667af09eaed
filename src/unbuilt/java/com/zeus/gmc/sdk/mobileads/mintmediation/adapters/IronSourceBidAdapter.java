/*
 * Supplies the ironSource demand-only bidding token for auctions and tells the bid framework to
 * initialize the SDK before the token is requested.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.adapters;

import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.zeus.gmc.sdk.mobileads.mintmediation.bid.BidAdapter;

import java.util.Map;

public class IronSourceBidAdapter extends BidAdapter {

    @Override
    public String getBiddingToken(Context context, Map<String, Object> params) {
        return IronSource.getISDemandOnlyBiddingData();
    }

    @Override
    public boolean initSDKBeforeBid() {
        return true;
    }
}
