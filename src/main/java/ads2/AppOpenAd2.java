package ads2;

import android.app.Activity;

import ads.AppOpenAd;

/**
 * Adds showing over an activity to AppOpenAd.
 */
public interface AppOpenAd2 extends AppOpenAd {
    void show(Activity activity);
}
