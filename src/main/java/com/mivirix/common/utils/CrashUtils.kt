/*
 * Keeps up to the 200 most recent key-value log entries in memory and returns a copy of them for
 * crash reporting.
 */
package com.mivirix.common.utils

import android.util.LruCache

object CrashUtils {

    private val lruCache = object : LruCache<String, String>(200) {
        override fun create(key: String): String? = null

        override fun entryRemoved(
            evicted: Boolean,
            key: String,
            oldValue: String,
            newValue: String?
        ) {

        }

        // Counting each entry as 1 makes the 200 limit a count of entries; beyond it, the least
        // recently used entry is evicted.
        override fun sizeOf(key: String, value: String): Int = 1
    }

    fun put(key: String, value: String) {
        tryCatch {
            lruCache.put(key, value)
        }
    }

    fun getLogReport(): Map<String, String> {
        return try {
            // snapshot returns a copy ordered from least to most recently used, so later puts do
            // not change the returned map.
            lruCache.snapshot()
        } catch (e: Exception) {
            e.printStackTrace()
            mutableMapOf()
        }
    }
}
