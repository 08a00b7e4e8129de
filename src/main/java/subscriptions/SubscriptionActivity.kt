package subscriptions

import activity.SingleFragmentActivity
import android.os.Bundle
import oc.AppHost
import yo.activity.subscription.SubscriptionPickerFragment
import yo.app.R

/** The subscription screen: hosts the plan picker, which reads the intent's extras as its arguments. */
class SubscriptionActivity : SingleFragmentActivity(AppHost.readinessChecker, R.id.fragment_placeholder) {

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.subscription_activity)
    }

    override fun doCreateFragment(savedInstanceState: Bundle?) = SubscriptionPickerFragment.newInstance(intent)
}
