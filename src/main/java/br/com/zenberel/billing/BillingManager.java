/*
 * Runs the Google Play subscription flow for one monthly product and reports outcomes to a
 * Listener. start connects the client; on success it loads the product details and restores
 * existing purchases, while separately asking the backend for the current entitlement.
 * queryProduct caches the details and the first offer token, and purchase needs both before it can
 * launch the flow. Purchases from the flow or from restore go through process, which reports
 * pending state locally and sends completed purchases to the backend for verification.
 */
package br.com.zenberel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.zenberel.api.ApiClient;
import br.com.zenberel.api.Entitlement;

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

import java.util.Collections;
import java.util.List;

public final class BillingManager implements PurchasesUpdatedListener {
    public interface Listener {
        void onEntitlement(Entitlement entitlement);
        void onBillingMessage(String text);
        void onPriceAvailable(String formattedPrice);
    }

    private final BillingClient billingClient;
    private final ApiClient api;
    private final Listener listener;
    /**
     * Set by queryProduct's callback. Both stay null until a query succeeds, and purchase will not
     * launch while either is null.
     */
    private ProductDetails currentDetails;
    private String currentOfferToken;

    public BillingManager(Context context, ApiClient api, Listener listener) {
        this.api = api;
        this.listener = listener;
        // Pending one-time purchases are enabled when the client is built. The listener is this
        // object, so flow results arrive in onPurchasesUpdated.
        PendingPurchasesParams pending = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases(pending).build();
    }

    public void start() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProduct();
                    restore();
                } else listener.onBillingMessage("A loja Google Play não está disponível no momento.");
            }
            @Override public void onBillingServiceDisconnected() {
                listener.onBillingMessage("Conexão com a Google Play interrompida. Tentaremos novamente.");
            }
        });
        // Runs whatever the Play connection outcome is, so the backend entitlement still reaches
        // the Listener when the store is unavailable.
        api.refreshEntitlement(listener::onEntitlement, listener::onBillingMessage);
    }

    public void queryProduct() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("antigolpe_premium_monthly")
                .setProductType(BillingClient.ProductType.SUBS).build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build();
        // Asynchronous callback. A non-OK result or an empty product list ends with a message and
        // leaves the cached details as they were.
        billingClient.queryProductDetailsAsync(params, (result, queryResult) -> {
            List<ProductDetails> products = queryResult.getProductDetailsList();
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || products.isEmpty()) {
                listener.onBillingMessage("Não foi possível consultar o preço na Google Play."); return;
            }
            currentDetails = products.get(0);
            List<ProductDetails.SubscriptionOfferDetails> offers = currentDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) { listener.onBillingMessage("Plano mensal indisponível para esta conta."); return; }
            // Only the first offer is used, and its token is what purchase passes to the flow.
            currentOfferToken = offers.get(0).getOfferToken();
            List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            // Reports the last pricing phase. For example, with phases [trial, recurring], the
            // recurring price is shown rather than the trial's.
            if (!phases.isEmpty()) listener.onPriceAvailable(phases.get(phases.size() - 1).getFormattedPrice());
        });
    }

    public void purchase(Activity activity) {
        // If called before a query has succeeded, the user is told to wait and a new query starts;
        // the flow is not opened on this call.
        if (currentDetails == null || currentOfferToken == null) {
            listener.onBillingMessage("Aguarde a confirmação do preço pela Google Play."); queryProduct(); return;
        }
        BillingFlowParams.ProductDetailsParams pdp = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(currentDetails).setOfferToken(currentOfferToken).build();
        BillingFlowParams flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(pdp)).build();
        // This result only says whether the flow could start. The purchase outcome itself arrives
        // later in onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, flow);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            listener.onBillingMessage("Não foi possível abrir a compra: " + result.getDebugMessage());
    }

    public void restore() {
        // Returns silently while the client is not connected, for example after stop. start calls
        // this again once setup succeeds.
        if (!billingClient.isReady()) return;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { listener.onBillingMessage("Não foi possível restaurar as compras agora."); return; }
            boolean found = false;
            // Every purchase listing the product id is processed. Only when none match does it
            // fall back to the backend entitlement.
            for (Purchase p : purchases) if (p.getProducts().contains("antigolpe_premium_monthly")) { found = true; process(p); }
            if (!found) api.refreshEntitlement(listener::onEntitlement, listener::onBillingMessage);
        });
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancellation is checked first so it gets its own message instead of the generic failure
        // below.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onBillingMessage("Compra cancelada. Nenhuma cobrança foi feita."); return;
        }
        // An OK code with a null list is also treated as a failure.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            listener.onBillingMessage("A compra não pôde ser concluída."); return;
        }
        for (Purchase purchase : purchases) process(purchase);
    }

    private void process(Purchase purchase) {
        int state = purchase.getPurchaseState();
        // A pending purchase reports a PENDING entitlement and is not sent for verification; a
        // later update in the purchased state goes to the backend.
        if (state == Purchase.PurchaseState.PENDING) {
            listener.onEntitlement(new Entitlement(Entitlement.Status.PENDING, false, 0, "google_play"));
            listener.onBillingMessage("Pagamento pendente. O Premium será ativado após a confirmação da Google Play.");
            return;
        }
        // Any other state is dropped without a message. Only purchased tokens are verified, and
        // the backend's entitlement goes to the Listener.
        if (state != Purchase.PurchaseState.PURCHASED) return;
        api.verifyGooglePurchase(purchase.getPurchaseToken(), listener::onEntitlement, listener::onBillingMessage);
    }

    /** Opens the Google Play subscription management page for this product. */
    public void manage(Activity activity) {
        String packageName = "br.com.zenberel";
        String productId = "antigolpe_premium_monthly";
        // The product id and package are fixed here rather than taken from currentDetails, so this
        // works before any product query.
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + packageName);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * After this, isReady is false, so restore returns early.
     */
    public void stop() { billingClient.endConnection(); }
}
