package yo.lib.mp.model.appdata

import app.AppComponents

/** The server of the app's extra data: sound packs, water textures, native landscape parts. */
object AppdataServer {
    val SERVER_URL: String
        get() = "https://appdata." + AppComponents.getDomain()
}
