package imaging

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import java.io.IOException

/** Runs a Picasso request on the calling (background) thread; null when it fails. */
object PicassoAwait {
    fun await(request: RequestCreator): Bitmap? = try {
        request.get()
    } catch (e: IOException) {
        null
    }
}
