package com.unity.melteno.iap;

/**
 * A finished purchase as the analytics see it.
 */
public interface IUnityPurchase {
    String getOrderId();
}
