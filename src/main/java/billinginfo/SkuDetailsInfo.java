package billinginfo;

/** A product of the store in the older sku form: its price, and its introductory price if any. */
public interface SkuDetailsInfo {
    String getSku();

    String getPrice();

    String getPriceCurrencyCode();

    long getPriceAmountMicros();

    String getIntroductoryPrice();

    long getIntroductoryPriceAmountMicros();
}
