// Stand-in for the Play Store's billing service, which this machine lacks (Robolectric shadow of
// BillingClient.Builder, loaded through src/test/resources/robolectric.properties for the tests and
// the start). build() hands out a client that answers as the store does for an unpaid user: it
// lists each product asked for, a purchase flow ends canceled, and the user owns nothing.
// Only a test's own call to payNextPurchase() makes the next purchase flow complete (and the
// product owned from then on).
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BillingClient.Builder.class)
public class PlayStoreStub {

    private static boolean payNextPurchase;
    private static final List<Purchase> owned = new ArrayList<>();

    @RealObject
    private BillingClient.Builder builder;
    private PurchasesUpdatedListener listener;

    /** For tests only: the user pays in the next purchase flow. */
    public static void payNextPurchase() {
        payNextPurchase = true;
    }

    @Resetter
    public static void reset() {
        payNextPurchase = false;
        owned.clear();
    }

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient build() {
        return new Store(listener);
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("").build();
    }

    static class Store extends BillingClient {
        private final PurchasesUpdatedListener listener;
        private final Handler main = new Handler(Looper.getMainLooper());
        private boolean connected;

        Store(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            connected = true;
            main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Override
        public boolean isReady() {
            return connected;
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
            List<ProductDetails> listed = new ArrayList<>();
            try {
                for (Object item : params.zza()) {
                    QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) item;
                    String id = product.zza();
                    // Every id asked for is listed at the same fixed price whatever it is, while
                    // the real store lists only products set up for the app and leaves unknown ids
                    // out.
                    listed.add(new ProductDetails(new JSONObject()
                            .put("productId", id).put("type", product.zzb())
                            .put("title", id + " (QG Social)").put("name", id).put("description", id)
                            .put("oneTimePurchaseOfferDetails", new JSONObject()
                                    .put("priceAmountMicros", 9900000).put("priceCurrencyCode", "BRL")
                                    .put("formattedPrice", "R$ 9,90"))
                            .toString()));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            main.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), listed));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // No purchase screen is shown, while the real client opens the store's screen and
            // reports what the user did there.
            if (!payNextPurchase) {
                main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
                return result(BillingResponseCode.OK);
            }
            payNextPurchase = false;
            String productId = ((BillingFlowParams.ProductDetailsParams) params.zzh().get(0)).zza().getProductId();
            try {
                Purchase purchase = new Purchase(new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID()).put("packageName", activity.getPackageName())
                        .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString())
                        .toString(), "");
                owned.add(purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return result(BillingResponseCode.OK);
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
            List<Purchase> purchases = new ArrayList<>(owned);
            main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
        }

        // The app calls none of what follows.
        @Override public int getConnectionState() { throw new UnsupportedOperationException(); }
        @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
        /**
         * endConnection and every other call here throw UnsupportedOperationException, whereas the
         * real client carries them out or answers through its listener.
         */
        @Override public void endConnection() { throw new UnsupportedOperationException(); }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
    }
}
