/*
 * Holds the Application handed to init and returns it as a Context or an Application. init must
 * run before either getter, because reading the lateinit field earlier throws. init also sets up
 * ActLifecycle, which supplies the current activity.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils

import android.app.Activity
import android.app.Application
import android.content.Context

object ContextProvider {
    private lateinit var context: Application

    fun getContext(): Context { return context }

    fun getApplication(): Application { return context }

    fun init(application: Application) {
        context = application
        ActLifecycle.getInstance().init(application)
    }

    val activity: Activity?
        get() = ActLifecycle.getInstance().activity
}
