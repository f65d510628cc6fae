/*
 * Runs Facebook Login through the SDK. initFaceBook must come first: it starts the SDK once per
 * process and registers a listener-forwarding callback on a new callback manager. faceBookLogin
 * then starts the flow, and the host activity passes its results to setOnActivityResult. The
 * instance is a process-wide singleton, so the callback manager is shared by every screen using
 * it.
 */
package com.mivirix.app.lib.utils.facebookLogin

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Receives the outcome of the login started after initFaceBook.
 */
interface OnLoginFaceBookSuccessListener {
    fun OnSuccess(loginResult: LoginResult?)
    fun onCancel()
    fun onError(error: FacebookException?)
}

/**
 * Facebook Login through the Facebook SDK. The host activity passes its results to
 * setOnActivityResult, which hands them to the SDK's callback manager.
 */
class FaceBookLoginManager private constructor() {
    /**
     * Null until initFaceBook runs, and results passed in before then are dropped.
     */
    private var callbackManager: CallbackManager? = null

    fun initFaceBook(activity: FragmentActivity?, listener: OnLoginFaceBookSuccessListener) {
        activity ?: return
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId(APP_ID)
            FacebookSdk.setClientToken(CLIENT_TOKEN)
            @Suppress("DEPRECATION")
            FacebookSdk.sdkInitialize(activity.applicationContext)
        }
        // Each init replaces the stored manager, so results reach the callback of the latest init.
        val manager = CallbackManager.Factory.create()
        callbackManager = manager
        LoginManager.getInstance().registerCallback(manager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = listener.OnSuccess(result)
            override fun onCancel() = listener.onCancel()
            override fun onError(error: FacebookException) = listener.onError(error)
        })
    }

    fun faceBookLogin(context: Context?) {
        // Only an Activity can start the flow; any other context does nothing.
        val activity = context as? Activity ?: return
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    /**
     * Must be called from the host's onActivityResult, or the listener is never told the outcome.
     */
    fun setOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val APP_ID = "FACEBOOK_APP_ID_PLACEHOLDER"
        const val CLIENT_TOKEN = "FACEBOOK_CLIENT_TOKEN_PLACEHOLDER"
        private val single by lazy { FaceBookLoginManager() }

        fun getInstance() = single
    }
}
