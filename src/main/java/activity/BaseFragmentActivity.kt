package activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import base.BaseActivity
import base.BaseFragment
import geometry.Scheduler

/**
 * A [BaseActivity] holding one content fragment in [containerId]. Once doCreate has set the
 * content, the fragment from createFragment is added, unless one is there already (after
 * recreation).
 */
abstract class BaseFragmentActivity(scheduler: Scheduler, private val containerId: Int) : BaseActivity(scheduler) {

    internal override fun doAfterCreate(savedInstanceState: Bundle?) {
        if (findContentFragment() != null) return
        val fragment = createFragment(savedInstanceState) ?: return
        supportFragmentManager.beginTransaction().add(containerId, fragment).commitNow()
    }

    protected open fun createFragment(savedInstanceState: Bundle?): Fragment? = doCreateFragment(savedInstanceState)

    protected open fun doCreateFragment(savedInstanceState: Bundle?): Fragment? = null

    fun findContentFragment(): Fragment? = supportFragmentManager.findFragmentById(containerId)

    /** The content fragment gets the first claim on back. */
    override fun doBackPressed() {
        val fragment = findContentFragment()
        if (fragment is BaseFragment && fragment.onBackPressed()) return
        super.doBackPressed()
    }
}
