/* Stand-in for the Airwallex payment sheet's look (see com.airwallex.android.AirwallexStarter). */
package com.airwallex.android.core

class Appearance(val primaryColor: Int, val isDarkTheme: Boolean?)
