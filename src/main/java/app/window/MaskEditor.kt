package app.window

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import editor.SkyEraserFragment
import image.MaskBitmap
import java.io.ByteArrayOutputStream

/**
 * The window's sky mask editor: it cuts the sky out of the landscape's photo by its colour, as the
 * photo editor does, and hands the mask on; a mask given already is handed back as it is.
 */
class MaskEditor {
    fun open(landscapeId: String, photo: MaskBitmap, modelMask: MaskBitmap?, callback: (MaskDialog.MaskAction, MaskBitmap?) -> Unit) {
        if (modelMask != null) {
            callback(MaskDialog.MaskAction.DONE, modelMask)
            return
        }
        val bitmap = BitmapFactory.decodeByteArray(photo.bytes, 0, photo.bytes.size)
        if (bitmap == null) {
            callback(MaskDialog.MaskAction.DONE, null)
            return
        }
        val out = ByteArrayOutputStream()
        SkyEraserFragment.maskSky(bitmap).compress(Bitmap.CompressFormat.PNG, 100, out)
        callback(MaskDialog.MaskAction.DONE, MaskBitmap(out.toByteArray(), MaskBitmap.Format.PNG))
    }
}
