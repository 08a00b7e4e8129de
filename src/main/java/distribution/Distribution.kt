package distribution

import cc.AppComponents

/** The distribution of this build: its store, and whether it is a test build. */
object Distribution {
    val store: Store
        get() = AppComponents.store

    fun isTestBuild(): Boolean = AppComponents.isTestBuild()
}
