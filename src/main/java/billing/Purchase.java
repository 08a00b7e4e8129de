/*
 * Holds one store purchase and moves it to and from JSON for the billing options. A purchase is
 * made either from the store's fields, which marks it active, or empty and then filled by
 * readJson. writeJson writes the same keys and nesting that readJson reads.
 */
package billing;

import java.util.HashMap;
import java.util.Map;

import app.json.upload.JsonHelper;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * A purchase the store reported and verified: the product bought, its token, whether it is active
 * and renews. The billing options keep the current one under "subscription", with the store's
 * signature beside it.
 */
public class Purchase {
    private String sku;
    private String token;
    private String signature;
    private boolean active;
    private boolean autoRenewing;

    /**
     * Makes an empty purchase for readJson to fill; until then its strings are null and its flags
     * false.
     */
    public Purchase() {
    }

    public Purchase(String sku, String token, String signature, boolean autoRenewing) {
        this.sku = sku;
        this.token = token;
        this.signature = signature;
        this.autoRenewing = autoRenewing;
        // A purchase made from the store's report counts as active; only readJson can set the flag
        // otherwise.
        active = true;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /** Reads the purchase kept under "subscription" of the billing options. */
    public void readJson(JsonObject json) {
        JsonObject subscription = JsonHelper.getObjectAtPath(json, "subscription");
        JsonObject purchase = JsonHelper.getObjectAtPath(subscription, "purchase");
        sku = JsonHelper.getString(purchase, "sku");
        token = JsonHelper.getString(purchase, "token");
        // False is passed as the fallback, so a stored purchase without these flags reads as
        // inactive and not renewing.
        active = JsonHelper.getBoolean(purchase, "active", false);
        autoRenewing = JsonHelper.getBoolean(purchase, "autoRenewing", false);
        // The signature sits in the subscription object beside the purchase object, not inside it,
        // as writeJson puts it.
        signature = JsonHelper.getString(subscription, "signature");
    }

    public void writeJson(Map<String, JsonElement> parent) {
        Map<String, JsonElement> purchase = new HashMap<>();
        JsonHelper.putString(purchase, "sku", sku);
        JsonHelper.putString(purchase, "token", token);
        JsonHelper.putBoolean(purchase, "active", active);
        JsonHelper.putBoolean(purchase, "autoRenewing", autoRenewing);
        Map<String, JsonElement> subscription = new HashMap<>();
        JsonHelper.putObject(subscription, "purchase", new JsonObject(purchase));
        JsonHelper.putString(subscription, "signature", signature);
        JsonHelper.putObject(parent, "subscription", new JsonObject(subscription));
    }
}
