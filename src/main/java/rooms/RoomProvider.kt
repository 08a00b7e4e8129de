package rooms

/** Holds the room (scene) the user is in now, for the symbols that remember where they were made. */
class RoomProvider {
    private var roomId: String? = null

    fun getRoomId(): String? = roomId

    fun setRoomId(value: String?) {
        roomId = value
    }

    companion object {
        @JvmStatic
        val instance = RoomProvider()
    }
}
