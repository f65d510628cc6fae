package com.mivirix.app.ui.page.main

/**
 * One voice-assistant entry of the "me" page: icon, name and the tag that picks its action.
 */
data class UiSpeakerPos(
    val imageRes: Int,
    val nameRes: Int,
    val tag: Int
)
