/*
 * Two shared executors: a cached pool that adds threads on demand, and a single thread that runs
 * tasks one by one in submission order.
 */
package com.zeus.gmc.sdk.mobileads.msa.adjump;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskRunner {
    public static final ExecutorService CACHED_EXECUTOR = Executors
            .newCachedThreadPool();
    public static final ExecutorService SINGLE_EXECUTOR = Executors
            .newSingleThreadExecutor();
}
