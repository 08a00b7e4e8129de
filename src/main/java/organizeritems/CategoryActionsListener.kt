package organizeritems

/** The edit and done buttons of an editable category's header. */
interface CategoryActionsListener {
    fun onEdit()

    fun onDone()
}
