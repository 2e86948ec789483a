/*
 * Stand-in for the Play Store billing helper's purchase: the SKU that was bought. The billing
 * stand-in makes none.
 */
package com.rallenex.parabenslite.util;

public class Purchase {

    private String sku;

    public String getSku() {
        return sku;
    }
}
