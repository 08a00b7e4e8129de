/*
 * Acts on a tapped notification intent. Every call first tracks an analytics event with the action
 * id. Then the first matching case wins: an update prompt when the notification needs a newer app
 * version, then showing a landscape, then action-specific guide cards or opening a URL. Actions
 * that match none of these only produce the analytics event.
 */
package app.landscape;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.guide.AndroidGuideController;
import app.reporting.Analytics;
import app.tutorial.EggHuntCard;
import app.tutorial.PhotoTip;
import app.tutorial.SaleGuide;
import app.logging.Logger;
import app.localization.Localizer;
import util.DebugFlags;

import java.util.HashMap;

import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.YoModel;

public class NotificationIntentHandler {

    private static String fenneRenAction = "fenneRen";
    private static String easterEggHuntAction = "easterEggHunt";
    private static String saleAction = "sale";
    private static String urlAction = "url";
    /**
     * Set to null by release, so handleNotificationIntent must not be called after release.
     */
    private MainFragment host;

    public NotificationIntentHandler(MainFragment host) {
        this.host = host;
    }

    public void release() {
        this.host = null;
    }

    public void handleNotificationIntent(Intent intent) {
        String locationId = intent.getStringExtra(NotificationExtras.EXTRA_LOCATION_ID);
        String actionId = intent.getStringExtra(NotificationExtras.EXTRA_ACTION_ID);

        HashMap<String, String> params = new HashMap<>();
        params.put("id", actionId);
        Analytics.trackEvent("notifications", params);

        String landscape;
        int version;
        try {
            // A missing "versionCode" extra makes parseInt throw NumberFormatException too, so
            // version becomes -1 and no update check happens.
            version = Integer.parseInt(intent.getStringExtra("versionCode"));
        } catch (NumberFormatException ne) {
            Logger.logException(ne);
            version = -1;
        }
        // Example: an installed version code of 120 and an extra of "125" show the update prompt
        // and stop.
        boolean updateRequired = version != -1 && DebugFlags.getVersionCode(this.host.getActivity()) < version;
        AndroidGuideController gc = (AndroidGuideController)this.host.getWindowController().getGeoBridge();
        if (updateRequired) {
            gc.showUpdate(locationId);
            return;
        }

        landscape = intent.getStringExtra("landscape");
        if (landscape != null) {
            gc.showLandscape(locationId, intent.getStringExtra(NotificationExtras.EXTRA_MESSAGE), landscape);
            return;
        }

        if (actionId != null) {
            if (DebugFlags.matches(actionId, fenneRenAction)) {
                PhotoTip card = new PhotoTip(gc);
                card.forced = true;
                card.show();
                return;
            }

            LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
            if (DebugFlags.matches(actionId, saleAction)) {
                // The sale card appears only for a free license with no introductory subscription
                // tried and no unlock available; otherwise the sale action does nothing.
                if(licenseManager.isFree()
                        && !YoModel.billingModel.getHasUserTriedIntroductorySubscription()
                        && !licenseManager.getCanUnlockForPeople()
                ) {
                    SaleGuide card = new SaleGuide(gc);
                    card.forced = true;
                    card.show();
                }
                return;
            }

            if (DebugFlags.matches(actionId, easterEggHuntAction)) {
                EggHuntCard card = new EggHuntCard(gc);
                card.forced = true;
                card.show();
                return;
            }

            if (DebugFlags.matches(actionId, urlAction)) {
                String imageUrl = intent.getStringExtra("url");
                // A url action without a "url" extra is ignored.
                if (imageUrl == null) return;
                Activity activity = host.getActivity();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
                try {
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app can handle the URL, so a localized "Error" toast is shown; any other
                    // failure is only logged.
                    Toast.makeText(activity, Localizer.localize("Error"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Logger.logException(e);
                }

            }
        }
    }

}
