package yo.skyeraser.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * The photo editor's activity: the organizer opens it on a photo ([ACTION_OPEN_NEW_PHOTO], the
 * photo's uri as the intent's data). The editor's screens (PhotoDataFragment) are not in it yet.
 */
class SkyEraserActivity : AppCompatActivity() {
    companion object {
        const val ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.action.OPEN_NEW_PHOTO"
    }
}
