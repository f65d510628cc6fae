package com.mivirix.app.lib.utils.googleLogin

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient

interface OnGoogleSignOutListener {
    fun GoogleSingOutSuccess(googleSignInOptions: GoogleSignInOptions?, googleApiClient: GoogleApiClient?)
}

interface OnLoginSuccessListener {
    fun onSuccessResult(idToken: String?, googleUserId: String?)
}

/** Google Sign-In through play-services-auth. */
object GoogleLoginManager {

    /** Signs the last Google account out, so the next sign-in offers the account chooser again. */
    @JvmStatic
    fun GoogleSingOut(activity: FragmentActivity?, clientId: String, listener: OnGoogleSignOutListener) {
        activity ?: return
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()
        GoogleSignIn.getClient(activity, options).signOut().addOnCompleteListener {
            listener.GoogleSingOutSuccess(options, null)
        }
    }

    /** Reads the sign-in intent's answer; a signed-in account hands its id token and id on. */
    @JvmStatic
    fun onActivityResult(requestCode: Int, data: Intent?, expectedCode: Int, listener: OnLoginSuccessListener) {
        if (requestCode != expectedCode) return
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java) ?: return
            listener.onSuccessResult(account.idToken, account.id)
        } catch (e: ApiException) {
            e.printStackTrace()
        }
    }
}
