/*
 * An interstitial ad variant that is shown directly on a given Activity.
 */
package ads2;

import android.app.Activity;

import ads.InterstitialAd;

public interface AppOpenAd2 extends InterstitialAd {
    void show(Activity activity);
}
