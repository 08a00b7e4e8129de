package rs.lib.mp.ui

/** A dialog showing that work goes on, open until [close]. */
interface ProgressDialog {
    fun setTitle(title: String)
    fun setMessage(message: String)
    fun show()
    fun close()
}
