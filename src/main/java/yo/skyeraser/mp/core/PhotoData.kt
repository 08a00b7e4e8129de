package yo.skyeraser.mp.core

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A photo being made into a landscape: the scaled-down photo, its mask (opaque where the
 * landscape stays, clear where the sky shows) and the landscape it belongs to. [sourceLandscape]
 * is the data it was copied from for an edit.
 */
class PhotoData(@JvmField var landscapeInfo: LandscapeInfo?, var sourceLandscape: PhotoData? = null) : Parcelable {
    @JvmField
    var photo: Bitmap? = null
    /** The mask. */
    var bitmap: Bitmap? = null
    var needsBackup = false
    var isNew = true
    var tag: String? = null
    var rotation = 0
    var offsetX = 0
    var offsetY = 0
    private var maskPath: String? = null
    private var disposed = false

    fun getId(): String? = landscapeInfo?.id

    fun isDisposed(): Boolean = disposed

    fun getMaskPath(): String? = maskPath

    fun setMaskPath(value: String?) {
        maskPath = value
    }

    /** The edit starts from the photo alone; the mask is made again. */
    fun prepareEdit() {
        bitmap?.recycle()
        bitmap = null
    }

    fun recycle() {
        photo?.recycle()
        bitmap?.recycle()
        photo = null
        bitmap = null
        disposed = true
    }

    override fun describeContents(): Int = 0

    /** Only the landscape's id and the mask's path are kept; the bitmaps are loaded again. */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(getId())
        dest.writeString(maskPath)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PhotoData> {
            override fun createFromParcel(source: Parcel): PhotoData =
                PhotoData(source.readString()?.let { LandscapeInfo(it) }).also { it.maskPath = source.readString() }

            override fun newArray(size: Int): Array<PhotoData?> = arrayOfNulls(size)
        }
    }
}
