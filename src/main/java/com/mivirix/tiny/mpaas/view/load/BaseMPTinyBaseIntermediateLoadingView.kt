/*
 * Loading screen for a tiny app. It inflates its own layout into itself and shows the app name
 * from the AppInfo given to initView or update. On onError it swaps the progress view for a
 * failure tip.
 */
package com.mivirix.tiny.mpaas.view.load

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.alipay.mobile.antui.basic.AUTitleBar
import com.alipay.mobile.nebula.appcenter.model.AppInfo
import com.mpaas.nebula.adapter.api.MPTinyBaseIntermediateLoadingView
import com.mivirix.tiny.R

open class BaseMPTinyBaseIntermediateLoadingView(context: Context) : MPTinyBaseIntermediateLoadingView(context) {
    private var errorCount = 0
    private lateinit var progressBar: View
    private lateinit var tvAppName: TextView
    private lateinit var tvTips: TextView

    /**
     * Runs during construction, so the lateinit views are set before any override can touch them.
     */
    init {
        init()
    }

    private fun init() {
        // Inflating with attachToRoot true makes this view the parent, so the findViewById calls
        // below search the inflated layout.
        LayoutInflater.from(context)
            .inflate(R.layout.activity_loading_page, this, true)
        tvAppName = findViewById(R.id.tv_app)
        progressBar = findViewById(R.id.progress)
        tvTips = findViewById(R.id.tv_tips)

        val titleBar = findViewById<AUTitleBar>(R.id.title)
        // The safe call means a tap does nothing while loadingActivity is null.
        titleBar.backButton.setOnClickListener { loadingActivity?.finish() }
    }

    override fun initView(info: AppInfo) {
        tvAppName.text = info.appName
    }

    /**
     * The progress view is hidden and the tip shown, so the screen stays in the failed state until
     * another call changes these views.
     */
    override fun onError() {
        tvTips.text = "fail"
        tvTips.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    override fun update(info: AppInfo) {
        tvAppName.text = info.appName
    }

}
