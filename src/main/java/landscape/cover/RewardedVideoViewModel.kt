package landscape.cover

import androidx.lifecycle.ViewModel
import rs.core.event.EventSignal
import viewmodel.LandscapeViewItem
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult

/**
 * The landscape card's state around a rewarded video: the landscape it is for, the location it
 * is bound to, whether the binding dialog shows, and how the video ended. A watched video opens
 * the landscape's trial.
 */
class RewardedVideoViewModel : ViewModel() {
    /** A value whose changes are told through onChange. */
    class Value<T>(initial: T) {
        val onChange = EventSignal<T>()
        var value: T = initial
            set(v) {
                if (field == v) return
                field = v
                onChange.dispatch(v)
            }
    }

    class Landscape {
        val onContentUpdate = EventSignal<LandscapeViewItem>()
        var item: LandscapeViewItem? = null
            set(v) {
                field = v
                if (v != null) onContentUpdate.dispatch(v)
            }
    }

    /** The landscape on the card and the id of the location it is bound to. */
    class Binding {
        val onChange = EventSignal<String?>()
        val landscape = Landscape()
        var locationId: String? = null
            set(v) {
                if (field == v) return
                field = v
                onChange.dispatch(v)
            }
    }

    val bindingDialogShow = Value<Boolean?>(false)
    val binding = Binding()

    var result: RewardedVideoResult? = null
        set(v) {
            field = v
            val info = binding.landscape.item?.landscapeInfo ?: return
            if (v != null && v.wasAdWatched()) LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(info, false)
        }
}
