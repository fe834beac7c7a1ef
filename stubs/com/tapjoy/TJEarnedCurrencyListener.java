/*
 * Stand-in for the Tapjoy SDK's earned-currency listener (the Tapjoy offerwall service is not
 * available here).
 */
package com.tapjoy;

public interface TJEarnedCurrencyListener {
    void onEarnedCurrency(String currencyName, int amount);
}
