/*
 * Shortcuts that reach resources, JSON and layout inflation through the application context held
 * by CommonInitImpl, so callers need no Context of their own.
 */
package com.mivirix.common.utils

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.mivirix.common.init.CommonInitImpl

fun getResString(id: Int): String = CommonInitImpl.context.getString(id)

fun getResColor(id: Int): Int = ContextCompat.getColor(CommonInitImpl.context, id)

@JvmName("intGetResString")
fun Int.getResString(): String = getResString(this)

@JvmName("intGetResColor")
fun Int.getResColor(): Int = getResColor(this)

fun getResDrawable(id: Int): Drawable? = ContextCompat.getDrawable(CommonInitImpl.context, id)

/**
 * The app's string resource named [name]; the name itself when there is none.
 */
fun getResStringByName(name: String?): String {
    // Null and empty names both give an empty string, without a lookup.
    if (name.isNullOrEmpty()) return name ?: ""
    val context = CommonInitImpl.context
    val id = context.resources.getIdentifier(name, "string", context.packageName)
    // getIdentifier returns 0 when no string has that name, so an unknown key is shown as typed.
    return if (id == 0) name else context.getString(id)
}

fun Any?.toJson(): String = JSON.toJSONString(this)

/**
 * Runs [block]; an exception is printed and gives null.
 */
inline fun <T> tryCatch(block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    e.printStackTrace()
    null
}

/**
 * Without a parent, inflation uses the application context.
 */
fun createView(layoutId: Int, parent: ViewGroup?, attachToRoot: Boolean = false): View =
    LayoutInflater.from(parent?.context ?: CommonInitImpl.context).inflate(layoutId, parent, attachToRoot)
