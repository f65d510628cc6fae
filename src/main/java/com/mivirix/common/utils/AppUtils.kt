/*
 * Reads the app's package name, content resolver and version through the context held by
 * CommonInitImpl. The version is read from this package's PackageInfo, which is looked up anew on
 * each call.
 */
package com.mivirix.common.utils

import android.content.ContentResolver
import android.content.pm.PackageManager
import android.os.Build
import com.mivirix.common.init.CommonInitImpl

/**
 * <p>应用信息</p>
 */
object AppUtils {
    val packageManager: PackageManager get() = CommonInitImpl.context.packageManager

    fun getPackageName(): String = CommonInitImpl.context.packageName

    fun getContentResolver(): ContentResolver = CommonInitImpl.context.contentResolver

    fun getAppVersionName(): String = packageInfo().versionName ?: ""

    /**
     * From API 28 the long version code is narrowed to Int. Older versions use the deprecated int
     * field.
     */
    fun getAppVersionCode(): Int =
        if (Build.VERSION.SDK_INT >= 28) packageInfo().longVersionCode.toInt()
        else @Suppress("DEPRECATION") packageInfo().versionCode

    private fun packageInfo() = packageManager.getPackageInfo(getPackageName(), 0)
}
