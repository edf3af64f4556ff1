// Stand-in for the Play Billing Library: the product details callback.
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result);
}
