/*
 * Serialises a Google account's id, email, name, photo URL and ID token into one JSON string under
 * KEY_ACCOUNT in the default MMKV. Each save replaces the previous one, and missing fields become
 * empty strings. getInstance returns one shared instance.
 */
package com.ic.ok222_068a.auth

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.tencent.mmkv.MMKV
import org.json.JSONObject

/** Keeps the last signed-in Google account in MMKV. */
class GoogleAccountManager private constructor() {

    fun saveAccount(account: GoogleSignInAccount) {
        val json = JSONObject()
            .put("id", account.id ?: "")
            .put("email", account.email ?: "")
            .put("displayName", account.displayName ?: "")
            .put("photoUrl", account.photoUrl?.toString() ?: "")
            .put("idToken", account.idToken ?: "")
        MMKV.defaultMMKV().encode(KEY_ACCOUNT, json.toString())
    }

    companion object {
        const val KEY_ACCOUNT = "google_account"
        private val instance = GoogleAccountManager()

        fun getInstance(context: Context): GoogleAccountManager = instance
    }
}
