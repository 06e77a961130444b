/*
 * Connects the page's purchase requests to Google Play Billing. Every public call goes through
 * whenConnected, which runs its query at once on a ready client or else after a new connection.
 * Every answer, whether it comes from a query callback or from onPurchasesUpdated after the
 * purchase flow, ends in reportPurchase or reportError and so reaches the single PurchaseCallback.
 * setPurchaseCallback should come first, because with no callback set, results are dropped without
 * a trace.
 */
package br.social.qg;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * In-app purchases through Google Play Billing: lists the app's products, runs the purchase flow
 * and restores what the user already owns, each result going to the PurchaseCallback.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "QGSocial";

    // The app's one-time (in-app) products, as registered in the Play Console
    static final List<String> PRODUCT_IDS = Arrays.asList("qg_premium", "qg_supporter");

    /**
     * A purchase yields one onPurchaseSuccess for each product it contains. Cancellations, pending
     * payments and every failed Play call arrive as a message in onPurchaseError, and
     * onProductsLoaded gets JSON array text.
     */
    public interface PurchaseCallback {
        void onPurchaseSuccess(String productId, String packageName, String token);

        void onPurchaseError(String error);

        void onProductsLoaded(String productsJson);
    }

    private final Activity activity;
    private final BillingClient billingClient;
    private PurchaseCallback purchaseCallback;

    public BillingManager(Activity activity) {
        this.activity = activity;
        // setListener(this) makes the client report purchase flow outcomes to onPurchasesUpdated.
        // Enabling pending one-time purchases means a purchase can arrive unpaid, which
        // reportPurchase turns into an error.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    public void queryProducts() {
        // Hands over a JSON array such as
        // [{"productId":"qg_premium","title":"…","description":"…","price":"…"}], one object per
        // product Play returned; an id Play does not know is simply absent.
        queryProductDetails(PRODUCT_IDS, productDetailsList -> {
            JSONArray products = new JSONArray();
            try {
                for (ProductDetails details : productDetailsList) {
                    // price becomes JSON null when the product has no one-time offer.
                    ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                    products.put(new JSONObject()
                            .put("productId", details.getProductId())
                            .put("title", details.getTitle())
                            .put("description", details.getDescription())
                            .put("price", offer != null ? offer.getFormattedPrice() : JSONObject.NULL));
                }
            } catch (JSONException e) {
                // On a JSON error, the products added before it are still delivered.
                Log.e(TAG, "Billing products JSON failed", e);
            }
            if (purchaseCallback != null) purchaseCallback.onProductsLoaded(products.toString());
        });
    }

    public void launchPurchase(String productId) {
        // The flow needs the product's ProductDetails, so that single product is queried first and
        // the flow is launched from the query's callback.
        queryProductDetails(Collections.singletonList(productId), productDetailsList -> {
            if (productDetailsList.isEmpty()) {
                reportError("Produto não encontrado: " + productId);
                return;
            }
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsList.get(0))
                                    .build()))
                    .build();
            // OK here only means the Play screen opened; the purchase itself is reported later
            // through onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(activity, params);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                reportError("Não foi possível iniciar a compra", result);
            }
        });
    }

    /**
     * Restores ownership: each owned in-app purchase goes through reportPurchase exactly like a
     * new one, so the page cannot tell them apart, and with none owned nothing is reported.
     */
    public void queryPurchases() {
        whenConnected(() -> billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        reportError("Não foi possível consultar as compras", result);
                        return;
                    }
                    for (Purchase purchase : purchases) reportPurchase(purchase);
                }));
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        // An OK code with a null list falls to the last branch and is reported as a failure, with
        // the OK code in the message.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) reportPurchase(purchase);
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            reportError("Compra cancelada pelo usuário.");
        } else {
            reportError("Falha na compra", result);
        }
    }

    /**
     * Every id is asked for as an INAPP product. onLoaded gets Play's list only on OK; otherwise
     * reportError is called and onLoaded never runs.
     */
    private void queryProductDetails(List<String> productIds, Consumer<List<ProductDetails>> onLoaded) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        whenConnected(() -> billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, productDetailsList) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        reportError("Não foi possível carregar os produtos", result);
                        return;
                    }
                    onLoaded.accept(productDetailsList);
                }));
    }

    // Runs the task on a ready client, connecting (again) first when it is not
    private void whenConnected(Runnable task) {
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        // While the client is not ready, each call starts its own connection, and the task runs
        // only if setup answers OK. A disconnect is only logged, so the next call finds isReady
        // false and connects again.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    task.run();
                } else {
                    reportError("Google Play Billing indisponível", result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    private void reportPurchase(Purchase purchase) {
        // A purchase not in the PURCHASED state, such as one awaiting payment, yields the pending
        // error and no success.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            reportError("Pagamento pendente");
            return;
        }
        for (String productId : purchase.getProducts()) {
            if (purchaseCallback != null) {
                purchaseCallback.onPurchaseSuccess(productId, purchase.getPackageName(), purchase.getPurchaseToken());
            }
        }
    }

    private void reportError(String message, BillingResult result) {
        // For example, "Falha na compra" with code 6 and debug text "x" gives "Falha na compra
        // (código 6): x".
        reportError(message + " (código " + result.getResponseCode() + "): " + result.getDebugMessage());
    }

    /**
     * All reports end here, and with no callback set they are lost.
     */
    private void reportError(String message) {
        if (purchaseCallback != null) purchaseCallback.onPurchaseError(message);
    }
}
