/*
 * Converts the SDK's AdJumpInfoBean into the jump library's AdInfoBean and passes it, along with
 * the bean's jump control, to AdJumpHandlerUtils, which carries out the jump.
 */
package com.zeus.gmc.sdk.mobileads.columbus.adjumper.common;

import android.content.Context;

import com.zeus.gmc.sdk.mobileads.msa.adjump.AdJumpHandlerUtils;
import com.zeus.gmc.sdk.mobileads.msa.adjump.common.AdInfoBean;

public class AdJumper {

    public static void handleJumpAction(Context context, AdJumpInfoBean bean) {
        // Each field is copied one for one, and every getter is called on bean, so a null bean
        // throws before any jump happens.
        AdJumpHandlerUtils.handleJumpAction(context, new AdInfoBean.Builder()
            .setLandingPageUrl(bean.getLandingPageUrl())
            .setDownloadPackageName(bean.getDownloadPackageName())
            .setDeeplink(bean.getDeeplink())
            .setDspName(bean.getDspName())
            .setAdId(bean.getAdId())
            .setTargetType(bean.getTargetType())
            .setTagID(bean.getTagID())
            .setEx(bean.getEx())
            .build(), bean.getAdJumpControl());
    }

}
