// Stand-in for MMKV (com.tencent:mmkv), whose JNI library cannot load on the JVM: the same calls,
// keeping each id's values in memory for the life of the process.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor() : SharedPreferences, SharedPreferences.Editor {
    private val map = ConcurrentHashMap<String, Any>()

    fun allKeys(): Array<String>? = map.keys.toTypedArray()
    fun containsKey(key: String) = map.containsKey(key)
    fun removeValueForKey(key: String) { map.remove(key) }
    fun clearAll() = map.clear()

    @Suppress("UNCHECKED_CAST")
    private fun <T> read(key: String?, def: T): T = (key?.let { map[it] } as? T) ?: def
    private fun write(key: String?, v: Any?) = apply { if (key == null) return@apply; if (v == null) map.remove(key) else map[key] = v }

    /**
     * Returns a copy of every stored value. MMKV's getAll instead throws
     * UnsupportedOperationException and points callers to allKeys.
     */
    override fun getAll(): MutableMap<String, *> = HashMap(map)
    override fun getString(key: String?, defValue: String?): String? = read(key, defValue)
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = read(key, defValues)
    override fun getInt(key: String?, defValue: Int) = read(key, defValue)
    override fun getLong(key: String?, defValue: Long) = read(key, defValue)
    override fun getFloat(key: String?, defValue: Float) = read(key, defValue)
    override fun getBoolean(key: String?, defValue: Boolean) = read(key, defValue)
    override fun contains(key: String?) = key != null && map.containsKey(key)
    override fun edit(): SharedPreferences.Editor = this
    /**
     * The listener is silently ignored here and in unregister below. MMKV throws
     * UnsupportedOperationException for both calls.
     */
    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) {}
    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener?) {}
    override fun putString(key: String?, value: String?) = write(key, value)
    override fun putStringSet(key: String?, values: MutableSet<String>?) = write(key, values?.toMutableSet())
    override fun putInt(key: String?, value: Int) = write(key, value)
    override fun putLong(key: String?, value: Long) = write(key, value)
    override fun putFloat(key: String?, value: Float) = write(key, value)
    override fun putBoolean(key: String?, value: Boolean) = write(key, value)
    override fun remove(key: String?) = write(key, null)
    override fun clear() = apply { map.clear() }
    override fun commit() = true
    override fun apply() {}

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2
        private val all = ConcurrentHashMap<String, MMKV>()
        private var rootDir: String? = null

        /** Returns the directory the real library would keep its files in. */
        @JvmStatic
        fun initialize(context: Context): String =
            (rootDir ?: (context.filesDir.absolutePath + "/mmkv")).also { rootDir = it }

        @JvmStatic
        fun getRootDir(): String? = rootDir

        @JvmStatic
        fun defaultMMKV(): MMKV? = mmkvWithID("mmkv.default")

        /**
         * This works before initialize and ignores mode. MMKV throws IllegalStateException until
         * initialize has run, and it honours multi-process mode.
         */
        @JvmStatic
        @JvmOverloads
        @Suppress("UNUSED_PARAMETER")
        fun mmkvWithID(id: String, mode: Int = SINGLE_PROCESS_MODE): MMKV? = all.getOrPut(id) { MMKV() }
    }
}
