/*
 * Shows a crash report passed in by CrashHandler. onCreate reads the throwable and thread name
 * from the launching intent, writes them and every stack frame into sb, and shows that text in a
 * selectable TextView. The copy button puts the same sb contents on the clipboard, so the report
 * is built once and reused.
 */
package com.mivirix.app.lib.utils.crash

import android.os.Bundle
import android.widget.TextView
import app.oupespower.app.R
import com.mivirix.app.lib.utils.anno.LayoutId
import com.mivirix.app.lib.utils.anno.OnClick
import com.mivirix.app.ui.base.BaseActivity
import com.mivirix.common.utils.ClipboardUtils

@LayoutId(R.layout.fragment_crash)
class CrashActivity : BaseActivity(){

    /**
     * This report is shared by onCreate, which fills it, and onClickCopy, which copies it; if the
     * intent has no throwable it stays empty.
     */
    var sb = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra keys must match the ones CrashHandler puts. The cast below is non-nullable, so
        // this check keeps a launch without a throwable from throwing.
        if (intent.getSerializableExtra("throwable_error") != null) {
            val th = intent.getSerializableExtra("throwable_error") as Throwable
            val eThread = intent.getStringExtra("thread_error")
            sb.append("threadName:").append(eThread).append("\n");
            sb.append(th.javaClass.name + ":" + th.message)
            val stackTrace = th.stackTrace
            for (stackTraceElement in stackTrace) {
                // Each frame becomes one line in the form class.method(file:line), for example
                // com.a.B.run(B.kt:42).
                sb.append(stackTraceElement.className).append(".").append(stackTraceElement.methodName).append("(").append(stackTraceElement.fileName)
                    .append(":").append(stackTraceElement.lineNumber).append(")\n")
            }
            // The safe call skips display if the layout has no view with this id; being selectable
            // lets part of the report be chosen by hand.
            val tvMassage = findViewById<TextView>(R.id.exp)
            tvMassage?.apply {
                setTextIsSelectable(true)
                text = sb.toString()

            }
        }
    }

    @OnClick(R.id.start)
    fun onClickCopy() {
        ClipboardUtils.copyText(sb.toString())
    }
}
