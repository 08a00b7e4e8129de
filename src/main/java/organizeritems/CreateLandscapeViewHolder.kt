package organizeritems

import android.app.Activity
import android.view.View
import android.widget.Button
import app.localization.Localizer
import app.ui.list.ItemViewHolder
import yo.app.R
import java.lang.ref.WeakReference

/**
 * The create-landscape row: the camera button, the gallery button and an info button. While the
 * organizer's create event asks for it, the highlight is shown over the camera button.
 */
class CreateLandscapeViewHolder(itemView: View, private val listener: CreateLandscapeListener) : ItemViewHolder(itemView) {
    private val createButton: Button = itemView.findViewById(R.id.create_button)
    private val secondaryButton: Button = itemView.findViewById(R.id.secondary_button)
    private val infoButton: View = itemView.findViewById(R.id.info_button)
    private var activity: WeakReference<Activity?> = WeakReference(null)

    override val itemCount: Int
        get() = 1

    override fun getViewType(): Int = 7

    fun setActivity(activity: WeakReference<out Activity?>) {
        this.activity = WeakReference(activity.get())
    }

    fun bind() {
        createButton.text = Localizer.get("Camera")
        secondaryButton.text = Localizer.get("Gallery")
        createButton.setOnClickListener { listener.onCreateClick() }
        secondaryButton.setOnClickListener { listener.onSecondaryClick() }
        infoButton.setOnClickListener { listener.onInfoClick() }
        val event = listener.getCreateLandscapeEvent()
        // The highlight needs a live activity to be drawn over.
        val activity = activity.get()
        if (event != null && event.showShowcase && activity != null && !activity.isFinishing) {
            createButton.post { listener.showShowcase(createButton) }
        } else {
            listener.hideShowcase()
        }
    }
}
