package models

/** One entry of a comment's popup menu: its id says the action, the title is shown. */
class MenuEntry(val id: Int, val title: String)
