/*
 * An interstitial ad that can also start a consent-loading task for an Activity and be bound to a
 * Fragment.
 */
package ads2;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import ads.InterstitialAd;

import rs.core.task.Task2;

public interface AdFragmentHandler extends InterstitialAd {

    public Task2 loadConsent(Activity activity);

    public void bindFragment(Fragment fragment);

}
