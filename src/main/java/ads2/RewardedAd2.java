/*
 * A rewarded ad shown on an Activity that reports back through an ads Controller.
 */
package ads2;

import android.app.Activity;

import ads.Controller;
import ads.RewardedAd;

public interface RewardedAd2 extends RewardedAd {
    void showAd(Activity context, Controller callback);
}
