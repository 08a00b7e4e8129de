/*
 * Hosts the sky eraser screen and supplies it with photo data. The photo named by the intent's uri
 * is read whole, scaled down by PhotoDownscaler, decoded and stored on the activity-scoped
 * EraserViewModel, which the fragment reaches through EditorViewModel. Result extras collect in
 * one Intent, which is set again as the activity's result on each change.
 */
package yo.skyeraser.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.mask.MaskByteSource
import data.SkyEraserDataHolder
import editor.LandscapeCallbacks
import editor.SkyEraserFragment
import landscape.eraser.EraserViewModel
import viewmodel.EditorViewModel
import xk.PhotoDownscaler
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.skyeraser.mp.core.PhotoData
import yo.ui.view.ProgressView

/**
 * The photo editor's activity: the organizer opens it on a photo ([ACTION_OPEN_NEW_PHOTO], the
 * photo's uri as the intent's data). The photo is scaled down and handed to the eraser screen;
 * the result names the landscape it saved.
 */
class SkyEraserActivity : AppCompatActivity(), SkyEraserDataHolder, LandscapeCallbacks {
    private var progressView: ProgressView? = null
    private lateinit var eraser: EraserViewModel
    private val result = Intent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_eraser_activity)
        progressView = findViewById(R.id.progress_view)
        eraser = ViewModelProvider(this)[EraserViewModel::class.java]
        // Missing extras become an empty bundle, so setParams always gets one.
        eraser.setParams(intent.extras ?: Bundle())
        ViewModelProvider(this)[EditorViewModel::class.java].eraser = eraser
        // On recreation the fragment manager restores the fragment itself, and adding it here
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, SkyEraserFragment()).commit()
        }
    }

    fun getProgressView(): ProgressView? = progressView

    override fun getPhotoData(): PhotoData? = eraser.photoData

    override fun requestPhotoData(position: Int, loadPhoto: Boolean, callback: SkyEraserDataHolder.PhotoDataCallback) {
        val current = eraser.photoData
        val uri = intent.data
        // Returns the stored data without loading when no load is asked for, when there is no uri,
        // or when a live photo is already held; current may be null here.
        if (!loadPhoto || uri == null || (current != null && current.photo != null && !current.isDisposed())) {
            callback.onPhotoData(current)
            return
        }
        // The stream is closed after reading, and a null stream reports null data to the callback.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
        if (bytes == null) {
            callback.onPhotoData(null)
            return
        }
        val task = PhotoDownscaler(MaskByteSource(bytes, uri.toString()), MAX_PHOTO_SIZE)
        // Runs when the downscale finishes. A null result reports null; otherwise the landscape id
        // comes from the landscapeId extra, or NEW_LANDSCAPE_ID when that is absent.
        task.onFinishSignal.listen {
            val scaled = task.bytes()
            if (scaled == null) {
                callback.onPhotoData(null)
                return@listen
            }
            val info = LandscapeInfo(intent.getStringExtra("landscapeId") ?: NEW_LANDSCAPE_ID)
            info.manifest = LandscapeManifest().also { it.type = "photo" }
            val data = PhotoData(info)
            data.photo = BitmapFactory.decodeByteArray(scaled, 0, scaled.size)
            eraser.photoData = data
            callback.onPhotoData(data)
        }
        task.start()
    }

    override fun setResultParam(key: String, value: Any?) {
        when (value) {
            is Boolean -> result.putExtra(key, value)
            else -> result.putExtra(key, value?.toString())
        }
        setResult(RESULT_OK, result)
    }

    companion object {
        const val ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.action.OPEN_NEW_PHOTO"
        const val MAX_PHOTO_SIZE = 1920
        private const val NEW_LANDSCAPE_ID = "#new"
    }
}
