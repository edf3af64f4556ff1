// Stand-in for the Play Billing Library: a store that answers unpaid. It connects at once, finds
// no purchase and no product, and a billing flow takes no payment and answers USER_CANCELED.
// Only the static *ForTest hooks below (for tests only; app code never calls them) change that.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    private static final String TAG = "BillingClient";

    private static List<Purchase> testPurchases = new ArrayList<>();
    private static List<SkuDetails> testSkuDetails = new ArrayList<>();
    private static int testFlowResponseCode = BillingResponse.USER_CANCELED;
    private static List<Purchase> testFlowPurchases = null;

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Answers OK synchronously, before returning. */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    /** Answers the purchases a test set (a new list; empty when none). */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(testPurchases));
    }

    /** Answers OK synchronously with the details a test set for the asked skus (empty when none). */
    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : testSkuDetails) {
            if (skuList.contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(new SkuDetails.SkuDetailsResult(BillingResponse.OK, found));
    }

    /**
     * Returns OK (the flow started). The answer, USER_CANCELED with null purchases unless a test
     * set another, goes to the PurchasesUpdatedListener posted to the main looper.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow " + params.getType() + " " + params.getSku());
        final int responseCode = testFlowResponseCode;
        final List<Purchase> purchases = testFlowPurchases;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(responseCode, purchases);
                }
            }
        });
        return BillingResponse.OK;
    }

    /** For tests only: the purchases that queryPurchases answers. */
    public static void setPurchasesForTest(List<Purchase> purchases) {
        testPurchases = new ArrayList<>(purchases);
    }

    /** For tests only: the product details that querySkuDetailsAsync answers. */
    public static void setSkuDetailsForTest(List<SkuDetails> skuDetails) {
        testSkuDetails = new ArrayList<>(skuDetails);
    }

    /** For tests only: what launchBillingFlow answers to the PurchasesUpdatedListener. */
    public static void setBillingFlowAnswerForTest(int responseCode, List<Purchase> purchases) {
        testFlowResponseCode = responseCode;
        testFlowPurchases = purchases;
    }

    /** For tests only: back to unpaid (no purchases, no details, flow answers USER_CANCELED). */
    public static void resetForTest() {
        testPurchases = new ArrayList<>();
        testSkuDetails = new ArrayList<>();
        testFlowResponseCode = BillingResponse.USER_CANCELED;
        testFlowPurchases = null;
    }
}
