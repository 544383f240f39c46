/* Stand-in for the Airwallex SDK's payment intent reader (see PaymentIntent): null without an id. */
package com.airwallex.android.core.model.parser;

import com.airwallex.android.core.model.PaymentIntent;
import com.airwallex.android.core.model.PaymentIntentStatus;

import org.json.JSONObject;

public class PaymentIntentParser {
    public PaymentIntent parse(JSONObject json) {
        String id = json.optString("id");
        if (id.isEmpty()) {
            return null;
        }
        String status = json.optString("status", PaymentIntentStatus.REQUIRES_PAYMENT_METHOD.name());
        return new PaymentIntent(id, json.optString("client_secret"), PaymentIntentStatus.valueOf(status));
    }
}
