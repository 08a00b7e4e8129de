/*
 * Hosts the landscape organizer fragment and turns its view model's result into this activity's
 * result. A fragment already in the placeholder is bound at once in onCreateContent, while a newly
 * created one is bound when its attachedSignal fires. Binding gets LandscapeCategoriesViewModel
 * scoped to the fragment through ViewModelFactory and points its result callback at
 * finishWithResult. That method writes the result into an Intent, maps the code and finishes.
 */
package yo.host.ui.landscape

import activity.SingleFragmentActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import organizer.LandscapeCategoriesViewModel
import oc.AppHost
import organizer.ResultIntents
import yo.app.R
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerActivity() : SingleFragmentActivity(AppHost.readinessChecker, R.id.fragment_placeholder) {
private var viewModel: LandscapeCategoriesViewModel? = null

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.landscape_organizer_activity)
        val placeholderFragment = supportFragmentManager.findFragmentById(R.id.fragment_placeholder)
        // A fragment restored into the placeholder, for example after recreation, is bound here
        // because it is not created through createFragment.
        if (placeholderFragment != null) {
            bindFragment(placeholderFragment)
        }
    }

    override fun createFragment(savedInstanceState: Bundle?): LandscapeOrganizerFragment {
        val fragment = LandscapeOrganizerFragment()
        val extras = intent.getExtras()
        // The extras of the launching intent become the fragment's arguments.
        fragment.setArguments(extras)
        // Binding waits for attachment because ViewModelProviders.of rejects a fragment that is
        // not attached.
        fragment.attachedSignal.add { it: Fragment -> bindFragment(it) }
        return fragment
    }

    private fun bindFragment(placeholderFragment: Fragment) {
        val vm = ViewModelProviders.of(placeholderFragment, ViewModelFactory.instance)
            .get(LandscapeCategoriesViewModel::class.java)
        // The callback is replaced on every bind, so a view model kept across recreation calls
        // back into the current activity.
        vm.onResultCallback = { finishWithResult(it) }
        this.viewModel = vm
    }

    private fun finishWithResult(result: LandscapeOrganizerResult) {
        val data = Intent()
        ResultIntents.write(result, data)
        val resultCode = toResultCode(result)
        setResultAndFinish(resultCode, data)
    }

    /**
     * Maps the organizer's result codes 10 and 11 to the activity's OK and canceled codes.
     */
    private fun toResultCode(result: LandscapeOrganizerResult): Int {
        // Any other code passes through unchanged, for example 12 stays 12.
        val code: Int = result.resultCode
        return if (code == 10) Activity.RESULT_OK
        else if (code == 11) Activity.RESULT_CANCELED
        else result.resultCode
    }

    protected fun setResultAndFinish(resultCode: Int, resultData: Intent) {
        setResult(resultCode, resultData)
        finish()
    }
}
