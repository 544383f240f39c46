/*
 * Stand-in for Google sign-in's credential (see androidx.credentials.CredentialManager): its id
 * token is an unsigned JWT naming the account and the app's server client id.
 */
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import android.util.Base64
import org.json.JSONObject

class GoogleIdTokenCredential(val id: String, val idToken: String, val displayName: String?) {

    fun toBundle(): Bundle = Bundle().apply {
        putString(KEY_ID, id)
        putString(KEY_ID_TOKEN, idToken)
        putString(KEY_DISPLAY_NAME, displayName)
    }

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID"
        private const val KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"
        private const val KEY_DISPLAY_NAME = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME"

        /**
         * A bundle missing the id or token fails with a NullPointerException here; the real class
         * throws GoogleIdTokenParsingException.
         */
        fun createFrom(data: Bundle): GoogleIdTokenCredential =
            GoogleIdTokenCredential(data.getString(KEY_ID)!!, data.getString(KEY_ID_TOKEN)!!, data.getString(KEY_DISPLAY_NAME))

        /** The credential of a signed-in account. */
        fun signIn(account: String, serverClientId: String): GoogleIdTokenCredential {
            val name = account.substringBefore('@')
            // Unlike a Google-issued id token, this payload has no exp claim, and no signature
            // follows the final dot.
            val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", serverClientId)
                .put("sub", account).put("email", account).put("name", name)
                .put("iat", System.currentTimeMillis() / 1000)
            val encode = { json: String -> Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
            return GoogleIdTokenCredential(account, encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".", name)
        }
    }
}
