// Stand-in for the Play Billing Library: a product's sku and price. Public constructor so tests
// can build one.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetails {

    private final String sku;
    private final String price;

    /**
     * Takes the sku and price directly; the library's constructor instead parses a JSON string and
     * can throw JSONException.
     */
    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public static class SkuDetailsResult {

        private final int responseCode;
        private final List<SkuDetails> skuDetailsList;

        SkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList) {
            this.responseCode = responseCode;
            this.skuDetailsList = skuDetailsList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<SkuDetails> getSkuDetailsList() {
            return skuDetailsList;
        }
    }
}
