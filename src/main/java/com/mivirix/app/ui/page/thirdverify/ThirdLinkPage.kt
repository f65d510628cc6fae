package com.mivirix.app.ui.page.thirdverify

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.oupespower.app.R
import com.mivirix.app.lib.utils.setHeadCommonTvHeadEvent
import com.mivirix.app.lib.utils.skipToWebView
import com.mivirix.app.ui.base.BaseFragment

/**
 * Fills the shared account-linking page (R.layout.fragment_third_link): title, icon, text, the
 * main button and an optional help link.
 */
internal fun BaseFragment.showThirdLinkPage(title: Int, icon: Int, desc: Int, button: Int?, onButton: () -> Unit = {}, helpUrl: String? = null) {
    setHeadCommonTvHeadEvent(getString(title), null)
    view?.run {
        findViewById<ImageView>(R.id.third_link_icon).setImageResource(icon)
        findViewById<TextView>(R.id.third_link_desc).setText(desc)
        findViewById<TextView>(R.id.third_link_btn).apply {
            if (button == null) visibility = View.GONE else setText(button)
            setOnClickListener { onButton() }
        }
        findViewById<TextView>(R.id.third_link_help).apply {
            visibility = if (helpUrl == null) View.GONE else View.VISIBLE
            setOnClickListener { helpUrl?.let { skipToWebView(it, getString(title)) } }
        }
    }
}

/** Opens a link in the app that handles it, or in the in-app browser when none does. */
internal fun BaseFragment.openThirdLink(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    val pm = context?.packageManager
    if (pm != null && intent.resolveActivity(pm) != null) startActivity(intent) else skipToWebView(url)
}
