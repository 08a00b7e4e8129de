package geometry

/** The root folder of the app's own files. */
object GeometryRoot {
    val instance: GeometryRoot
        get() = this

    fun root(): String = ContextHolder.context.filesDir.absolutePath
}
