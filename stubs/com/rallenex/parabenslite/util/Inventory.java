/*
 * Stand-in for the Play Store billing helper's inventory: the purchases a user owns. The billing
 * stand-in answers unpaid, so it holds none.
 */
package com.rallenex.parabenslite.util;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
