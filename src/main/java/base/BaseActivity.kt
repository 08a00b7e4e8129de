package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import geometry.Scheduler

/**
 * An activity whose content waits for [scheduler]: onCreate asks the scheduler, and [doCreate]
 * runs once it is ready. Until then the window stays empty and [isReady] is false.
 */
abstract class BaseActivity(private val scheduler: Scheduler) : AppCompatActivity() {
    private var ready = false
    private var inBackPress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (scheduler.isActive()) {
            createContent(savedInstanceState)
            return
        }
        scheduler.schedule { runOnUiThread { if (!isFinishing && !isDestroyed) createContent(savedInstanceState) } }
    }

    private fun createContent(savedInstanceState: Bundle?) {
        if (ready) return
        ready = true
        doCreate(savedInstanceState)
        doAfterCreate(savedInstanceState)
    }

    fun isReady(): Boolean = ready

    protected abstract fun doCreate(savedInstanceState: Bundle?)

    internal open fun doAfterCreate(savedInstanceState: Bundle?) {}

    /** Called only when doCreate has run. */
    protected open fun doDestroy() {}

    /**
     * A back press once the content exists goes to doBackPressed; a back press made from inside
     * it is the activity's own.
     */
    override fun onBackPressed() {
        if (!ready || inBackPress) {
            super.onBackPressed()
            return
        }
        inBackPress = true
        try {
            doBackPressed()
        } finally {
            inBackPress = false
        }
    }

    protected open fun doBackPressed() {
        super.onBackPressed()
    }

    fun goBack() {
        onBackPressed()
    }

    override fun onDestroy() {
        if (ready) {
            ready = false
            doDestroy()
        }
        super.onDestroy()
    }
}
