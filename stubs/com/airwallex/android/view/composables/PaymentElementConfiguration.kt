/* Stand-in for the Airwallex payment sheet's settings (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.view.composables

import com.airwallex.android.core.Appearance
import com.airwallex.android.core.PaymentMethodsLayoutType

class PaymentElementConfiguration {
    class PaymentSheet(
        val methodsLayoutType: PaymentMethodsLayoutType,
        val googlePayButtonStyle: GooglePayButton,
        val checkoutButtonStyle: CheckoutButton,
        val appearance: Appearance
    )

    class GooglePayButton(val showsAsPrimaryButton: Boolean, val buttonType: String?)

    class CheckoutButton(val title: String)
}
