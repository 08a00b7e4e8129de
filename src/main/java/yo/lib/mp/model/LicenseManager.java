package yo.lib.mp.model;

import java.util.Locale;

import rs.core.event.EventQueue;

/**
 * The user's licence. Free until the linked billing model reports a subscription (or an unlock
 * granted by billing); nothing else makes it unlimited. Written in Java so that Kotlin callers may
 * use both the property and the getter forms.
 */
public final class LicenseManager {
    /** The number of forecast days a free licence shows. */
    public static final int FREE_FORECAST_DAYS = 3;

    public final EventQueue onChange = new EventQueue();

    private IBillingModel billingModel;
    private boolean unlimited = false;
    private String userCountry;

    public IBillingModel getBillingModel() {
        return billingModel;
    }

    public void setBillingModel(IBillingModel value) {
        billingModel = value;
        updateUnlimited();
    }

    public void start() {
        userCountry = Locale.getDefault().getCountry();
        updateUnlimited();
    }

    /** Reads the billing state again; listeners hear of a change. */
    public void updateUnlimited() {
        IBillingModel model = billingModel;
        boolean value = model != null && (model.isUnlimitedSubscribed() || model.isUnlockedForPeople());
        if (value == unlimited) return;
        unlimited = value;
        onChange.dispatch();
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public boolean isFree() {
        return !unlimited;
    }

    /** Unlimited through a paid subscription. */
    public boolean isSubscriptionPowered() {
        IBillingModel model = billingModel;
        return model != null && model.isUnlimitedSubscribed();
    }

    /** No trial licence is offered. */
    public boolean isTrial() {
        return false;
    }

    /** There is no trial to restart. */
    public void resetTrialStart() {
    }

    /** There is no separate no-ads product. */
    public boolean isNoAdsPurchased() {
        return false;
    }

    public int getLimitedDaysCount() {
        return FREE_FORECAST_DAYS;
    }

    /** Native landscapes are all open only with an unlimited licence. */
    public boolean allNativeLandscapesAllowed() {
        return unlimited;
    }

    /** Whether people may be unlocked without paying while payment is impossible; set remotely. */
    public boolean getCanUnlockForPeople() {
        return YoModel.INSTANCE.getRemoteConfig().getBoolean("can_unlock_for_ru");
    }

    /** The sale discount in percent, 0 when there is no sale. */
    public int getDiscountPercent() {
        return (int) YoModel.INSTANCE.getRemoteConfig().getLongParameter("sale_discount_percent");
    }

    public boolean isSaleMode() {
        return getDiscountPercent() != 0;
    }

    /** The yearly product sold at the discount. */
    public String getYearDiscountId() {
        return YoModel.INSTANCE.getRemoteConfig().getString("sale_year_sku");
    }

    /** The id under which the current sale is marked seen; null when there is no sale. */
    public String getDiscountSaleFeatureId() {
        return isSaleMode() ? "sale_" + getDiscountPercent() : null;
    }

    public boolean getWasUserOriginDetected() {
        return userCountry != null;
    }

    public boolean isRussiaAccountEstimation() {
        return "RU".equals(userCountry);
    }

    public boolean isBelarusAccountEstimation() {
        return "BY".equals(userCountry);
    }
}
