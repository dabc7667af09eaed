/*
 * Publishes string data to Pub/Sub topics through a PubSubTrack instance. The error, event or LR
 * topic is picked from the Configurations object cached in memory under "Config". The
 * configuration, executor and track instance are each created lazily on first use, and the track
 * instance needs ContextProvider.init to have run. Every publish is queued on one single-thread
 * executor, so messages go out in call order, off the caller's thread.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper

import android.util.Base64
import com.ot.pubsub.Configuration
import com.ot.pubsub.PubSubTrack
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.DataCache
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Configurations
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PubSubHelper {
    private const val PROJECT_ID = "your-project-id"
    private const val PRIVATE_KEY_ID = "YjIrJuBnUupnG9TaMqT4Pob6BYSuJRy3TsS1CgN1SjA9RUMuGYC6YN=="
    private const val TAG = "PubSub"

    /**
     * Built once on first access. The private key id is the constant's Base64 text, decoded with
     * NO_WRAP and read as UTF-8.
     */
    internal val pubSubConfiguration: Configuration by lazy {
        val byte = Base64.decode(PRIVATE_KEY_ID, Base64.NO_WRAP)
        Configuration.Builder()
            .setInternational(true)
            .setProjectId(PROJECT_ID)
            .setNeedGzipAndEncrypt(true)
            .setPrivateKeyId(String(byte, Charset.forName("UTF-8")))
            .build()
    }

    private val pubSubExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    private val pubSubTrackInstance: PubSubTrack by lazy {
        return@lazy PubSubTrack.createInstance(ContextProvider.getContext(), pubSubConfiguration)
    }

    fun publishError(data: String) {
        //获取PubSub Topic
        val topic = run {
            // The topic is read on the caller's thread, outside the try block in publish.
            val configurations = DataCache.getInstance().getFromMem("Config", Configurations::class.java)
            configurations.api.errorTopic
        }
        publish(topic, data)
    }

    fun publishEvent(data: String) {
        //获取PubSub Topic
        val topic = run {
            val configurations = DataCache.getInstance().getFromMem("Config", Configurations::class.java)
            configurations.api.eventTopic
        }
        publish(topic, data)
    }

    fun publishLR(data: String) {
        //获取PubSub Topic
        val topic = run {
            val configurations = DataCache.getInstance().getFromMem("Config", Configurations::class.java)
            configurations.api.lrTopic
        }
        publish(topic, data)
    }

    private fun publish(topic: String, data: String) {
        try {
            // The try covers only the submit call and the lazy executor creation. An exception
            // thrown inside the task is kept in the returned Future, which is not read.
            pubSubExecutor.submit {
                MLog.v(TAG, "[$topic]publish data: $data")
                pubSubTrackInstance.publish(topic, data)
            }
        } catch (e : Throwable){
            MLog.e(TAG, "pubSubConfiguration Throwable", e)
        }
    }

    /**
     * Queues work the same way as the two-argument publish but also sends attributes. It has no
     * try block, so a failure to submit reaches the caller.
     */
    private fun publish(topic: String, data: String, attributes: Map<String, String>) {
        pubSubExecutor.submit {
            MLog.v(TAG, "[$topic]publish data: $data attributes: $attributes")
            pubSubTrackInstance.publish(topic, data, attributes)
        }
    }
}
