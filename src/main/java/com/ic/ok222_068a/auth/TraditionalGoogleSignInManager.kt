/*
 * Runs Google Sign-In from a ComponentActivity. init builds a GoogleSignInClient for a client id
 * and reuses it until the id changes. signInWithAccountPicker registers a one-shot result
 * launcher, starts the sign-in intent, and turns the result into exactly one SignInCallback call.
 * The single instance keeps the client, the clientId and the request counter between calls.
 */
package com.ic.ok222_068a.auth

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException

/**
 * Google Sign-In through the account picker of Play services, asking for an ID token for the
 * web client id.
 */
class TraditionalGoogleSignInManager private constructor() {

    interface SignInCallback {
        fun onSignInSuccess(account: GoogleSignInAccount)
        fun onSignInError(error: String)
        fun onSignInCancelled()
    }

    private var client: GoogleSignInClient? = null
    private var clientId = ""
    /**
     * Makes each registry key unique, so a new launcher never reuses an earlier key.
     */
    private var requests = 0

    /** A blank client id leaves the manager uninitialised. */
    fun init(activity: Activity, clientId: String) {
        // A blank id clears any earlier client, so isInitialized becomes false.
        if (clientId.isBlank()) {
            client = null
            this.clientId = ""
            return
        }
        // Same id with a client already built: the client is reused instead of rebuilt.
        if (client != null && clientId == this.clientId) return
        // requestIdToken makes the returned account carry an ID token for this client id.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()
        client = GoogleSignIn.getClient(activity, options)
        this.clientId = clientId
    }

    fun isInitialized(): Boolean = client != null

    fun signInWithAccountPicker(activity: ComponentActivity, clientId: String, callback: SignInCallback) {
        init(activity, clientId)
        // Without a client, the error callback runs and nothing is launched.
        val signInClient = client ?: return callback.onSignInError("Google sign-in is not initialised")
        // Declared before registering so the result lambda can unregister its own launcher.
        var launcher: ActivityResultLauncher<android.content.Intent>? = null
        // This register overload is not tied to a lifecycle, so the launcher must be unregistered
        // by hand; the first result does that.
        launcher = activity.activityResultRegistry.register(
            "google_sign_in_${requests++}", ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            try {
                val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
                callback.onSignInSuccess(account)
            } catch (e: ApiException) {
                LogUtils.w("GoogleSignIn", "sign-in failed: ${e.statusCode}")
                // A cancel status code, or a RESULT_CANCELED result, counts as a cancel; for
                // example, backing out of the picker ends in onSignInCancelled. Other codes become
                // their status string.
                if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || result.resultCode == Activity.RESULT_CANCELED) {
                    callback.onSignInCancelled()
                } else {
                    callback.onSignInError(GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
                }
            }
        }
        launcher.launch(signInClient.signInIntent)
    }

    companion object {
        private val instance = TraditionalGoogleSignInManager()

        fun getInstance(): TraditionalGoogleSignInManager = instance
    }
}
