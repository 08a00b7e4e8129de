/*
 * A loaded native ad exposing its type code, text assets, price, store, star rating, icon and the
 * network's own ad object. NativeAdView2 takes this type to populate its widgets.
 */
package ads2;

import android.graphics.drawable.Drawable;

import ads.LoadedAd;

public interface NativeAd2 extends LoadedAd {

    public abstract int getAdTypeCode();

    public abstract String getCallToAction();

    public abstract Object getNativeAd();

    public abstract NativeAdIcon getIcon();

    public abstract String getPrice();

    public abstract String getAdvertiser2();

    public abstract Double getStarRating2();

    public abstract String getStore();

    public abstract String getBody();

    public abstract String getHeadline2();

    /**
     * Wraps the ad's icon image as an Android Drawable.
     */
    interface NativeAdIcon {
        Drawable getDrawable();
    }

}
