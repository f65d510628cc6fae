package com.mivirix.app.lib.http.pojo

/** A launcher shortcut entry. */
class Shortcut(val icon: Int, val name: String)
