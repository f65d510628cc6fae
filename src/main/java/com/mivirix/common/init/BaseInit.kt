package com.mivirix.common.init

import android.app.Application
import android.content.Context

abstract class BaseInit {
    /**
     * Reading this before onCreate throws, because app is lateinit.
     */
    val context:Context get() = app
    lateinit var app: Application

    /**
     * stores the application for later use
     */
    open fun onCreate(app: Application) {
        // Overrides must call super first so that app and context are available.
        this.app = app
    }

    /**
     * called once the user has agreed to the clause
     */
    open fun userAlreadyAgreeClause(app: Application){

    }

    open fun attachBaseContext(app: Application) {

    }

    open fun onDestory(app: Application) {}
}
