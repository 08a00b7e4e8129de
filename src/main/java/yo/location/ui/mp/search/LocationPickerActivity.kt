/*
 * Shows LocationSearchFragment in picker mode and returns the chosen location to the caller. The
 * fragment's presenter signals are wired when the fragment is created. A card launch request with
 * code 13 starts the location intent through ActivityResultController. Its result is passed back
 * to the fragment with that same code. Picking a location may store it in the location manager,
 * sets the activity result to its id, and then finishes with no transition animation.
 */
package yo.location.ui.mp.search

import activity.ActivityResultController
import activity.BaseFragmentActivity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import events.CardLaunchEvent
import intents.IntentBuilder
import locationsearch.LocationSelectedEvent
import res.R
import yo.lib.mp.model.YoModel

class LocationPickerActivity : BaseFragmentActivity(YoModel.buildAsyncAccess(), R.id.location_picker_container) {
    private lateinit var activityResultController: ActivityResultController

    /**
     * The fragment gets the back press first. The default back handling runs only if there is no
     * fragment or the fragment does not consume it.
     */
    override fun doBackPressed() {
        val fragment = findContentFragment() as LocationSearchFragment?
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed()
        }
        overridePendingTransition(0, 0)
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_picker_activity)
        this.activityResultController = ActivityResultController()
    }

    override fun doCreateFragment(savedInstanceState: Bundle?): LocationSearchFragment {
        val fragment = LocationSearchFragment.createPickerMode()
        fragment.presenter.onCardLaunchRequest.add { event -> onLocationRequest(this, event as CardLaunchEvent) }
        fragment.presenter.onLocationSelected.add { event -> onLocationPicked(this, event as LocationSelectedEvent) }
        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that the controller recognizes stop here. All other results fall through to the
        // default handling.
        if (activityResultController.handleResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun startLocationRequest(event: CardLaunchEvent) {
        // Only request code 13 is acted on, and any other card launch is ignored.
        if (event.requestCode == 13) {
            val intent = IntentBuilder.buildLocationIntent()
            activityResultController.onResult.add { activityResult -> deliverActivityResult(this, activityResult as ActivityResultController.Result) }
            activityResultController.launch(this, intent)
        }
    }

    private fun saveLocation(locationId: String?, isHome: Boolean) {
        // Null ids, empty ids and home picks are never stored.
        if (locationId == null || locationId.length == 0 || isHome) {
            return
        }
        val locationManager = YoModel.locationManager
        // Known ids are skipped, so save() runs only after a new location has been added.
        if (locationManager.hasLocation(locationId)) {
            return
        }
        locationManager.addLocation(locationId)
        locationManager.save()
    }

    companion object {
        private fun onLocationRequest(activity: LocationPickerActivity, event: CardLaunchEvent) {
            activity.startLocationRequest(event)
        }

        private fun onLocationPicked(activity: LocationPickerActivity, event: LocationSelectedEvent) {
            activity.saveLocation(event.locationId(), event.isHome())
            val intent = Intent()
            var locationId = event.locationId()
            // A home pick is returned as "#home" instead of its own id.
            if (event.isHome()) {
                locationId = "#home"
            }
            intent.putExtra("locationId", locationId)
            // -1 and 0 are Android's RESULT_OK and RESULT_CANCELED. If the picked id is empty, the
            // second call replaces OK with a cancelled result that carries no data.
            activity.setResult(-1, intent)
            if (TextUtils.isEmpty(event.locationId())) {
                activity.setResult(0)
            }
            activity.finish()
            activity.overridePendingTransition(0, 0)
        }

        private fun deliverActivityResult(activity: LocationPickerActivity, result: ActivityResultController.Result) {
            val fragment = activity.findContentFragment() as LocationSearchFragment?
            if (fragment != null) {
                // The result is forwarded with code 13, the same code that startLocationRequest
                // checks, so the fragment treats it as that request.
                fragment.onActivityResult(13, result.resultCode, result.data)
            }
        }
    }
}
