/*
 * Downloads an image from a URL string over an HttpURLConnection and decodes it into a Bitmap.
 */
package com.mivirix.app.lib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class SharedPreferencesUtils {
    companion object {
        /**
         * Returns null when the URL is malformed or the connection or read throws an IOException.
         */
        fun returnBitMap(src: String?): Bitmap? {
            val myFileUrl: URL
            try {
                myFileUrl = URL(src)
                return (myFileUrl.openConnection() as HttpURLConnection).run {
                    doInput = true
                    connect()
                    val `is` = inputStream
                    BitmapFactory.decodeStream(`is`)
                }
            } catch (e1: IOException) {
            }
            return null
        }
    }
}
