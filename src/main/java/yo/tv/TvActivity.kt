package yo.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/** The TV's launcher activity: it holds the TV's root fragment, which shows the TV screen. */
class TvActivity : AppCompatActivity() {
    var paused = true
        private set
    private var containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.let { containerId = it.getInt("containerId", containerId) }
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).also { it.id = containerId })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(containerId, TvRootFragment()).commitNow()
        }
    }

    /** A VIEW intent for a location is handed to the TV screen. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        (supportFragmentManager.findFragmentById(containerId) as? TvRootFragment)?.tvFragment()?.onIntentReceived(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("containerId", containerId)
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }
}
