/*
 * Holds the three strings of one payment result, the status, order id and purchase id, fixed at
 * construction and returned exactly as given.
 */
package com.fenvabex.applink;

/**
 * The payment result a return link carries.
 */
public class ChargeIapData {
    private final String status;
    private final String orderId;
    private final String purchaseId;

    /**
     * Stores the values as passed; a null argument stays null, since nothing here checks them.
     */
    public ChargeIapData(String status, String orderId, String purchaseId) {
        this.status = status;
        this.orderId = orderId;
        this.purchaseId = purchaseId;
    }

    public String getStatus() {
        return status;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }
}
