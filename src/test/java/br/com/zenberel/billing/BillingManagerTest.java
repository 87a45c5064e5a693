/*
 * Runs BillingManager against PlayStoreFixture and the test backend, recording each listener
 * callback in its own list. It checks what the manager reports in each case: no price when the
 * catalogue is empty, a price and a cancelled purchase, a pending purchase, and a purchased token
 * sent to the backend for checking. It also checks the Play subscriptions link and an
 * alternative-billing gate that refuses external payment even when every eligibility flag is set.
 * The fixture is reset before each test so products and purchases don't carry over.
 */
package br.com.zenberel.billing;

import static br.com.zenberel.Await.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.zenberel.api.ApiClient;
import br.com.zenberel.api.Entitlement;
import br.com.zenberel.stubs.BackendStandIn;
import br.com.zenberel.stubs.KeyStoreStandIn;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreFixture;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * The product id used in the fixture entries and expected in the manage link.
     */
    private static final String PRODUCT = "antigolpe_premium_monthly";
    /**
     * CopyOnWriteArrayList because callbacks may arrive on other threads while until reads the
     * lists from the test thread.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Entitlement> entitlements = new CopyOnWriteArrayList<>();
    private final List<String> prices = new CopyOnWriteArrayList<>();
    private BackendStandIn backend;
    private BillingManager manager;

    @Before public void setUp() throws Exception {
        KeyStoreStandIn.install();
        // Clears products and purchases added by earlier tests.
        PlayStoreFixture.reset();
        backend = new BackendStandIn();
        Context context = RuntimeEnvironment.getApplication();
        // Each callback only records its value; the tests assert on the lists afterwards.
        manager = new BillingManager(context, new ApiClient(context), new BillingManager.Listener() {
            @Override public void onEntitlement(Entitlement e) { entitlements.add(e); }
            @Override public void onBillingMessage(String text) { messages.add(text); }
            @Override public void onPriceAvailable(String price) { prices.add(price); }
        });
    }

    @After public void tearDown() {
        backend.close();
    }

    @Test public void emptyCatalogueHasNoPriceAndBackendEntitlement() throws InterruptedException {
        manager.start();
        // With no product in the fixture the price query fails, yet a free entitlement still
        // arrives.
        until(() -> !entitlements.isEmpty());
        assertTrue(messages.contains("Não foi possível consultar o preço na Google Play."));
        assertEquals(Entitlement.free(), entitlements.get(0));
    }

    @Test public void pricedProductCanBePurchasedAndCancelled() throws InterruptedException {
        // The price string reaches onPriceAvailable exactly as the fixture gives it.
        PlayStoreFixture.addProduct(PRODUCT, "R$ 9,90");
        manager.start();
        until(() -> !prices.isEmpty());
        assertEquals(List.of("R$ 9,90"), prices);
        // The fixture's purchase flow ends as cancelled here, and the manager reports that nothing
        // was charged.
        manager.purchase(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(messages.contains("Compra cancelada. Nenhuma cobrança foi feita."));
    }

    @Test public void pendingPurchaseIsPending() throws InterruptedException {
        PlayStoreFixture.addPurchase(PRODUCT, Purchase.PurchaseState.PENDING, "pending-token");
        manager.start();
        // Waits for a PENDING entitlement among any others sent.
        until(() -> entitlements.stream().anyMatch(e -> e.status() == Entitlement.Status.PENDING));
        assertTrue(messages.contains("Pagamento pendente. O Premium será ativado após a confirmação da Google Play."));
    }

    @Test public void purchasedIsVerifiedByBackendAndStaysFree() throws InterruptedException {
        PlayStoreFixture.addPurchase(PRODUCT, Purchase.PurchaseState.PURCHASED, "paid-token");
        manager.start();
        // The purchased token must first reach the backend's verification list.
        until(() -> backend.verifiedPurchases.contains("paid-token"));
        // Two entitlements are expected, both free, since the backend here answers purchase checks
        // with the free entitlement.
        until(() -> entitlements.size() == 2);
        assertEquals(List.of(Entitlement.free(), Entitlement.free()), entitlements);
    }

    @Test public void manageOpensPlaySubscriptionsForThisApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.manage(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link names both the product and this package, so Play opens this app's subscription.
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + PRODUCT
                + "&package=" + activity.getPackageName()), intent.getData());
    }

    @Test public void gateNeverOffersExternalPayment() {
        AlternativeBillingGate gate = new AlternativeBillingGate();
        // Every eligibility flag set to true, the most permissive case.
        AlternativeBillingGate.Eligibility all = new AlternativeBillingGate.Eligibility(true, true, true, true);
        assertFalse(gate.mayShow(all));
        BillingClient.Builder builder = BillingClient.newBuilder(RuntimeEnvironment.getApplication());
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        // The callback must run exactly once, with false.
        gate.checkPlayEligibility(builder.build(), answers::add);
        assertEquals(List.of(false), answers);
        // assertSame checks that the very builder passed in comes back, not an equal copy.
        assertSame(builder, gate.configureOfficialChoice(builder, all, token -> messages.add(token)));
    }
}
