/*
 * Sets up the organizer screen and turns the LandscapeCategoriesViewModel's result callback into
 * this activity's result: the result is written into an intent, and the activity finishes.
 */
package yo.tv.landscapes

import activity.SingleFragmentActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.organizer.OrganizerFragment
import oc.AppHost
import organizer.LandscapeCategoriesViewModel
import organizer.ResultIntents
import yo.app.R
import yo.host.ui.landscape.ViewModelFactory

/**
 * The TV's landscape catalogue: the leanback organizer (its browse fragment keeps the view model
 * with this activity); the landscape chosen there is this activity's result.
 */
class TvLandscapeOrganizerActivity : SingleFragmentActivity(AppHost.readinessChecker, R.id.fragment_placeholder) {

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        val viewModel = ViewModelProviders.of(this, ViewModelFactory.instance).get(LandscapeCategoriesViewModel::class.java)
        // Only result code 10 counts as RESULT_OK; any other code gives RESULT_CANCELED, with the
        // written data attached either way.
        viewModel.onResultCallback = { result ->
            val data = Intent()
            ResultIntents.write(result, data)
            setResult(if (result.resultCode == 10) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            finish()
        }
    }

    /**
     * The organizer fragment gets the launching intent's extras as its arguments, or an empty
     * bundle when there are none.
     */
    override fun createFragment(savedInstanceState: Bundle?): Fragment =
        OrganizerFragment().apply { arguments = intent.extras ?: Bundle() }
}
