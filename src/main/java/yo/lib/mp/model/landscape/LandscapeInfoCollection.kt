package yo.lib.mp.model.landscape

import geometry.Platform
import rs.core.event.DeltaEvent
import rs.core.event.EventSignal
import rs.core.thread.DeferredAction

/**
 * The landscape infos of the app, by id, on the main thread. Infos applied since the last publish
 * are collected and published together through [onChange] (a DeltaEvent with a
 * [LandscapeInfoCollectionDelta]), by [apply] or soon after the first of them.
 */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()
    private var pending: LandscapeInfoCollectionDelta? = null
    private val publisher by lazy { DeferredAction(::apply, "LandscapeInfoCollection.apply", Platform.getMainThread()) }

    @JvmField
    val onChange = EventSignal<Any?>()

    /** True once the stored infos were read at start. */
    var isInitComplete = false
        private set

    @JvmStatic
    fun getOrNull(id: String?): LandscapeInfo? = infos[id]

    @JvmStatic
    fun get(id: String): LandscapeInfo = infos[id] ?: throw IllegalStateException("Landscape info missing, id=$id")

    @JvmStatic
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    fun initComplete() {
        isInitComplete = true
    }

    @JvmStatic
    fun onInfoApplied(info: LandscapeInfo, delta: LandscapeInfoDelta) {
        val collectionDelta = pending ?: LandscapeInfoCollectionDelta().also { pending = it }
        collectionDelta.add(info.id, delta)
        publisher.invalidate()
    }

    /** Publishes the infos applied since the last publish. */
    @JvmStatic
    fun apply() {
        val delta = pending ?: return
        pending = null
        onChange.dispatch(DeltaEvent(null, delta))
    }
}
