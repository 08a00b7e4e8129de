/*
 * Binds a native ad to Android views. It exposes the widget for each asset (headline, body, call
 * to action, icon, star rating, price, store, advertiser), plus the root and content views. It
 * takes a NativeAd2 through populateNativeAd or setNativeAd, and is torn down with destroy.
 */
package ads2;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public interface NativeAdView2 {

    public Button getCallToActionView();

    public TextView getPriceView();

    public boolean isMediaLoaded();

    public TextView getAdvertiserView();

    public View getView();

    public ImageView getIconView();

    public TextView getStoreView();

    public void populateNativeAd(NativeAd2 nativeAd2);

    public TextView getHeadlineView();

    public TextView getBodyView();

    public RatingBar getStarRatingView();

    public View getRootView();

    public void setNativeAd(NativeAd2 nativeAd2);

    public void destroy();

}
