package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper;

import android.content.Context;
import android.util.SparseArray;

import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterError;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdapterUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.DataCache;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Configurations;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Mediation;

/**
 * Walks the cached configuration's mediations in SparseArray order, acting as the init callback so
 * that each finished adapter starts the next one.
 */
public class InitAllAdNetworkHelper implements CustomAdInitCallback {

    private int mInitIndex;
    /**
     * The max number of adapters initialized in parallel.
     */
    private int mMaxParallelCount;
    private int mCurrentInitCount;

    private volatile boolean mInitStart = false;

    public static InitAllAdNetworkHelper getInstance() {
        return SingletonHolder.sInstance;
    }

    private InitAllAdNetworkHelper() {
    }

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * happen only once.
     */
    private static class SingletonHolder {
        private static final InitAllAdNetworkHelper sInstance = new InitAllAdNetworkHelper();
    }

    private void initAdNetworkInterval() {
        // With no configuration or no mediations there is nothing to walk: the flag is cleared so
        // that a later startAllAdNetworkInit can begin again.
        Configurations configurations = DataCache.getInstance().getFromMem("Config", null);
        if (configurations == null) {
            mInitStart = false;
            return;
        }
        SparseArray<Mediation> mediations = configurations.getMs();
        if (mediations == null) {
            mInitStart = false;
            return;
        }
        // All slots are busy, so a later callback resumes the walk.
        if (mCurrentInitCount >= mMaxParallelCount) {
            return;
        }
        // Every entry has been taken, so clearing the flag lets startAllAdNetworkInit begin a new
        // pass from index zero.
        if (mInitIndex >= mediations.size()) {
            // initialize is finished.
            mInitStart = false;
            return;
        }
        // The index advances before the null check, so a null entry is skipped rather than
        // retried, and the recursion steps over consecutive nulls.
        Mediation mediation = mediations.valueAt(mInitIndex++);
        if (mediation == null) {
            // continue find valid mediation.
            initAdNetworkInterval();
            return;
        }
        mCurrentInitCount++;
        initAdNetwork(mediation.getId(), this);
    }

    public void initAdNetwork(final int mediationId, CustomAdInitCallback callback) {
        // init with the provided application context.
        Context context = ContextProvider.INSTANCE.getContext();
        AdapterUtil.initAdNetworkWithDefaultConfig(context, mediationId, callback);
    }

    @Override
    public void onAdapterInitFailed(int netWorkId, AdapterError error) {
        // A failure frees its slot and continues the chain just as a success does.
        mCurrentInitCount--;
        initAdNetworkInterval();
    }


    @Override
    public void onAdapterInitSucceed(int netWorkId) {
        mCurrentInitCount--;
        initAdNetworkInterval();
    }

    /**
     * Starts initializing all ad networks of the cached configuration.
     */
    public void startAllAdNetworkInit() {
        // While a pass is running, further calls do nothing.
        if (mInitStart) {
            return;
        }
        mInitIndex = 0;
        mMaxParallelCount = 2;
        mInitStart = true;
        // fills every parallel slot; each finished adapter then starts the next one
        for (int i = 0; i < mMaxParallelCount; i++) {
            initAdNetworkInterval();
        }
    }

}
