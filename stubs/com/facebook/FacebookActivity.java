/*
 * Stand-in for the Facebook SDK's login and share screen (see FacebookSdk). The user signs in to
 * the stand-in's local account (its id is made once and kept), or posts what is shared; the
 * screen answers its caller and closes.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_REQUEST = "com.facebook.request";
    public static final String REQUEST_LOGIN = "login";
    static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;

    static final class Account {
        final String id;
        final String name;

        Account(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** The accounts signed in, by their access token. */
    private static final Map<String, Account> SIGNED_IN = new HashMap<>();

    static Account account(AccessToken token) {
        return token == null || token.isExpired() ? null : SIGNED_IN.get(token.getToken());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("facebook_stand_in", MODE_PRIVATE);
        String id = prefs.getString("user_id", null);
        if (id == null) {
            id = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
            prefs.edit().putString("user_id", id).apply();
        }
        if (REQUEST_LOGIN.equals(getIntent().getStringExtra(EXTRA_REQUEST))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            SIGNED_IN.put(token, new Account(id, "Player " + id.substring(0, 4)));
            setResult(RESULT_OK, new Intent().putExtra("access_token", token).putExtra("user_id", id)
                    .putExtra("expires", System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("post_id", id + "_" + System.currentTimeMillis()));
        }
        finish();
    }
}
