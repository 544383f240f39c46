package com.fenvabex.rate;

/**
 * The store whose listing the rate dialog opens.
 */
public enum RateStoreType {
    GOOGLEPLAY,
    AMAZON
}
