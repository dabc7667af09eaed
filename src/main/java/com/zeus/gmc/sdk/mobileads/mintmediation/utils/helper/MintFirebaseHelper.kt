/*
 * Turns JSON report objects into Firebase Analytics events. Each JSON field becomes a string
 * parameter in a Bundle, and events go to the FirebaseAnalytics instance stored by init. Before
 * init, events and user properties are silently dropped. Errors while converting or logging are
 * caught and only written to MLog.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog
import org.json.JSONObject

/**
 * 打点工具
 */
object MintFirebaseHelper {
    private var TAG: String = MintFirebaseHelper::class.java.simpleName
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Keys are copied in the JSON object's iteration order. An exception stops the loop, so the
     * returned bundle may hold only the keys copied before it.
     */
    private fun toBundle(jsonObject: JSONObject): Bundle {
        val bundle = Bundle()
        try {
            val it = jsonObject.keys()
            while (it.hasNext()) {
                val key = it.next()
                bundle.putString(key, jsonObject.getString(key))
            }
        } catch (e: Exception) {
            MLog.e(TAG, "JSONObject to Bundle error", e)
        }
        return bundle
    }

    fun init(firebaseAnalytics: FirebaseAnalytics) {
        mFirebaseAnalytics = firebaseAnalytics
        MLog.d(TAG, "MintFirebaseHelper init success")
    }

    /**
     * Every report sent here uses the fixed event name MintEvent, whatever its contents.
     */
    fun logEvent(eid: Int, reportJsonObject: JSONObject) {
        logEvent("MintEvent", toBundle(reportJsonObject))
    }

    fun logLR(reportType: Int, reportJsonObject: JSONObject) {
        val bundle = toBundle(reportJsonObject)
        // reportType is added after the JSON fields, so it replaces a JSON key of the same name
        // and is stored as an int rather than a string.
        bundle.putInt("reportType", reportType)
        logEvent("MintLR", bundle)
    }

    fun setUserProperty(key: String, value: String) { mFirebaseAnalytics?.setUserProperty(key, value) }

    private fun logEvent(name: String, params: Bundle) {
        try {
            // Returning early keeps calls made before init harmless.
            if (mFirebaseAnalytics == null) { return }
            mFirebaseAnalytics!!.logEvent(name, params)
            MLog.d(TAG, "Mint report $name to firebase $params")
        } catch (e: Exception) {
            MLog.e(TAG, "Mint report to firebase error", e)
        }
    }
}
