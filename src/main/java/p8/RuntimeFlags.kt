package p8

import android.content.Context

/** What the host found at start: its package and context, and the first bundled resource that failed. */
object RuntimeFlags {
    val instance: RuntimeFlags
        get() = this

    lateinit var packageName: String
        private set
    lateinit var context: Context
        private set
    var failedResourceName: String? = null

    fun init(packageName: String, context: Context) {
        this.packageName = packageName
        this.context = context
    }
}
