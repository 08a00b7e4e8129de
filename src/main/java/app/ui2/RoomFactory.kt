/*
 * Builds rooms and their windows for a house. createRoom takes a fresh room from newRoom and names
 * it. When a name is given, it adds a window of the same name with a WindowHandler attached.
 */
package app.ui2

import house.House
import house.HouseFactory
import house.UiSchemeController
import house.Window
import ui.WindowHandler

class RoomFactory(house: House) : HouseFactory(house) {
    fun addWindow(room:UiSchemeController, name:String): Window {
        val window = Window(room, name)
        room.add(window)
        return window
    }

    fun createRoom(name: String?=null): UiSchemeController {
        val room = newRoom()
        room.name = name
        // A room created without a name gets no window.
        if (name != null) {
            addWindowWithListener(room, name)
        }
        return room
    }

    /**
     * Creates a window with the given name in the room
     * and attaches a WindowHandler to it
     */
    fun addWindowWithListener(room: UiSchemeController, windowName:String): Window{
        val room = addWindow(room, windowName)
        room.setListener(WindowHandler(room))
        return room
    }

}
