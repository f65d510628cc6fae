/*
 * Measures and deletes the app's cache directories: the internal one always, and the external one
 * only while external storage is mounted. getTotalCacheSize adds up the recursive sizes from
 * getFolderSize and turns the byte count into text with getFormatSize. clearAllCache walks the
 * same directories with deleteDir.
 */
package com.mivirix.app.lib.utils

import android.content.Context
import android.os.Environment
import com.mivirix.app.init.AppInit
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

object CacheUtil {

    /** 获取总缓存大小  */
    @Throws(Exception::class)
    fun getTotalCacheSize(context: Context = AppInit.context): String {
        var cacheSize = getFolderSize(context.getCacheDir())
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            cacheSize += getFolderSize(context.getExternalCacheDir())
        }
        return getFormatSize(cacheSize.toDouble())
    }


    /** 清除所有缓存  */
    fun clearAllCache(context: Context = AppInit.context) {
        deleteDir(context.getCacheDir())
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteDir(context.getExternalCacheDir())
        }
    }


    /**
     * Children are deleted depth-first because a directory can only be deleted once it is empty.
     * The first failed child ends the walk with false and leaves the remaining files in place.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in 0..children.size - 1) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
        }
        return dir!!.delete()
    }

    @Throws(Exception::class)
    fun getFolderSize(file: File?): Long {
        var size: Long = 0
        try {
            val fileList = file!!.listFiles()
            for (i in 0..fileList.size - 1) { // 如果下面还有文件
                if (fileList[i].isDirectory) {
                    size = size + getFolderSize(fileList[i])
                } else {
                    size = size + fileList[i].length()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        return size
    }

    /**
     * 转换文件大小
     */
    fun getFormatSize(size: Double): String {
        val kiloByte = size / 1024
        if (kiloByte < 1) {
            return "0K"
        }
        val megaByte = kiloByte / 1024
        if (megaByte < 1) {
            val result1 = BigDecimal(kiloByte.toString())
                .setScale(2, RoundingMode.HALF_UP)
                .toPlainString()

            return result1 + "KB"
        }

        val gigaByte = megaByte / 1024
        if (gigaByte < 1) {
            val result2 = BigDecimal(megaByte.toString()).setScale(2, RoundingMode.HALF_UP)
                .toPlainString()
            return result2 + "MB"
        }

        val teraBytes = gigaByte / 1024
        if (teraBytes < 1) {
            val result3 = BigDecimal(gigaByte.toString())
                .setScale(2, RoundingMode.HALF_UP)
                .toPlainString()
            return result3 + "GB"
        }
        // Anything of 1024 GB or more ends here, and there is no larger unit.
        val result4 = BigDecimal(teraBytes)
        return result4.setScale(2, RoundingMode.HALF_UP).toPlainString() + "TB"
    }
}
