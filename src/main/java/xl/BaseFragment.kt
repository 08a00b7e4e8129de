package xl

import android.os.Bundle
import androidx.fragment.app.Fragment
import rs.core.log

/** A fragment that logs its creation and destruction while [logEnabled] is on. */
open class BaseFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (logEnabled) log(javaClass.simpleName, "onCreate")
    }

    override fun onDestroy() {
        if (logEnabled) log(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var logEnabled = false
    }
}
