package com.prilerex.hivecore.cache

import android.util.LruCache
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.cache.Network
import com.galvivo.ui.cache.Request
import com.galvivo.ui.cache.Result
import com.prilerex.hivecore.Logger
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The web views' resource cache (images): answers at once from memory, and downloads a resource
 * it does not hold in the background, so that the next page showing it is served from here.
 */
object HiveResourceLoader {

    /** How long background downloads wait after a page starts loading. */
    private const val DELAY_NANOS = 1_000_000_000L

    private val cache = object : LruCache<String, ByteArray>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }
    private val queued = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val downloader = Executors.newSingleThreadExecutor { Thread(it, "HiveResourceLoader").apply { isDaemon = true } }

    @Volatile
    private var resumeAt = 0L

    /** A page starts loading: background downloads wait a moment so as not to slow it down. */
    fun delayed() {
        resumeAt = System.nanoTime() + DELAY_NANOS
    }

    /** The cached bytes of [url], or null: the page then loads it itself and the cache fetches it for the next time. */
    fun loadResourceImmediately(url: String): ByteArray? {
        cache.get(url)?.let { return it }
        if (queued.add(url)) downloader.execute { download(url) }
        return null
    }

    private fun download(url: String) {
        try {
            val wait = resumeAt - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000)
            val request = Request(url, Request.MethodType.GET).apply {
                connectTimeoutSeconds = ConfigurationImpl.httpConnectTimeout
                readTimeoutSeconds = ConfigurationImpl.httpConnectTimeout
            }
            val response = Network.sync(request)
            val content = response.content
            if (response.result.code == Result.Code.Success && content != null) cache.put(url, content)
            else Logger.w("[HiveResourceLoader] $url not cached: ${response.result.message}")
        } finally {
            queued.remove(url)
        }
    }
}
