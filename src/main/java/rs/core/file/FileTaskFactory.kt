package rs.core.file

object FileTaskFactory {
    /** A task that reads the text of [path]; see FileReadTask for the paths it takes. */
    fun create(path: String): FileReadTask = FileReadTask(path)
}
