/*
 * Keeps the dialog's texts and click handlers in fields and copies the texts into the views
 * whenever one is set or the view is created. The button listeners call whichever handler is
 * stored at click time, so handlers set later still take effect. Touching outside does not cancel
 * the dialog, and neither button closes it by itself; the handlers have to dismiss it.
 */
package com.mivirix.app.ui.page.alert

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import app.oupespower.app.R

/**
 * Tells that devices waiting for pairing were found nearby: a title, a message and a yes and a no button.
 * The texts and handlers may be set before or after show().
 */
class DiscoveryDeviceDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    private var title: String? = null
    private var message: String? = null
    private var yesText: String? = null
    private var noText: String? = null
    private var yesClick: (() -> Unit)? = null
    private var noClick: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_discovery_device)
        setCanceledOnTouchOutside(false)
        // The listeners read the handler fields when clicked, not when attached.
        findViewById<TextView>(R.id.discovery_yes).setOnClickListener { yesClick?.invoke() }
        findViewById<TextView>(R.id.discovery_no).setOnClickListener { noClick?.invoke() }
        // Applies texts set before show, because the setters could not reach views that did not
        // exist yet.
        updateTexts()
    }

    fun setTitle(title: String) {
        this.title = title
        updateTexts()
    }

    fun setMessage(message: String) {
        this.message = message
        updateTexts()
    }

    fun setYesOnclickListener(text: String?, click: () -> Unit) {
        yesText = text
        yesClick = click
        updateTexts()
    }

    fun setNoOnclickListener(text: String?, click: () -> Unit) {
        noText = text
        noClick = click
        updateTexts()
    }

    private fun updateTexts() {
        // peekDecorView returns null before the window's views exist, so early setter calls only
        // store the value and onCreate applies it later.
        val root = window?.peekDecorView() ?: return
        // Null fields are skipped, so the layout's own texts stay until a value is set.
        title?.let { root.findViewById<TextView>(R.id.discovery_title)?.text = it }
        message?.let { root.findViewById<TextView>(R.id.discovery_message)?.text = it }
        yesText?.let { root.findViewById<TextView>(R.id.discovery_yes)?.text = it }
        noText?.let { root.findViewById<TextView>(R.id.discovery_no)?.text = it }
    }
}
