package wb

import androidx.lifecycle.ViewModel
import image.MaskBitmap

/** What the cut-out editor opens on: the landscape, its photo and the model's mask, and whom it tells when done. */
class CutoutViewModel : ViewModel() {
    var landscapeId: String? = null
        private set
    var photo: MaskBitmap? = null
        private set
    var modelMask: MaskBitmap? = null
        private set
    private var callback: ((String, Boolean) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null

    fun beforeOpenView(landscapeId: String, photo: MaskBitmap, modelMask: MaskBitmap?, callback: (String, Boolean) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.modelMask = modelMask
        this.callback = callback
    }

    fun setOnFinish(value: () -> Unit) {
        onFinish = value
    }
}
