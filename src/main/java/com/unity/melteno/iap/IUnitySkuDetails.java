package com.unity.melteno.iap;

/**
 * A product's price as the analytics see it.
 */
public interface IUnitySkuDetails {
    long getPriceAmountMicros();

    String getPriceCurrencyCode();
}
