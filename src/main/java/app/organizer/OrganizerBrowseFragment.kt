/*
 * Builds a leanback browse screen of landscape categories driven by LandscapeCategoriesViewModel.
 * onCreate sets up a thumbnail loader and registers callbacks on the view model; each one becomes
 * a fragment action such as rebuilding rows, moving the selected row, toggling the progress bar,
 * showing or dismissing the unlock dialog, or starting the landscape card activity. Card
 * presenters send clicks and thumbnail requests through one shared ItemListener, and activity
 * results go back to the view model with remapped codes.
 */
package app.organizer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.ViewModelProviders
import parcel.ParcelableMap
import dialog.UnlockDialogBuilder
import oc.AppHost
import app.localization.Localizer
import id.CategoryViewModel
import app.logging.Logger as Log
import results.ActivityResults
import rs.lib.mp.pixi.Size
import thumbnails.ThumbnailLoader
import events.ActivityResultData
import events.CardLaunchEvent
import uistate.LoadingState
import controls.DialogRequest
import app.android.BundleToMap
import app.android.DimensionUtils
import app.android.MapToBundle
import organizer.CategoryState
import viewmodel.CategoryViewItem
import organizer.LandscapeCategoriesViewModel
import viewmodel.LandscapeViewItem
import organizer.ItemScrollState
import viewmodel.UnlockDialogState
import yo.app.R
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity

class OrganizerBrowseFragment() : BrowseSupportFragment() {
	private val categoryPresenter = ListRowPresenter()
	private lateinit var viewModel: LandscapeCategoriesViewModel
	private lateinit var thumbnailLoader: ThumbnailLoader
	private var unlockDialog: AlertDialog? = null
	/**
	 * Created on first use, so every card presenter built in populateCategories shares one
	 * listener.
	 */
	private val itemListener = lazy { ItemListener(this) }

	// Maps platform result codes to the view model's result codes
	private fun mapResultCode(resultCode: Int): Int {
		// RESULT_OK (-1) maps to 10 and RESULT_CANCELED (0) to 11; any other code passes through
		// unchanged.
		return when (resultCode) {
			Activity.RESULT_OK -> {
				10
			}
			Activity.RESULT_CANCELED -> {
				11
			}
			else -> {
				resultCode
			}
		}
	}

	private fun createCategoryAdapter(): ArrayObjectAdapter {
		return ArrayObjectAdapter(categoryPresenter)
	}

	private fun getItemListener(): CategoryViewModel {
		return itemListener.value
	}

	/**
	 * Reads the fragment's lateinit viewModel and thumbnailLoader at call time, so it relies on
	 * onCreate having set them.
	 */
	class ItemListener(private val fragment: OrganizerBrowseFragment) : CategoryViewModel {
		override fun onItemActivated(item: LandscapeViewItem) {
			fragment.viewModel.activateLandscape(item)
		}

		override fun onItemLongClick(position: Int, item: LandscapeViewItem): Boolean {
			return false
		}

		override fun onItemSelected(position: Int, item: LandscapeViewItem) {
			fragment.viewModel.selectLandscape(position, item)
		}

		override fun loadThumbnail(position: Int, item: LandscapeViewItem, thumbnail: ImageView) {
			fragment.thumbnailLoader.load(position, item, thumbnail)
		}
	}

	class OrganizerPresenterSelector : PresenterSelector() {
		override fun getPresenter(item: Any): Presenter {
			// Every header, whatever the item, gets a new CategoryHeaderPresenter.
			return CategoryHeaderPresenter()
		}
	}

	private fun launchCardActivity(event: CardLaunchEvent) {
		when (event.requestCode) {
			// landscape card request
			16 -> {
				val intent = Intent(context, LandscapeCardActivity::class.java)
				// With no args the launch is abandoned by the elvis return; codes other than 16 do
				// nothing.
				val bundle = event.args?.toMap()?.let { return@let MapToBundle.toBundle(it) } ?: return
				intent.putExtras(bundle)
				startActivityForResult(intent, event.requestCode)
			}
			else -> {}
		}
	}

	private fun scrollToCategory(state: CategoryState) {
		// Nothing moves while busy; no loaded categories or an unknown id (index -1) also leaves
		// the selection as is.
		if (state.isBusy) return
        val index = viewModel.categories.value?.indexOfFirst { it.id == state.categoryId } ?: return
		if (index < 0) return
		setSelectedPosition(index, true)
	}

	private fun handleCategoryState(state: CategoryState) {
		scrollToCategory(state)
	}

	private fun reloadLandscapes() {
		viewModel.reload()
	}

	private fun handleLoadingState(state: LoadingState) {
        if (state.visible) progressBarManager.show()
        else progressBarManager.hide()
    }

	private fun handleUnlockState(state: UnlockDialogState) {
		updateUnlockDialog(state)
	}

	private fun onCategoriesLoaded() {
		Log.log("LandscapeOrganizerBrowseFragment", "onCategoriesLoaded")
		loadCategories()
	}

	private fun handleCardLaunch(state: CardLaunchEvent) {
		launchCardActivity(state)
	}

	private fun onScrollStateChange(state: ItemScrollState) {
        // indexOfFirst can yield -1 here; such an id is ignored.
        val vertical = viewModel.categories.value?.indexOfFirst { it.id == state.categoryId } ?: return
		if (vertical < 0) return
		Log.log("LandscapeOrganizerBrowseFragment", "onScrollStateChange: vertical=${vertical} horizontal=${state.itemPosition}")

		if (state.isScrolling) {
            // Unlike scrollToCategory this has no smooth flag, and itemPosition is only logged.
            setSelectedPosition(vertical)
		}
	}

	private fun updateUnlockDialog(request: DialogRequest?) {
		if (request == null) {
			return
		}
		if (request.isVisible) {
			showUnlockDialog(request)
			return
		}
        // A hidden request dismisses any open dialog and drops the reference; a null request
        // changes nothing.
        unlockDialog?.let {
            it.dismiss()
            unlockDialog = null
        }
	}

	private fun clearUnlockDialog() {
		unlockDialog = null
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		val result = ActivityResultData(requestCode, mapResultCode(resultCode))
		ActivityResults.attachIntent(result, intent)
		// The landscape card's result (request 16) picks or unlocks its landscape.
		if (requestCode == 16) viewModel.onLandscapeCardResult(result) else viewModel.onActivityResult(result)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		Log.log("LandscapeOrganizerBrowseFragment", "onCreate")
		val readinessChecker = AppHost.readinessChecker
		// When the host is not active, setup stops here and neither the loader nor the view model
		// is created or observed.
		if (!readinessChecker.isActive()) {
			return
		}
        val activity = requireActivity()
        title = Localizer.translate("Landscapes")
		setHeaderPresenterSelector(OrganizerPresenterSelector())
        // 200 dp converted to pixels gives a square thumbnail size.
        val thumbnailSizePx = DimensionUtils.dpToPx(activity, 200)
		thumbnailLoader = ThumbnailLoader(activity).apply {
			placeholderResId = R.drawable.tv_landscape_thumb_placeholder
			isCacheEnabled = false
			size = Size(thumbnailSizePx.toFloat(), thumbnailSizePx.toFloat())
			// Registered with addOnce, reloading the landscapes when the loader goes idle.
			onIdle.addOnce { _ ->
				reloadLandscapes()
			}
		}
		// Scoped to the activity, so the view model instance is shared at activity level rather
		// than owned by this fragment.
		viewModel = ViewModelProviders.of(activity, ViewModelFactory.instance).get(LandscapeCategoriesViewModel::class.java)
		viewModel.apply {
			observeState {
				handleCategoryState(it)
			}
			observeCategoriesLoaded {
				onCategoriesLoaded()
			}
			observeControls {
				handleLoadingState(it)
			}
			observeUnlock {
				handleUnlockState(it)
			}
			observeCardLaunch {
				handleCardLaunch(it)
			}
			observeScroll {
				onScrollStateChange(it)
			}
		}

		// search for landscape view settings options arguments
		val args = requireArguments()
		// requireArguments throws if no arguments were set.
		val argsMap = BundleToMap.toMap(args)
		val viewSettingsParameters = ParcelableMap(argsMap)
		// The arguments feed initialize; the saved state, if any, is handed on as saved state.
		val stateArgs = savedInstanceState?.let { ParcelableMap(BundleToMap.toMap(it)) }
		viewModel.start(LandscapeCategoriesViewModel.parseInitInfo(viewSettingsParameters), stateArgs)
	}

	override fun onStart() {
		super.onStart()
		Log.log("LandscapeOrganizerBrowseFragment", "onStart")
	}

	override fun onDestroy() {
		unlockDialog?.dismiss()
		unlockDialog = null
		super.onDestroy()
	}

	private fun populateCategories(list: List<CategoryViewItem>) {
		Log.log("LandscapeOrganizerBrowseFragment", "populateItems: categories=${list.size}")
		// A fresh adapter replaces the whole row set on each load, so rows from an earlier load
		// are dropped.
		adapter = createCategoryAdapter()
		val adapter = checkNotNull(adapter) as ArrayObjectAdapter
		list.forEach { category ->
			val presenter = LandscapeCardPresenter(itemListener = getItemListener())
			val landscapesAdapter = ArrayObjectAdapter(presenter).apply {
				category.items.forEachIndexed { index, landscape ->
					add(CardItem(position = index, category = category, landscape = landscape as LandscapeViewItem))
				}
			}

			val header = HeaderItem(Localizer.translate(category.name))
			adapter.add(ListRow(header, landscapesAdapter))
		}
	}

	private fun loadCategories() {
        val categories = viewModel.categories.value ?: return
        populateCategories(categories)
	}

	private fun showUnlockDialog(request: DialogRequest) {
		val activity = requireActivity()
		val builder = UnlockDialogBuilder(activity)
		var shown: AlertDialog? = null
		builder.onDismissed.add {
			// Compares with the dialog this builder produced, so a late dismiss of an older dialog
			// won't clear a newer one.
			if (unlockDialog === shown) clearUnlockDialog()
		}
		// Any dialog still open is closed first, so at most one unlock dialog is tracked.
		unlockDialog?.dismiss()
		// Any DialogRequest that is not an UnlockDialogState throws ClassCastException here.
		val dialog = builder.build((request as UnlockDialogState).dialogParams)
		shown = dialog
		dialog.show()
		unlockDialog = dialog
	}
}
