/*
 * Stand-in for a Facebook Graph request (see FacebookSdk): "me" answers with the fields asked of
 * the account the token belongs to; an unknown or expired token gets no object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = null;
        FacebookActivity.Account account = FacebookActivity.account(token);
        if (account != null) {
            me = new JSONObject();
            try {
                me.put("id", account.id);
                // Only id and name are filled; other fields asked for, such as email, are left
                // out, unlike the Graph API.
                for (String field : parameters.getString("fields", "id").split(",")) {
                    if ("name".equals(field.trim())) {
                        me.put("name", account.name);
                    }
                }
            } catch (JSONException e) {
                me = null;
            }
        }
        JSONObject answer = me;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer, new GraphResponse()));
    }
}
