package billing;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.core.event.EventQueue;
import rs.core.task.Task2;

/**
 * The store as the model sees it: the products for sale, their details and the purchases the user
 * owns. {@link #onUpdate} fires whenever the purchases or the details change.
 */
public abstract class BillingService {
    public final EventQueue onUpdate = new EventQueue();

    public EventQueue getOnPurchasesUpdated() {
        return onUpdate;
    }

    public EventQueue getPurchaseEvent() {
        return onUpdate;
    }

    public abstract boolean isReady();

    public abstract boolean isProductDetailsSupported();

    public abstract List<Purchase> getPurchases();

    public abstract List<SkuDetails> getSkuDetails();

    public boolean hasSkuDetails() {
        return !getSkuDetails().isEmpty();
    }

    public abstract List<ProductDetails> getProductDetailsList();

    public List<ProductDetails> getProductDetails() {
        return getProductDetailsList();
    }

    /** The products with their recurring prices, from the product details. */
    public List<m9.SkuInfo> getProducts() {
        List<m9.SkuInfo> result = new java.util.ArrayList<>();
        for (ProductDetails d : getProductDetailsList()) {
            ProductDetails.PricingPhase phase = ProductDetails.Companion.findPricingPhase(d);
            if (phase != null) result.add(new m9.SkuInfo(d.getProductId(), phase.getFormattedPrice(), phase.getPeriodMillis()));
        }
        return result;
    }

    public Purchase findPurchase(String sku) {
        for (Purchase p : getPurchases()) {
            if (sku.equals(p.getSku())) return p;
        }
        return null;
    }

    /** The purchase of [sku] while it still renews, that is, a subscription the user may stop. */
    public Purchase findSubscription(String sku) {
        Purchase p = findPurchase(sku);
        return p != null && p.isAutoRenewing() ? p : null;
    }

    /** Asks the store again for the purchases the user owns. */
    public abstract void queryPurchases(boolean restore);

    /** Tells the callback whether the user is signed in to the store. */
    public abstract void requestLoginState(Function1<Boolean, Unit> callback);

    public abstract void setLoginWallPassed(boolean passed);

    public abstract void setProductIds(List<String> ids);

    /** Loads the details of the products for sale. */
    public abstract Task2 createSkuDetailsTask(boolean silent);

    public abstract String getSubscriptionPageUrl(String sku);
}
