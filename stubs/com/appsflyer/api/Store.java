/* Stand-in for the AppsFlyer purchase connector's stores (see PurchaseClient). */
package com.appsflyer.api;

public enum Store {
    GOOGLE
}
