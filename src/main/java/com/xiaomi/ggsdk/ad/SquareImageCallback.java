/*
 * Finishes a square ad's load from the batch result. When every download succeeded, it rebuilds
 * each image's local path from the same cache folder and file-name rule, one list per group. It
 * then marks the ad ready, reports it loaded, and shows it when auto show is set.
 */
package com.xiaomi.ggsdk.ad;

import cache.AdCacheDirs;
import download.ImageBatch;
import util.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Ends a square ad's load once its images are downloaded: the local paths, one list per image
 * group, then ready, loaded and, for loadAndShow, shown.
 */
public class SquareImageCallback implements ImageBatch.Callback {
    private final SquareAd.SquareLoadTask mTask;
    private final SquareAd mSquareAd;

    public SquareImageCallback(SquareAd.SquareLoadTask task, SquareAd squareAd) {
        mTask = task;
        mSquareAd = squareAd;
    }

    @Override
    public void onComplete(boolean success) {
        // On failure no paths are set and the ready flag is left untouched.
        if (!success) {
            if (mSquareAd.mListener != null) {
                mSquareAd.mListener.onAdLoadFailed("ad src download failed!");
            }
            return;
        }
        // These paths must match where the batch saved the files: the same AdCacheDirs folder and
        // the same HttpRequest.fileName rule.
        String dir = AdCacheDirs.dir(mTask.positionId, mTask.adData.contentId);
        List<List<String>> filePaths = new ArrayList<>();
        for (List<String> group : mTask.adData.imageGroups) {
            List<String> paths = new ArrayList<>();
            for (String url : group) {
                paths.add(dir + "/" + HttpRequest.fileName(url));
            }
            filePaths.add(paths);
        }
        mSquareAd.mFilePaths = filePaths;
        // Paths are set before the ready flag, and show runs only after onAdLoaded, so show
        // already finds the file paths in place.
        mSquareAd.mIsReady = true;
        if (mSquareAd.mListener != null) {
            mSquareAd.mListener.onAdLoaded();
        }
        if (mSquareAd.mAutoShow) {
            mSquareAd.show();
        }
    }
}
