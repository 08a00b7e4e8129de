package yo.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import app.landscape.MainFragment
import yo.app.R

/**
 * The launcher activity: the main screen. An alarm that rings brings it to the front with the
 * alarm instance's "_id": it then shows over the lock screen and keeps the screen on (wake mode)
 * until the alarm is answered.
 */
class MainActivity : AppCompatActivity() {
    private var paused = true
    private var wakeMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        val wake = if (savedInstanceState != null) savedInstanceState.getBoolean("wakeMode") else intent.hasExtra("_id")
        if (wake) enterWakeMode()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = mainFragment()
                if (fragment == null) {
                    finish()
                    return
                }
                fragment.onBackPressed { handled -> if (!handled) finish() }
            }
        })
    }

    /** The main screen's fragment, which the layout holds. */
    fun mainFragment(): MainFragment? = supportFragmentManager.findFragmentById(R.id.main_fragment_container) as? MainFragment

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.hasExtra("_id")) enterWakeMode()
        mainFragment()?.onNewIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("wakeMode", wakeMode)
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    override fun onPause() {
        paused = true
        super.onPause()
    }

    fun isPaused(): Boolean = paused

    fun isWakeModeOn(): Boolean = wakeMode

    /** Over the lock screen the screen's extras stay hidden. */
    fun isExtraHidden(): Boolean = wakeMode

    private fun enterWakeMode() {
        wakeMode = true
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun exitWakeMode() {
        if (!wakeMode) return
        wakeMode = false
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
