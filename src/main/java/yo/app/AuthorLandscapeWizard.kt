/*
 * Implements the Android side of a MaskDialog host: each override turns a platform-neutral request
 * into fragment, activity, dialog or intent work. All UI access goes through getFragment(), which
 * reads window.fragment on every call, and many methods cast it to MainFragment or TvFragment, so
 * they need that kind of fragment to be current. Photo picks go from a gallery or camera launch,
 * through an ActivityResultController subscription keyed by request code, into loadPickedPhoto,
 * which reads, downscales and returns the image. Sale prompts keep their state in OptionsStore,
 * and ensureLandscapeStorage and handleOrganizerResult apply the same storage-setup check.
 */
package yo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.squareup.picasso.Picasso

import app.localization.Localizer

import app.location.LocationInfoCache as LocationStore

import app.window.LoadTask
import app.window.MaskDialog

import config.AppFlags

import l8.PathUtils

import app.landscape.DebugPanelController
import app.landscape.DownloadTask
import app.landscape.MainFragment

import app.mask.MaskByteSource
import app.mask.MaskIntents

import image.MaskBitmap

import nc.DaydreamWindow

import rs.core.event.EventListener
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task2

import rs.lib.mp.ui.AndroidListView
import rs.lib.mp.ui.AndroidScreenUpdater
import rs.lib.mp.ui.ListView
import rs.lib.mp.ui.ScreenUpdater

import sk.Drawables

import app.storage.LandscapeStorage2

import app.window2.AndroidWindow

import geometry.AppContext
import geometry.DebugFlags

import z7.IntentUtils

import subscriptions.SubscriptionNavigator

import cc.AppComponents
import distribution.Store

import xl.ActivityResultController

import xk.PhotoDownscaler

import wb.CutoutViewModel
import wb.EventBox

import bd.AndroidPhotoProvider
import bd.AndroidProgressView

import gh.PhotoProvider
import yo.ui.view.ProgressView

import kh.CameraIntents
import kh.CameraUris

import app.android.MapToBundle

import app.geo.dialog.LandscapeBindingDialog

import yo.core.options.UiSchemeController as OptionsStore

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

import yo.tv.TvFragment

import editor.SkyEraserIntents
import landscapeaction.SkyEraserLaunchers
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class AuthorLandscapeWizard(private val window: AndroidWindow): MaskDialog(window) {

    /**
     * The cutout view model is fetched only in the EventBox's onFinish listener, scoped to that
     * fragment, and then receives the landscape, photo, optional mask and callback. The fragment
     * replaces the edit container and is put on the back stack, so popBackStackImmediate in
     * setOnFinish removes it and restores the previous content.
     */
    override fun openLandscapeEditor(landscapeId: String, photo: MaskBitmap, modelMask: MaskBitmap?, callback: (String, Boolean) -> Unit) {
        val cutoutFragment = EventBox()
        cutoutFragment.onFinish.listen {
            log("cutoutFragment.onAttached()")
            val cutoutViewModel= ViewModelProvider(cutoutFragment).get(CutoutViewModel::class.java)
            cutoutViewModel.beforeOpenView(landscapeId, photo, modelMask, callback)
            cutoutViewModel.setOnFinish {
                getFragment().childFragmentManager.popBackStackImmediate()
            }
        }
        getFragment().childFragmentManager.beginTransaction()
            .replace(R.id.landscape_edit_fragment, cutoutFragment)
            .addToBackStack(null)
            .commit()
    }

    override fun showAbstractAlert(abstractId: String, alertId: String) {
        getMainFragment().openWeatherAlertActivity(abstractId, alertId)
    }

    override fun openLandscapeAbstract(abstractId: String) {
        // A window whose mode has ordinal 2 is cast to DaydreamWindow and opens its abstract
        // itself, so the main fragment's alert list is never used in that mode.
        if (window.mode.ordinal  == 2) {
            (window as DaydreamWindow).openAbstract()
            return
        }
        getMainFragment().openWeatherAlertList(abstractId)
    }

    override fun openWindow() {
        getMainFragment().openWeatherSettings2()
    }

    override fun createProgressView(okLabel: String?, cancelLabel: String?, style: Int): ProgressView {
        return AndroidProgressView(getFragment(), okLabel, cancelLabel, style)
    }

    /**
     * Gallery and Camera are matched as single values, while FilePath is matched by type because
     * it carries a path; its path is parsed as a uri and loaded directly. Any other source returns
     * without ever calling the callback.
     */
    override fun pickImageFrom(source: MaskDialog.Source, format: MaskBitmap.Format, callback: (MaskBitmap?) -> Unit) {
        log("AuthorLandscape.Wizard", "pickImageFrom: $source")
        if (source == MaskDialog.Source.Gallery) {
            pickFromGallery(callback)
            return
        }
        if (source == MaskDialog.Source.Camera) {
            pickFromCamera(callback)
            return
        }
        if (source is MaskDialog.Source.FilePath) {
            val uri = Uri.parse(source.path)
            loadPickedPhoto(uri, callback)
        }
    }

    /**
     * The subscription is registered before launch so the listener exists when the result arrives.
     * A result without intent data, such as a cancelled pick, reports null at once.
     */
    private fun pickFromGallery(callback: (MaskBitmap?) -> Unit) {
        val intent = MaskIntents.createPickIntent()
        val mainFragment = getFragment() as MainFragment
        val activityResultController = mainFragment.activityResultController
        // 24 is the request code of the gallery pick
        activityResultController.subscribe(24, object: EventListener<Any> {
            override fun onEvent(e: Any) {
                val result = e as ActivityResultController.ActivityResultEvent
                val uri = result.intent?.data
                if (uri == null) {
                    callback.invoke(null)
                    return
                }
                log("AuthorLandscape.Wizard", "picked photo $uri")
                loadPickedPhoto(uri, callback)
            }
        })
        activityResultController.launch(24, getFragment(), intent)
    }

    /**
     * Both failure points, a missing capture uri or no capture intent, report null without
     * launching anything.
     */
    private fun pickFromCamera(callback: (MaskBitmap?) -> Unit) {
        val context = getFragment().requireContext()
        val captureUri = CameraUris.createImageUri(context)
        if (captureUri == null) {
            callback.invoke(null)
            return
        }
        val activity = getFragment().requireActivity()
        val intent = CameraIntents.createCaptureIntent(activity, captureUri)
        if (intent == null) {
            callback.invoke(null)
            return
        }
        val mainFragment = getFragment() as MainFragment
        val activityResultController = mainFragment.activityResultController
        // 26 is the request code of the camera capture
        activityResultController.subscribe(26, object: EventListener<Any> {
            // The event carries no uri used here; the photo is read from captureUri, the uri the
            // capture intent was built for.
            override fun onEvent(e: Any) {
                e as ActivityResultController.ActivityResultEvent
                log("AuthorLandscape.Wizard", "picked photo $captureUri")
                loadPickedPhoto(captureUri, callback)
            }
        })
        activityResultController.launch(26, getFragment(), intent)
    }

    /**
     * Both tasks run under one CompositeTask, and the downscaler is added to it from inside the
     * loader's finish listener. result is set only by the downscaler's listener, and the callback
     * receives whatever result holds when the composite finishes. When the loader yields no bytes
     * the downscaler is never added and the callback gets null.
     */
    private fun loadPickedPhoto(uri: Uri, callback: (MaskBitmap?) -> Unit) {
        var result: MaskBitmap? = null
        val task = CompositeTask()
        val loader = PickedPhotoLoader(uri)
        loader.onFinishSignal.listen {
            val bytes = loader.bytes() ?: return@listen
            log("AuthorLandscape.Wizard", "picked photo bytes loaded")
            val source = MaskByteSource(bytes)
            val downscaler = PhotoDownscaler(source, 1920)
            downscaler.onFinishSignal.listen {
                log("AuthorLandscape.Wizard", "prepared photo for inference")
                result = downscaler.bytes()?.let { preparedBytes ->
                    MaskBitmap(preparedBytes)
                }
            }
            task.add(downscaler)
        }
        task.add(loader)
        task.onFinishSignal.listen {
            callback.invoke(result)
        }
        task.start()
    }

    override fun sendEmail(email: String, subject: String, text: String): Boolean {
        val mailIntent = Intent(Intent.ACTION_SENDTO)
        mailIntent.type = "message/rfc822"
        mailIntent.data = Uri.parse("mailto:")
        mailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        mailIntent.putExtra(Intent.EXTRA_TEXT, text)
        // When no activity can take the chooser, the ActivityNotFoundException is swallowed and
        // control falls through to the toast and a false return, so callers learn the mail was not
        // started.
        try {
            getFragment().startActivity(Intent.createChooser(mailIntent, "Send mail..."))
            return true
        }
        catch (e: ActivityNotFoundException) {
        }
        Toast.makeText(getActivity2(), "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        return false
    }

    override fun showMessage(title: String, message: String) {
        getMainFragment().shareController.showAlert(title, message)
    }

    override fun showToast(text: String, duration: MaskDialog.Duration) {
        // The when is exhaustive over both Duration values, so adding a value to that enum
        // requires a branch here.
        val length = when (duration) {
            MaskDialog.Duration.SHORT -> Toast.LENGTH_SHORT
            MaskDialog.Duration.LONG -> Toast.LENGTH_LONG
        }
        Toast.makeText(window.fragment.activity, text, length).show()
    }

    /**
     * A MainFragment runs its test controller and a TvFragment loads its location; any other
     * fragment type does nothing.
     */
    override fun showMainOrTvMenu() {
        val fragment = getFragment()
        if (fragment is MainFragment) {
            fragment.testController.runAll()
            return
        }
        if (fragment is TvFragment) {
            fragment.loadLocation()
        }
    }

    override fun setLandscapeOrientation() {
        getActivity2().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun setPortraitOrientation() {
        getActivity2().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Nothing is shown when the storage access framework is unavailable or the landscape storage
     * is already initialized; only the remaining case asks the window to show its save dialog.
     */
    override fun ensureLandscapeStorage() {
        if (!LandscapeStorage2.isSafAvailable()) {
            return
        }

        val yoStorage = YoStorage.getLandscapeStorage()
        if (yoStorage.isInitialized()) {
            return
        }

        window.showSaveLandscapeDialog()
    }

    override fun createPhotoProvider(): PhotoProvider {
        return AndroidPhotoProvider(getFragment().requireContext())
    }

    override fun createScreenUpdater(): ScreenUpdater {
        return AndroidScreenUpdater(getFragment().requireContext())
    }

    override fun createListView(items: ArrayList<*>): ListView {
        return AndroidListView(items, getFragment().requireContext())
    }

    override fun loadLandscape(landscapeId: String, callback: () -> Unit) {
        getMainFragment().openLandscapeEditor(landscapeId, callback)
    }

    /**
     * stage comes from the MaskDialog base and is passed through to the download task unchanged.
     */
    override fun createDownloadTask(path: String, size: Int, callback: (() -> Unit)?): LoadTask {
        return DownloadTask(stage, path, size, callback)
    }

    /**
     * One distribution store always returns false. Otherwise result starts from whether either
     * live-wallpaper intent can be handled, and from SDK 30 it is forced to true. From SDK 24 a
     * disallowed wallpaper change sets it back to false, from SDK 23 an unsupported wallpaper
     * returns false at once, and any exception from these checks also returns false. Example: SDK
     * 31 with neither intent resolvable gives true unless one of those manager checks fails.
     */
    override fun isWallpaperSupported(): Boolean {
        if (AppComponents.store == Store.AMAZON) {
            return false
        }
        val wallpaperManager = WallpaperManager.getInstance(getFragment().activity)
        val wallpaperInfo = ComponentName(getActivity2().packageName, "yo.wallpaper.Wallpaper")
        var intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, wallpaperInfo)
        var result = IntentUtils.canHandleIntent(getFragment().requireActivity(), intent)
        if (!result) {
            intent = Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")
            result = IntentUtils.canHandleIntent(getFragment().requireActivity(), intent)
        }
        if (Build.VERSION.SDK_INT >= 30) {
            result = true
        }
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                if (!wallpaperManager.isSetWallpaperAllowed) {
                    result = false
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !wallpaperManager.isWallpaperSupported) {
                return false
            }
        } catch (e: Exception) {
            return false
        }
        return result
    }

    override fun checkPermissions() {
        // With either debug flag on, the deferred start runs in place of the base permission flow,
        // and super.checkPermissions is skipped.
        if (DebugFlags.debugTools || DebugFlags.debugPanel) {
            (getFragment() as MainFragment).tryDeferredStart()
            return
        }
        super.checkPermissions()
    }

    override fun showHomeConfirmation(locationId: String) {
        val locationInfo = LocationStore.get(locationId)
        val alertDialogBuilder = AlertDialog.Builder(getFragment().requireContext())
        // An unknown locationId leaves locationInfo null, so the formatted title receives a null
        // name and the dialog still shows.
        val title = Localizer.format("Are you sure to set {0} as home?", locationInfo?.getName())
        val message = "\"Home\" is opened on app launch"
        alertDialogBuilder.setMessage(Localizer.get(message))
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setNegativeButton(Localizer.get("No")) { dialog, which -> }
        // Confirming sets the home id, turns off location auto-detection and saves, in that order,
        // so the saved state holds both changes; the negative button does nothing beyond closing.
        alertDialogBuilder.setPositiveButton(Localizer.get("Yes")) { dialog, which ->
            val locationManager = YoModel.locationManager
            locationManager.setHomeId(locationId)
            locationManager.setAutoDetectEnabled(false)
            locationManager.save()
        }

        val alertDialog = alertDialogBuilder.create()
        // Focus is requested once the dialog is shown, since the button exists only then; this
        // puts initial non-touch focus on Yes.
        alertDialog.setOnShowListener {
            val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.isFocusable = true
            button.isFocusableInTouchMode = true
            button.requestFocus()
        }
        alertDialog.show()
    }

    override fun handleBackPress(): Boolean {
        // Under the same debug flags as checkPermissions, back triggers the deferred start and
        // returns true to mark the press consumed; otherwise false lets normal back handling
        // continue.
        if (DebugFlags.debugTools || DebugFlags.debugPanel) {
            (getFragment() as MainFragment).tryDeferredStart()
            return true
        }
        return false
    }

    override fun finishLandscapeEditing() {
        getMainFragment().openCurrentWeatherSettings2()
    }

    override fun showSettings() {
        val fragment = getFragment() as MainFragment
        DebugPanelController(fragment.overflowMenuController).show()
    }

    /**
     * onFinish runs on every dismissal with the view model's current selectedId, which may be
     * null.
     */
    override fun showBindingDialog(viewModel: GeoLandscapeBindingDialogViewModel, onFinish: (String?) -> Unit) {
        val bindingFragment = LandscapeBindingDialog(viewModel, getActivity2()).createDialog()
        bindingFragment.setOnDismissListener {
            onFinish.invoke(viewModel.selectedId.value)
        }
        bindingFragment.show()
    }

    /**
     * Calls are ignored while stage is busy. On TV only the landscape activity opens and the
     * callback is never invoked. On other devices the caller's callback runs before
     * handleOrganizerResult, so it sees the result before any save-storage dialog appears.
     */
    override fun organizeLandscape(landscapeId: String?, bindings: Map<String, Any?>?, callback: ((LandscapeOrganizerResult) -> Unit)?) {
        if (stage.isBusy) return
        if (AppFlags.isTv()) {
            val tvFragment = getFragment() as TvFragment
            tvFragment.openLandscapeActivity(landscapeId)
            return
        }
        val mainFragment = getFragment() as MainFragment
        mainFragment.landscapeOrganizerController.openOrganizer(MapToBundle.convert(bindings)) {
            if (callback != null) callback(it)
            handleOrganizerResult(it)
        }
    }

    override fun showAbout() {
        window.onStartupComplete()
    }

    override fun showLandscapeList() {
        getMainFragment().openRadarActivity2()
    }

    override fun showPurchaseOptions() {
        getMainFragment().fiveStarDialogController.show()
    }

    override fun refreshView() {
        getMainFragment().showWeatherReportDialog()
    }

    override fun showPurchase() {
        if (YoModel.licenseManager.isSubscriptionPowered) {
            SubscriptionNavigator.openWithFlag(getMainFragment().requireContext(), true)
            return
        }
        showSaleDialog()
    }

    override fun showTvSettings() {
        val fragment = getFragment() as TvFragment
        fragment.rootFragment.resetRoot()
    }

    /**
     * The sale prompt counts as seen when no sale feature id exists. Only when sale is supported,
     * sale mode is on and the id is unseen is that id marked seen; for example, with id present,
     * unseen, sale mode on and support on, markSeen runs once and later calls find it seen.
     */
    override fun applyDiscountState(percent: Int) {
        val fragment = getFragment() as MainFragment
        fragment.overflowMenuController.applyDiscount(percent)
        val licenseManager = YoModel.licenseManager
        val saleProductId = licenseManager.discountSaleFeatureId
        var seen = true
        if (saleProductId != null) {
            seen = OptionsStore.isSeen(saleProductId)
        }
        val saleSupported = AppComponents.isSaleSupported()
        val mustShowSale = saleSupported && licenseManager.isSaleMode && !seen
        if (mustShowSale && saleProductId != null) {
            OptionsStore.markSeen(saleProductId)
        }
    }

    private fun showSaleDialog() {
        // The sale option is set to -1 each time the dialog opens; setSaleSeen may later replace
        // it with 2.
        OptionsStore.setLong("sale", -1L)
        val view = LayoutInflater.from(getFragment().activity).inflate(R.layout.sale_dialog_layout, null)
        val discount = YoModel.licenseManager.discountPercent
        (view.findViewById(R.id.name) as TextView).text = "YoWindow - " + Localizer.get("Full Version")
        (view.findViewById(R.id.sale) as TextView).text = Localizer.format("Sale! {0}% off", "" + discount)
        val summary = view.findViewById(R.id.summary) as TextView
        val defaultSummary = ("\n            " + Localizer.get("No ads, no limitations, all landscapes available")
                + "\n            - " + Localizer.get("Forecast in notification area") + "\n            ").trimIndent()
        // The three-line summary is used only when a translation for "Forecast in notification
        // area" exists; otherwise the shorter default applies. trimIndent strips the blank first
        // and last lines and the shared leading spaces.
        summary.text = if (Localizer.find("Forecast in notification area") != null) {
            ("\n                - " + Localizer.get("No advertising") + "\n                - " + Localizer.get("All landscapes available") + "\n                - " + Localizer.get("Forecast in notification area") + "\n                ").trimIndent()
        } else {
            defaultSummary
        }
        val checkbox = view.findViewById(R.id.alert_checkbox) as CheckBox
        checkbox.visibility = View.VISIBLE
        // The remind checkbox starts checked, so closing the dialog without touching it still
        // records the sale as seen through setSaleSeen.
        checkbox.isChecked = true
        checkbox.text = Localizer.get("Remind Me Later")
        val builder = androidx.appcompat.app.AlertDialog.Builder(getContext())
        builder.setView(view).setCancelable(true)
        val dialog: Dialog = builder.create()
        val buyButton = view.findViewById(R.id.add_button) as Button
        buyButton.text = Localizer.get("Get Full Version")
        // Both the buy button and the image open the subscription screen and then dismiss, which
        // triggers the dismiss listener below.
        buyButton.setOnClickListener {
            openSubscriptionScreen()
            dialog.dismiss()
        }
        val image = view.findViewById(R.id.image) as ImageView
        image.setOnClickListener {
            openSubscriptionScreen()
            dialog.dismiss()
        }
        var url = "http://" + AppComponents.host + "/img/forever/sale" + discount

        // Ukrainian maps to the Russian image and any language missing from the list falls back to
        // English; for example "de" loads ".../de.png" and "zh" loads ".../en.png". The discount
        // percent is part of the path, so each discount uses its own image set.
        val lang = Localizer.languageOf(Localizer.currentLocale())
        val languages = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",").toTypedArray()
        var langKey = if (lang == "uk") "ru" else lang
        if (!PathUtils.contains(languages, langKey)) langKey = "en"
        url += "/$langKey.png"
        Picasso.get().load(url).fit().placeholder(Drawables.PLACEHOLDER_ICON).into(image)
        dialog.setCanceledOnTouchOutside(true)
        // Cancelling is followed by a dismissal, so setSaleSeen can run twice; writing 2 again
        // leaves the same value.
        dialog.setOnCancelListener {
            setSaleSeen(checkbox.isChecked)
        }
        // The fragment is captured before show so the dismiss listener pairs
        // onAfterNativePopupClosed2 with the onBeforeNativeWindowOpen2 call made just before the
        // dialog appears.
        val mainFragment = getMainFragment()
        dialog.setOnDismissListener {
            setSaleSeen(checkbox.isChecked)
            mainFragment.onAfterNativePopupClosed2()
        }
        mainFragment.onBeforeNativeWindowOpen2()
        dialog.show()
    }

    private fun getMainFragment(): MainFragment {
        return getFragment() as MainFragment
    }

    fun getActivity2(): Activity {
        return getFragment().requireActivity()
    }

    fun getContext(): Context {
        return getFragment().requireContext()
    }

    /**
     * Reads window.fragment on each call rather than caching it, so every method uses the fragment
     * current at call time.
     */
    private fun getFragment(): Fragment {
        return window.fragment
    }

    private fun openSubscriptionScreen() {
        SubscriptionNavigator.open(getMainFragment().requireActivity())
    }

    /**
     * Only a true value writes anything; an unchecked box leaves the -1 written when the dialog
     * opened.
     */
    private fun setSaleSeen(value: Boolean) {
        if (value) OptionsStore.setInt("sale", 2)
    }

    /**
     * The save-storage dialog follows an organizer session only when the landscape was modified,
     * the storage access framework is available and landscape storage is still uninitialized.
     */
    private fun handleOrganizerResult(result: LandscapeOrganizerResult) {
        if (!result.isLandscapeModified) return
        if (!LandscapeStorage2.isSafAvailable()) return
        val yoStorage = YoStorage.getLandscapeStorage()
        if (yoStorage.isInitialized()) return
        window.showSaveLandscapeDialog()
    }

    /**
     * Reads the bytes of a picked photo from its uri.
     */
    private class PickedPhotoLoader(private val uri: Uri) : Task2() {

        /**
         * Stays null until doStart runs, and also when the resolver returns no stream for the uri.
         */
        private var bytes: ByteArray? = null

        fun bytes(): ByteArray? {
            return bytes
        }

        /**
         * The stream is read in full on the calling thread and closed by use before done() signals
         * finish, so listeners always see the final bytes value.
         */
        override fun doStart() {
            val resolver = AppContext.get().contentResolver
            bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            done()
        }
    }

    /**
     * Opens the sky eraser on the landscape's photo; [onSaved] runs when the eraser comes back
     * having saved the landscape.
     */
    override fun runFor(landscapeId: String, onSaved: () -> Unit) {
        log("AuthorLandscape.Wizard", "runFor: $landscapeId")
        val launcher = SkyEraserLaunchers.create(LandscapeInfoCollection.get(landscapeId))
        launcher.onFinishSignal.listen {
            log("AuthorLandscape.Wizard", "sky eraser intent: ${launcher.getIntent()}, error=${launcher.error}")
            // A launcher that produced no intent stops here, so nothing is launched and onSaved
            // never runs.
            val intent = launcher.getIntent() ?: return@listen
            val activityResultController = getMainFragment().activityResultController
            // 25 is the request code of the sky eraser
            activityResultController.subscribe(25) { e ->
                val result = SkyEraserIntents.parseResult((e as ActivityResultController.ActivityResultEvent).intent)
                // onSaved runs only for a parsed result that reports an update or carries a
                // landscape id; an unparseable result or one with neither is ignored.
                if (result != null && (result.isUpdated || result.landscapeId != null)) onSaved()
            }
            activityResultController.launch(25, getFragment(), intent)
        }
        // The launcher is started after its finish listener is attached, so a launcher that
        // finishes synchronously is still handled.
        launcher.start()
    }
}
