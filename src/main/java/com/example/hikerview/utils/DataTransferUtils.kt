package com.example.hikerview.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * Hands objects that an intent cannot carry to the next screen, under a key that the intent does carry.
 */
object DataTransferUtils {
    private val cache = ConcurrentHashMap<String, Any>()

    fun putCache(obj: Any, key: String) {
        cache[key] = obj
    }

    fun getCache(key: String?): Any? {
        return if (key == null) null else cache[key]
    }

    fun clearTemp() {
        cache.clear()
    }
}
