/*
 * Contract for a full-screen ad. A caller loads it with a request and a load callback, checks
 * isLoaded, then shows it on an Activity with a full-screen callback for open, close or show
 * failure.
 */
package ads2;

import android.app.Activity;

import adcore.AdRequest2;

public interface AdController {

    void loadAd(AdRequest2 adRequest2, AdController.LoadCallback callback);

    boolean isLoaded();

    void setCustomData(String data);

    void show(Activity context, FullScreenCallback callback);

    public abstract class FullScreenCallback {
        public abstract void onAdClosed();

        public abstract void onAdOpened();

        /**
         * The integer error code's meaning is set by the implementation.
         */
        public abstract void onFailedToShow(int error);
    }

    public abstract class LoadCallback {
        public abstract void onAdLoaded();

        public abstract void onAdFailedToLoad(int error);
    }
}
