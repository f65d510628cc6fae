package com.mivirix.app.ui.page.main

/**
 * Private to this file, so no other file can use this class.
 */
private data class UiSpeakerPo(
    val imageRes: Int,
    val nameRes: Int,
    val tag: Int
)
