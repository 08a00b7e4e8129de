package landscapeview

import android.content.Context
import android.widget.ImageView
import androidx.leanback.widget.ImageCardView
import app.organizer.CardItem

/** A landscape card of the television catalogue: the thumbnail and the landscape's name. */
class LandscapeCardView(context: Context) : ImageCardView(context) {
    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun bind(item: CardItem) {
        titleText = item.landscape.name
        contentText = if (item.landscape.isLocked) app.localization.Localizer.get("Full Version") else null
    }

    fun getImage(): ImageView = mainImageView
}
