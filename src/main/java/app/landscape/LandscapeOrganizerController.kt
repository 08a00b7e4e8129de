/*
 * Drives the landscape organizer, a fragment held in the main fragment's child fragment manager,
 * through opening, re-initialising, hiding, removal and state restore. openOrganizer builds the
 * start arguments and calls showOrganizer, which reuses a compatible organizer or adds a new one.
 * The organizer's LandscapeCategoriesViewModel is bound to this controller, and the nested
 * categories fragment's CategoryItemsViewModel is bound to forward its events into that model.
 * Results come back through the model's result callback into applyResult, which closes the
 * organizer and delivers the result now or keeps it until the app is ready. Back presses, view
 * destruction and restore run through the public lifecycle methods, and pendingRestore links
 * onRestore to onResumed.
 */
package app.landscape

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders
import app.android.BundleToMap
import app.android.MapToBundle
import app.reporting.Analytics
import app.reporting.Crashlytics as CrashReporter
import categories.LandscapeCategoriesFragment
import oc.AppHost
import landscape.category.CategoryItemsViewModel
import app.logging.Logger as Log
import organizer.LandscapeCategoriesViewModel
import viewmodel.LandscapeViewItem
import parcel.ParcelableMap
import rs.core.event.EventListeners as Listeners
import rs.core.log
import geometry.DebugFlags
import util.StringUtils
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerController(val mainFragment: MainFragment) {
    private var viewDestroyed = false
    /**
     * Set by onRestore when it had to hide a visible organizer; onResumed then shows it again
     * through restoreCategories, and closeOrganizerFragment clears it.
     */
    var pendingRestore = false
    /**
     * Holds a result that arrived while the main fragment was not ready; applyPendingResult
     * replays it and applyResult clears it once delivered.
     */
    var lastResult: LandscapeOrganizerResult? = null
    /**
     * Set only when openOrganizer really opens the organizer, so a call on an already visible
     * organizer keeps the earlier callback.
     */
    private var onResult: ((LandscapeOrganizerResult) -> Unit)? = null
    /**
     * Organizers created by showOrganizer and not yet detached; while it is 1 or more,
     * showOrganizer creates no second fragment.
     */
    private var fragmentCount: Int = 0
    /** The category list model last bound, so reopening the organizer does not bind it again. */
    private var boundCategoriesModel: CategoryItemsViewModel? = null

    /**
     * Listeners are kept as fields so the same instances can be checked with hasListener and
     * removed later; a null parcel throws IllegalStateException.
     */
    private val onMoreClick: (ParcelableMap?) -> Unit = { parcel -> onMoreClick(checkNotNull(parcel)) }
    private val onBeforeActivityOpen: (Any?) -> Unit = { e -> onBeforeActivityOpen(e) }
    private val onAfterActivityClosed: (Any?) -> Unit = { e -> onAfterActivityClosed(e) }

    private val activity: Activity
        get() = mainFragment.requireActivity()

    /**
     * Looked up afresh on each access, so it is null whenever no fragment sits in the organizer
     * container.
     */
    private val landscapeOrganizerFragment: LandscapeOrganizerFragment?
        get() = requireMainFragment().getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

    private val categoryFragment: LandscapeCategoriesFragment?
        get() {
            // The categories fragment lives in the organizer's own child manager, so without an
            // organizer there is none.
            val landscapeOrganizerFragment = this.landscapeOrganizerFragment ?: return null
            return landscapeOrganizerFragment.getChildFragmentManager().findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoriesFragment?
        }

    private fun requireMainFragment(): MainFragment {
        return mainFragment
    }

    /**
     * Apply the result returned from the landscape organizer.
     * While the main fragment is not ready, the result is kept in [lastResult].
     * @param result the result returned from the landscape organizer
     */
    private fun applyResult(result: LandscapeOrganizerResult) {
        // Hides first; when the landscape was modified or invalidated the organizer is also
        // removed, so the next open builds a fresh one instead of reusing it.
        closeOrganizerFragment()
        if (result.isLandscapeModified || result.isInvalidated) {
            removeOrganizer()
        }
        // When not ready, the pop-up close and the callback are skipped; replaying the result
        // later runs the close steps again, which then find nothing visible or nothing to remove.
        if (!requireMainFragment().isAppReady) {
            lastResult = result
            return
        }
        lastResult = null

        // Pairs with onBeforeNativeWindowOpen2 in openOrganizer.
        requireMainFragment().onAfterNativePopupClosed2()
        // Undoes the contrast enforcement that showOrganizer turns on for API 29 and above.
        if (Build.VERSION.SDK_INT >= 29) {
            mainFragment.requireActivity().window.isNavigationBarContrastEnforced = false
        }
        val onResult = this.onResult
        onResult?.invoke(result)
    }

    private fun closeOrganizerFragment() {
        this.pendingRestore = false
        // Clears the screen name set in showOrganizer.
        AppHost.screenTracker.setCurrentScreen(activity, null)
        val fm = requireMainFragment().getChildFragmentManager()
        val organizerFragment = fm.findFragmentById(R.id.landscape_organizer_container)
        // Hides only a visible organizer and allows state loss, so it also works after state was
        // saved; the fragment stays added for reuse.
        if (organizerFragment != null && organizerFragment.isVisible) {
            fm.beginTransaction().hide(organizerFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss()
        }
    }

    /**
     * Runs on attach, on reuse and on restore; the callbacks are overwritten each time, and the
     * listener check keeps onMoreClick from being registered twice.
     */
    private fun bindViewModel(fragment: Fragment) {
        val model: LandscapeCategoriesViewModel =
            ViewModelProviders.of(fragment, ViewModelFactory.instance).get(LandscapeCategoriesViewModel::class.java)
        model.onResultCallback = ::handleResult
        model.onRemoveRequest = { handleRemoveRequest() }
        if (!model.moreClickEvent.hasListener(this.onMoreClick)) {
            model.moreClickEvent.add(this.onMoreClick)
        }
    }

    private fun handleResult(it: LandscapeOrganizerResult) {
        applyResult(it)
    }

    private fun handleRemoveRequest() {
        removeOrganizer()
    }

    private fun onAfterActivityClosed(e: Any?) {
        log("LandscapeOrganizerController.onAfterActivityClosed()")
        requireMainFragment().onAfterNativeWindowClosed()
    }


    private fun onBeforeActivityOpen(e: Any?) {
        log("LandscapeOrganizerController.onBeforeActivityOpen()")
        requireMainFragment().onBeforeNativeWindowOpen()
    }

    /**
     * Forwards a selection from the categories list to the organizer's model and throws if the
     * organizer is gone.
     */
    private fun selectItem(item: LandscapeViewItem) {
        val landscapeOrganizerFragment = findOrganizerFragment()
        checkNotNull(landscapeOrganizerFragment)
        val model: LandscapeCategoriesViewModel =
            ViewModelProviders.of(landscapeOrganizerFragment, ViewModelFactory.instance).get(LandscapeCategoriesViewModel::class.java)
        model.selectItem(item)
    }

    private fun onMoreClick(parcel: ParcelableMap) {
        showCategories(parcel)
    }

    /**
     * Hides the organizer's menu while the category list is shown; handleBackPressed makes it
     * visible again when the list is removed.
     */
    private fun showCategories(parcel: ParcelableMap) {
        val landscapeOrganizerFragment = findOrganizerFragment()
        landscapeOrganizerFragment?.setMenuVisibility(false)

        val landscapeCategoriesFragment = LandscapeCategoriesFragment()
        val map = parcel.map
        val args = MapToBundle.convert(map)
        if (DebugFlags.verboseLogging) {
            val categoryItems = StringUtils.encode(parcel.getString("categoryItem", "[]"))
            log(
                "LandscapeOrganizerController",
                "onMoreClick: parcel size=" + categoryItems.size
            )
        }
        landscapeCategoriesFragment.arguments = args

        val fragment = findOrganizerFragment()
        checkNotNull(fragment)
        fragment.childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, landscapeCategoriesFragment)
            .commitNowAllowingStateLoss()

        // Runs right after the commit has executed, so the categories fragment can be found and
        // bound.
        bindCategoriesModel()
    }

    /**
     * Existing organizer: its model decides from the new init info whether it can be kept; if not,
     * it is removed synchronously and treated as absent.
     */
    private fun showOrganizer(args: Bundle) {
        Log.info("LandscapeOrganizerController", "showLandscapeOrganizer")
        AppHost.screenTracker.setCurrentScreen(activity, "Landscape Organizer")


        val fm = requireMainFragment().getChildFragmentManager()
        var landscapeOrganizerFragment: Fragment? =
            fm.findFragmentById(R.id.landscape_organizer_container)
        if (landscapeOrganizerFragment != null) {
            // first try to re-initialize the existing organizer
            val parcel = ParcelableMap(BundleToMap.convert(args))
            val initInfo = LandscapeCategoriesViewModel.parseInitInfo(parcel)
            val model: LandscapeCategoriesViewModel =
                ViewModelProviders.of(landscapeOrganizerFragment, ViewModelFactory.instance).get(LandscapeCategoriesViewModel::class.java)
            val restartRequired = model.needsRestart(initInfo)
            if (restartRequired && landscapeOrganizerFragment != null) {
                // remove it and start anew
                this.removeOrganizer()
                landscapeOrganizerFragment = null
            }
        }

        // Turned back off in applyResult.
        if (Build.VERSION.SDK_INT >= 29) {
            mainFragment.requireActivity().window.isNavigationBarContrastEnforced = true
        }

        val fragment = landscapeOrganizerFragment
        // A new fragment is added with an asynchronous commit, so its model is bound only when
        // attachedSignal fires, and restoreCategories is not run on this path.
        if (fragment == null) {
            // a fragment is still pending from a previous call
            if (fragmentCount >= 1) return
            // create and attach a new fragment, the model is bound once it is attached
            fragmentCount++
            LandscapeOrganizerFragment().also { newFragment ->
                newFragment.attachedSignal.listen(Listeners.of { _: Fragment -> onFragmentAttached(newFragment) })
                newFragment.detachedSignal.add(onFragmentDetached)
                newFragment.actionStarted.add(onBeforeActivityOpen)
                newFragment.activityResultEvent.add(onAfterActivityClosed)
                val consentController = YoModel.ad.consentController
                // Personalised ads are disabled when no consent controller exists.
                args.putBoolean("enable_personalized_ads", consentController != null && consentController.isPersonalizedAdsAllowed())
                newFragment.arguments = args
                fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.landscape_organizer_container, newFragment)
                    .commit()
            }
            return
        }

        bindViewModel(fragment)
        restoreCategories(args)
    }

    private fun onFragmentAttached(fragment: LandscapeOrganizerFragment) {
        bindViewModel(fragment)
    }

    /**
     * Runs on each organizer detach. With strict checks on, a count other than zero throws;
     * otherwise a count above zero, e.g. two organizers created and one detached leaving 1, is
     * reported to the crash reporter with the counter value.
     */
    private val onFragmentDetached = { _: Fragment ->
        fragmentCount--
        check(fragmentCount == 0 || !DebugFlags.strictChecks)
        if (fragmentCount > 0) {
            val fc = fragmentCount.toLong()
            val f = CrashReporter
            f.setIntKey("fragmentCounter", fc.toInt())
            f.recordException(IllegalStateException("More than one fragment attached to the model"))
        }
        Unit
    }

    // re-initializes the existing organizer with the given arguments and shows it
    private fun restoreCategories(args: Bundle) {
        // Silently does nothing without an organizer; onResumed passes an empty bundle, so the
        // init info is parsed from an empty map.
        val organizerFragment = findOrganizerFragment() ?: return
        val landscapesViewModel =
            ViewModelProviders.of(organizerFragment, ViewModelFactory.instance)
                .get(LandscapeCategoriesViewModel::class.java)
        val parcel = ParcelableMap(BundleToMap.convert(args))
        val initInfo = LandscapeCategoriesViewModel.parseInitInfo(parcel)
        landscapesViewModel.restore(initInfo)
        if (categoryFragment != null) {
            bindCategoriesModel()
        }

        // Uses a plain commit, unlike the hide calls, which allow state loss.
        requireMainFragment().childFragmentManager.beginTransaction().show(organizerFragment).commit()
    }

    private fun unbindViewModel(fragment: Fragment) {
        val model: LandscapeCategoriesViewModel =
            ViewModelProviders.of(fragment, ViewModelFactory.instance).get(LandscapeCategoriesViewModel::class.java)
        // Removes every moreClick listener on the model, not only this controller's; the result
        // and remove callbacks stay set.
        model.moreClickEvent.removeAll()
    }

    /**
     * The identity check keeps listeners from being added twice to the same categories model; a
     * newly created categories fragment brings a new model, which gets bound again.
     */
    private fun bindCategoriesModel() {
        val f = categoryFragment ?: return
        val model = ViewModelProviders.of(f).get(CategoryItemsViewModel::class.java)
        if (model === boundCategoriesModel) return
        boundCategoriesModel = model

        val organizerFragment = findOrganizerFragment()
        checkNotNull(organizerFragment)
        val landscapesViewModel =
            ViewModelProviders.of(organizerFragment, ViewModelFactory.instance)
                .get(LandscapeCategoriesViewModel::class.java)
        // Null items here and in the other forwarders throw through the non-null assertion.
        model.itemsChanged.add { items -> landscapesViewModel.onItemsChanged(items!!) }

        val onItemSelected = { item: LandscapeViewItem? ->
            landscapesViewModel.onSelectedItemChanged(item!!)
        }
        model.selectedItemChanged.add(onItemSelected)

        model.selectedItem.add(
            Listeners.of { item: LandscapeViewItem ->
                this.selectItem(item)
            }
        )

        // addOnce forwards only the first surprise id change for each binding.
        model.surpriseIdChanged.addOnce(Listeners.of { s: String ->
            landscapesViewModel.onSurpriseIdChanged(s)
        })
        model.unlockedItem.add { item ->
            landscapesViewModel.onItemUnlocked(item!!)
        }
    }

    /**
     * Returns early without an organizer; the attach and detach listeners stay registered.
     */
    private fun unbindViews() {
        val fragment = findOrganizerFragment() ?: return
        unbindViewModel(fragment)
        fragment.actionStarted.remove(this.onBeforeActivityOpen)
        fragment.activityResultEvent.remove(this.onAfterActivityClosed)
    }

    /**
     * If the organizer is already visible, its model is re-initialised from the bundle (or an
     * empty one) and the new callback is ignored.
     */
    fun openOrganizer(bundle: Bundle?, onResult: ((LandscapeOrganizerResult) -> Unit)?) {
        Log.info("LandscapeOrganizerController", "openLandscapeOrganizer")
        val fragment = findOrganizerFragment()
        if (fragment != null && !fragment.isHidden) {
            // already open
            fragment.setMenuVisibility(true)
            Log.warn("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")
            // reset model with possibly new initialization data
            val model = ViewModelProviders.of(fragment, ViewModelFactory.instance)
                .get(LandscapeCategoriesViewModel::class.java)
            val initData = bundle ?: Bundle.EMPTY
            val parcel = ParcelableMap(BundleToMap.convert(initData))
            val initInfo = LandscapeCategoriesViewModel.parseInitInfo(parcel)
            model.reinitialize(initInfo)
            return
        }

        this.onResult = onResult
        val caller = "open_landscape_organizer"
        Analytics.trackEvent(caller, null)
        val geo = AppHost.model.locationManager.selectedId
        val currentId = YoModel.landscapeManager.findLandscapeIdForLocationId(geo)
        // The selected landscape id goes in first, so a caller bundle with its own
        // selectedLandscapeId overrides it.
        val combined = Bundle()
        combined.putString("selectedLandscapeId", currentId)
        if (bundle != null) {
            combined.putAll(bundle)
        }
        log("openLandscapeOrganizer(), before native-window open")
        // Paired with the pop-up close when the organizer ends (applyResult, back).
        requireMainFragment().onBeforeNativeWindowOpen2()

        showOrganizer(combined)
    }

    /**
     * Returns false when there is no visible organizer, leaving the back press to the caller.
     * Otherwise each press undoes one level: category list, then the organizer's own item stack,
     * then the organizer itself.
     */
    fun handleBackPressed(): Boolean {
        val organizerFragment = findOrganizerFragment() ?: return false
        if (!organizerFragment.isVisible) return false

        // first, close category-list fragment
        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            findOrganizerFragment()?.setMenuVisibility(true)
            organizerFragment.childFragmentManager.beginTransaction()
                .remove(categoriesFragment)
                .commitAllowingStateLoss()
            return true
        }

        // next, go back in view-item stack when possible
        if (organizerFragment.doBackPressed()) return true
        // Closing by back hides the organizer without invoking onResult or removing it, so the
        // next open reuses it through restoreCategories.
        requireMainFragment().onAfterNativePopupClosed2()

        // finally, close the organizer
        closeOrganizerFragment()
        return true
    }

    fun onDestroyView() {
        Log.info("LandscapeOrganizerController", "onDestroyView")
        viewDestroyed = true
        unbindViews()
    }

    fun onResumed() {
        if (pendingRestore) {
            restoreCategories(Bundle())
            pendingRestore = false
        }
    }

    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        return this.landscapeOrganizerFragment
    }

    private fun findCategoriesFragment(): LandscapeCategoriesFragment? {
        return this.categoryFragment
    }

    /**
     * Listeners are detached before removal, and commitNow makes the organizer absent at once,
     * which showOrganizer relies on before creating a new one.
     */
    fun removeOrganizer() {
        Log.warn("LandscapeOrganizerController", "removeLandscapeOrganizer")
        if (findOrganizerFragment() == null) return

        unbindViews()
        val ft = requireMainFragment().getChildFragmentManager().beginTransaction()
        ft.remove(checkNotNull(findOrganizerFragment())).commitNow()
    }

    fun applyPendingResult() {
        val lastResult = this.lastResult
        if (lastResult != null) {
            this.applyResult(lastResult)
        }
    }

    /**
     * After state restore the organizer may already exist; it is rebound, and if visible it is
     * hidden and marked for onResumed to show again. The categories model is bound here only when
     * no pending restore will bind it through restoreCategories.
     */
    fun onRestore() {
        val fragment = findOrganizerFragment()
        if (fragment != null) {
            bindViewModel(fragment)
            if (!fragment.isHidden) {
                if (DebugFlags.debugToasts) {
                    Toast.makeText(
                        activity,
                        "Landscape organizer restored and visible",
                        Toast.LENGTH_LONG
                    ).show()
                }
                requireMainFragment().childFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss()
                this.pendingRestore = true
            }
        }

        if (!this.pendingRestore && findCategoriesFragment() != null) {
            bindCategoriesModel()
        }
    }

    /** Opens the organizer as it starts by default; onResult gets what the user chose. */
    fun openLandscapeOrganizer(onResult: (LandscapeOrganizerResult) -> Unit) = openOrganizer(null, onResult)
}
