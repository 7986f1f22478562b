/*
 * Stand-in for Google Play Billing's client (billing 4.x shapes, the members the code calls).
 * It answers unpaid: setup OK, nothing owned, and every billing flow ends with the user
 * cancelling. It knows the products that the start or a test puts in `catalog`. Only test code
 * replaces `checkout` (the one way a purchase goes through) or fills `owned`. The state is shared
 * by all clients, and every answer is posted to the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /** The products the store knows, by SKU. */
    public static final Map<String, SkuDetails> catalog = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The purchases the user owns. */
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    /** The billing flow's answer for a product: null is the user cancelling. */
    public static Function<SkuDetails, Purchase> checkout = sku -> null;
    /** The answer to startConnection. */
    public static int setupResponseCode = BillingResponseCode.OK;

    private static final Handler main = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener l) {
        BillingResult r = new BillingResult(setupResponseCode);
        main.post(() -> l.onBillingSetupFinished(r));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails d = catalog.get(sku);
            if (d != null) found.add(d);
        }
        main.post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        main.post(() -> {
            for (Purchase p : owned) {
                if (p.getSkus().contains(sku)) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
                    return;
                }
            }
            Purchase bought = checkout.apply(params.skuDetails);
            if (bought == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                owned.add(bought);
                List<Purchase> list = new ArrayList<>();
                list.add(bought);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        main.post(() -> {
            Purchase p = find(params.purchaseToken);
            if (p != null) owned.remove(p);
            int code = p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            l.onConsumeResponse(new BillingResult(code), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        main.post(() -> {
            Purchase p = find(params.purchaseToken);
            if (p != null) p.acknowledged = true;
            l.onAcknowledgePurchaseResponse(new BillingResult(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        });
    }

    private static Purchase find(String token) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) return p;
        }
        return null;
    }
}
