package com.mivirix.app.lib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

object BitmapUtil {
    /** Downloads and decodes the image at [url]; null on any failure. Call off the main thread. */
    fun getBitmap(url: String?): Bitmap? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        try {
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
