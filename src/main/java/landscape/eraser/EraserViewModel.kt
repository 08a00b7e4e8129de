/*
 * Holds the photo being edited in the sky eraser and runs its loading and saving as tasks,
 * reporting results through nullable callbacks that the UI sets. saveLandscape builds a
 * CompositeTask for every save. A brand-new picture with no source first runs a name search, and
 * onFindNameFinish then appends a LandscapeSaveTask. Any other picture gets createSaveTask, which
 * either saves an archive whole or writes the manifest and a PNG mask into the landscape's folder.
 * saveTask and loadTask double as busy flags: each start method throws while its task is set, and
 * finish listeners clear them. onCleared drops the callbacks and recycles picture data.
 */
package landscape.eraser

import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.editor.EditorTool
import app.storage.LandscapeStorage2
import state.SignInState
import app.localization.Localizer
import rs.core.RsError
import rs.core.event.ObservableValue
import rs.core.file.FileHandle
import rs.core.p
import rs.core.task.ByteArrayTask
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import loading.LandscapeLoadTask
import saving.LandscapeSaveTask
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest
import yo.lib.mp.model.storage.UrlContent
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.landscapeStorage
import yo.skyeraser.mp.core.PhotoData
import java.io.ByteArrayOutputStream

class EraserViewModel : ViewModel() {
    /**
     * The picture being edited. navigateToEdit and revertToSource replace it, and loading and
     * saving throw when it is null.
     */
    var photoData: PhotoData? = null
    var onNavigate: ((EditorTool) -> Unit)? = null
    var onBack: (() -> Unit)? = null
    var onExit: (() -> Unit)? = null
    var onError: ((SignInState) -> Unit)? = null
    var onSaveResult: ((Boolean) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    /**
     * Non-null only while a load runs. loadLandscape refuses a second load until the finish
     * listener clears it.
     */
    private var loadTask: LandscapeLoadTask? = null
    var onLandscapeLoaded: ((PhotoData?) -> Unit)? = null

    private var backupPhotoData: PhotoData? = null
    /**
     * Outer composite of the running save. Non-null means saving, which isSaving and saveState
     * report. It is cleared by saveLandscape's finish listener or by observeSaveTask.
     */
    private var saveTask: CompositeTask? = null
    /**
     * Passed to the name search and to LandscapeSaveTask. saveLandscape resets it to 0 both before
     * building the tasks and after they finish.
     */
    private var saveMode: Int = 0
    /**
     * Only "param_remove_source" is read from it, with a default of false.
     */
    private var params: Bundle = Bundle()
    var progress = ObservableValue<Any?>(null)
    val savingState = ObservableValue(false)

    /**
     * Setting needsBackup keeps onCleared from recycling a picture whose bitmap is still set, so
     * the parcelled data stays usable after the ViewModel goes.
     */
    fun saveState(outState: Bundle, requiresBackup: Boolean) {
        p("AuthorLandscape.EraserViewModel", "onSaveInstanceState: requiresBackup=$requiresBackup")
        if (requiresBackup) photoData?.needsBackup = true
        outState.putParcelable("extra_photo_data", photoData)
        outState.putBoolean("extra_is_saving", isSaving())
    }

    fun setParams(params: Bundle) {
        this.params = params
    }

    /**
     * Does nothing when no save is running. Otherwise, when the current save finishes, it recycles
     * photoData and clears saveTask.
     */
    fun observeSaveTask() {
        val task = this.saveTask
        task?.onFinishSignal?.listen {
            this@EraserViewModel.photoData?.recycle()
            this@EraserViewModel.saveTask = null
        }
    }

    fun onResume() {
    }

    /**
     * Runs when the name search finishes. A null name adds nothing, so the composite ends after
     * the search alone. A found name is written into a copied manifest, and a LandscapeSaveTask is
     * queued after the search.
     */
    private val onFindNameFinish = { e: Any? ->
        val findTask = (e as TaskEvent).task as FindAvailableLandscapeName
        p("AuthorLandscape.EraserViewModel", "onFindLandscapeNameFinish: name=${findTask.name}")
        val name = findTask.name
        if (name != null) {
            val timestamp = findTask.timestamp
            // The outer composite must still exist, because the new save task is appended to it.
            if (this.saveTask == null) throw IllegalStateException("Required value was null.")
            val picture = photoData ?: throw IllegalStateException("Required value was null.")
            val landscapeInfo =
                picture.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            // The manifest is copied and renamed, then assigned back, so the picture's info
            // carries the chosen name before the save task reads it.
            val manifest = landscapeInfo.manifest.copy().also { it.name = name }
            landscapeInfo.manifest = manifest
            val saveTask = LandscapeSaveTask(this.saveMode, picture, name)
            saveTask.setRemoveSource(params.getBoolean("param_remove_source", false))
            // The search's timestamp is stored as the counter only when the save succeeds.
            saveTask.onFinishSignal.listen {
                if (saveTask.isSuccess) {
                    AppPreferences.setSavedAuthorLandscapeCounter(timestamp)
                }
            }
            this.saveTask?.add(saveTask, false, "successive")
        }
    }


    private fun createSaveTask(): Task2 {
        val picture = photoData ?: throw IllegalStateException("Required value was null.")
        var landscapeId = picture.sourceLandscape?.getId()
        if (landscapeId != null) {
            p("AuthorLandscape.EraserViewModel", "saveExistingLandscape: sourceLandscapeId=$landscapeId")
        }
        if (landscapeId == null) {
            landscapeId = picture.landscapeInfo?.id ?: throw IllegalStateException("Required value was null.")
        }
        // Only file and content URLs that are not directories count as archives; every other id is
        // treated as a folder.
        val isArchive = when {
            landscapeId.startsWith("file://") -> !FileHandle(landscapeId).isDirectory()
            landscapeId.startsWith("content://") -> !UrlContent.isDirectory(landscapeId)
            else -> false
        }
        p("AuthorLandscape.EraserViewModel", "saving landscape isArchive=$isArchive ")
        if (isArchive) {
            return LandscapeSaveTask(0, picture, null)
        }
        val task = CompositeTask()
        val landscapeInfo =
            picture.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        task.add(
            YoModel.landscapeManager.diskRepo.saveFile(
                landscapeId,
                "landscape.ywlj",
                landscapeInfo.manifest.serializeToString()
            )
        )
        // The mask save can only be built once the PNG bytes exist, so the compression task's
        // finish listener appends it. If compression fails or yields no bytes, no mask file is
        // queued.
        val bitmapPngTask = createBitmapPngTask()
        bitmapPngTask.onFinishSignal.listen {
            p("AuthorLandscape", "compressing mask success=${bitmapPngTask.isSuccess}")
            if (bitmapPngTask.isSuccess && bitmapPngTask.getBytes() != null) {
                val saveFile = YoModel.landscapeManager.diskRepo.saveFile(
                    landscapeId,
                    bitmapPngTask.getBytes() ?: throw IllegalStateException("Required value was null."),
                    "mask.png",
                    "image/png"
                )
                saveFile.onStartSignal.listen {
                    p("AuthorLandscape", "save mask task started")
                }
                task.add(saveFile, false, "successive")
            }
        }
        task.add(bitmapPngTask, false, "successive")
        return task
    }

    /**
     * Compresses photoData's bitmap to PNG at quality 100. If photoData or its bitmap is null,
     * neither bytes nor an error are set, so getBytes stays null. A failed compress sets an
     * RsError.
     */
    private fun createBitmapPngTask(): ByteArrayTask {
        return object : ByteArrayTask() {
            private var bytes: ByteArray? = null
            override fun doRun() {
                val picture = photoData
                if (picture != null) {
                    val bitmap = picture.bitmap
                    if (bitmap != null) {
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                            byteArrayOutputStream.flush()
                            setBytes(byteArrayOutputStream.toByteArray())
                        } else {
                            setError(RsError("error", "Compressing failed"))
                        }
                    }
                }
            }

            override fun getBytes(): ByteArray? {
                return this.bytes
            }

            fun setBytes(value: ByteArray) {
                this.bytes = value
            }
        }
    }

    /**
     * Returns false only when SAF is available but the storage folder is not; in that case it
     * first forgets the folder.
     */
    private fun ensureStorageAvailable(): Boolean {
        if (LandscapeStorage2.isSafAvailable()) {
            val landscapeStorage = YoStorage.landscapeStorage
            if (!landscapeStorage.isStorageDirAvailable()) {
                landscapeStorage.forgetCurrentStorageFolder()
                return false
            }
        }
        return true
    }

    /**
     * ROTATE is the only tool with a next screen, which it publishes on progress as SKY_EDITOR.
     * Any other tool throws.
     */
    private fun openScreen(screen: EditorTool) {
        when (screen) {
            EditorTool.ROTATE -> progress.set(EditorTool.SKY_EDITOR)
            else -> throw IllegalArgumentException("No next screen for $screen")
        }
    }

    /**
     * Allows one load at a time and throws if photoData is null. The result, which may be null,
     * goes to onLandscapeLoaded before loadTask is cleared, so isLoading is still true inside that
     * callback.
     */
    fun loadLandscape(mode: Int, flag: Boolean) {
        if (this.loadTask != null) {
            throw IllegalStateException("Task already running")
        }
        val photoData = this.photoData ?: throw IllegalStateException("Required value was null.")
        val loader = LandscapeLoadTask(photoData, mode, flag)
        this.loadTask = loader
        loader.onFinishSignal.listen {
            p(
                "AuthorLandscape.EraserViewModel",
                "landscape loaded: ${loader.result?.getId()}, ${loader.result}"
            )
            this.onLandscapeLoaded?.invoke(loader.result)
            this.loadTask = null
        }
        loader.start()
    }

    /**
     * Throws if a save is already running. Example: a picture with isNew true and no
     * sourceLandscape takes the name-search path. A picture that is not new, or has a source, goes
     * straight to createSaveTask.
     */
    fun saveLandscape() {
        p("AuthorLandscape.EraserViewModel", "saveLandscape")
        if (this.saveTask != null) {
            throw IllegalStateException("Save task already running")
        }
        saveMode = 0
        ensureStorageAvailable()
        val picture = photoData ?: throw IllegalStateException("Required value was null.")
        val isNew = picture.isNew
        val isSaveAsFinal = isNew && picture.sourceLandscape == null
        savingState.set(true)

        val task = CompositeTask()
        if (isSaveAsFinal) {
            val findTask =
                FindAvailableLandscapeName(FindAvailableLandscapeName.create(saveMode))
            findTask.onFinishSignal.listen(onFindNameFinish)
            task.add(findTask, false, "successive")
        } else {
            task.add(createSaveTask())
        }
        // Set before start, so isSaving is already true and onFindNameFinish has a composite to
        // append to.
        saveTask = task
        task.onFinishSignal.listen {
            p("AuthorLandscape.EraserViewModel", "saveLandscape: success=${task.isSuccess}")
            saveTask = null
            saveMode = 0
            savingState.set(false)
            // A failure shows a localized error and goes back. Success reports true through
            // onSaveResult.
            if (!task.isSuccess) {
                onError?.invoke(SignInState(Localizer.get("Error"), true))
                onBack?.invoke()
            } else {
                onSaveResult?.invoke(task.isSuccess)
            }
        }
        task.start()
    }

    /**
     * Recycles the current picture and switches to its source. It is a no-op when either one is
     * missing.
     */
    fun revertToSource() {
        val picture = photoData
        if (picture != null) {
            val source = picture.sourceLandscape
            if (source != null) {
                picture.recycle()
                photoData = source
                return
            }
        }
    }

    fun isLoading(): Boolean = this.loadTask != null

    fun isSaving(): Boolean = saveTask != null

    /**
     * Always reports the back press as handled.
     */
    fun onBackPressed(): Boolean {
        onBack?.invoke()
        return true
    }

    override fun onCleared() {
        progress.dispose()
        onBack = null
        onExit = null
        onError = null
        onDismiss = null
        onSaveResult = null
        savingState.dispose()
        val picture = photoData
        // While a save is running the picture is kept, since the save tasks hold it. Otherwise it
        // is recycled unless it has a bitmap and is flagged for backup.
        if (picture != null && !isSaving()) {
            if (picture.bitmap == null || !picture.needsBackup) {
                picture.recycle()
            }
        }
        backupPhotoData?.recycle()
        onLandscapeLoaded = null
    }

    fun onForwardClick(screen: EditorTool) {
        p("AuthorLandscape.EraserViewModel", "onForwardClick: $screen")
        openScreen(screen)
    }

    fun onBackClick() { onBack?.invoke() }

    fun onCloseClick() { onExit?.invoke() }

    /**
     * Returns quietly without photoData, and in every other case ends by navigating to SKY_EDITOR.
     * If the default view was sky auto-masked, photoData becomes a fresh copy that keeps tag, mask
     * path, rotation and offsets. The copy has one wantSky view per source view, each with the
     * same horizon level, plus the source's info for orientations 1 and 2.
     */
    fun navigateToEdit() {
        p("AuthorLandscape.EraserViewModel", "onNavigateToEdit")
        val picture = photoData ?: return
        val landscapeInfo = picture.landscapeInfo ?:
            throw IllegalStateException("Required value was null.")
        val defaultView = landscapeInfo.defaultView
        if (defaultView.manifest.wasSkyAutoMasked) {
            picture.prepareEdit()
            val preparedData = copyForEdit(picture)
            this.photoData = preparedData
            preparedData.tag = picture.tag
            preparedData.setMaskPath(picture.getMaskPath())
            preparedData.rotation = picture.rotation
            preparedData.offsetX = picture.offsetX
            preparedData.offsetY = picture.offsetY
            val sourceManifest: LandscapeManifest = landscapeInfo.manifest
            val editLandscapeInfo = preparedData.landscapeInfo ?:
                throw IllegalStateException("Required value was null.")
            val targetManifest: LandscapeManifest = editLandscapeInfo.manifest.copy()
            // The views are cleared first, so the target ends with exactly one view per source
            // view.
            targetManifest.clearViews()
            for (view in sourceManifest.views) {
                val targetView = LandscapeViewManifest(targetManifest)
                targetView.wantSky = true
                targetView.horizonLevel = view.horizonLevel
                targetManifest.addView(targetView)
            }
            for (orientation in listOf(1, 2)) {
                val orientationInfo = landscapeInfo.manifest.getOrientationInfo(orientation)
                if (orientationInfo != null) {
                    targetManifest.setOrientationInfo(orientation, orientationInfo)
                }
            }
            editLandscapeInfo.manifest = targetManifest
        }
        onNavigate?.invoke(EditorTool.SKY_EDITOR)
    }

    fun onDismissClick() {
        onBack?.invoke()
    }

    companion object {
        /**
         * Builds a PhotoData around a "#temp" LandscapeInfo of type "picture" with the source's
         * name. The original is passed as the second constructor argument.
         */
        fun copyForEdit(sourceLandscape: PhotoData): PhotoData {
            val temp = LandscapeInfo("#temp")
            val manifest = LandscapeManifest().also { it.type = "picture" }
            val sourceLandscapeInfo = sourceLandscape.landscapeInfo ?:
                throw IllegalStateException("Required value was null.")
            manifest.name = sourceLandscapeInfo.manifest.name
            temp.manifest = manifest
            return PhotoData(temp, sourceLandscape)
        }
    }
}
