/*
 * Hosts the location properties fragment: doCreate sets the layout that holds the container, and
 * doCreateFragment builds the fragment.
 */
package yo.location.ui.mp.properties

import activity.BaseFragmentActivity
import android.os.Bundle
import app.ui.location.LocationPropertiesFragment
import res.R
import yo.lib.mp.model.YoModel

class LocationPropertiesActivity : BaseFragmentActivity(YoModel.buildAsyncAccess(), R.id.location_properties_container) {
    override fun doCreate(bundle: Bundle?) {
        setContentView(R.layout.location_properties_activity)
    }

    override fun doCreateFragment(bundle: Bundle?): LocationPropertiesFragment {
        val fragment = LocationPropertiesFragment()
        // The fragment gets the activity's intent extras as its arguments, so whatever the caller
        // put in the intent reaches it.
        fragment.setArguments(getIntent().getExtras())
        return fragment
    }

    companion object
}
