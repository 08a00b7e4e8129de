/*
 * Shows and edits the settings of one location: the home or current-location choice, the
 * landscape, the season override, weather and details sections, and the rename and set-as-home
 * menu actions. doCreateView subscribes to the view model's observable values. Each change then
 * redraws one section, opens a dialog, starts another activity or sets the result. User actions go
 * back through the view model's on... methods, so state flows out of the view model and events
 * flow into it. The view model is created in onCreate before doCreateView subscribes, and start is
 * called only in onViewCreated, once rootView exists.
 */
package app.ui.location

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import event.CardLaunchEvent
import event.PermissionRequest
import state.SignInState
import geometry.DebugFlags
import app.localization.Localizer
import java.util.Locale
import landscape.LandscapePicker
import app.logging.Logger as Log
import permission.PermissionDelegate
import permission.PermissionRequester
import app.storage.LandscapeStorage2
import app.storage.Permission
import res.R
import rs.core.p
import season.Seasons
import system.AppSettings
import system.LocationPermissions
import base.BaseFragment
import ui.TextInputDialog
import app.android.BoolUtils
import viewmodel.LocationDetailsState
import viewmodel.LocationPropertiesViewModel
import viewmodel.MenuState
import viewmodel.SeasonState
import u8.setVisible
import yo.ui.view.YoSwitch

class LocationPropertiesFragment : BaseFragment() {
  /**
   * The rename dialog while it is open, so onStop can dismiss it. Only showRenameDialog assigns
   * it, and that dialog's onDismiss sets it back to null.
   */
  private var dialog: AlertDialog? = null
  private lateinit var viewModel: LocationPropertiesViewModel
  /**
   * Set in doCreateView. Every view lookup below reads through it, so none of them may run before
   * the view is created.
   */
  private lateinit var rootView: ViewGroup

  init {
    setLogTag("LocationPropertiesFragment")
  }

  /**
   * Bound to this fragment at construction. onRequestPermissionsResult sends the request codes it
   * issued back to it.
   */
  private val permissionRequester = PermissionRequester(this)

  /**
   * The season-override switch in the layout. The season dialogs uncheck it when they are
   * cancelled, and updateSeasonSection keeps it in step with the override flag.
   */
  private fun getLocationSwitch() = rootView.findViewById<SwitchCompat>(R.id.season_override_switch)

  /**
   * Only location requests are handled: any other first permission throws an Error, and a request
   * without settingsAction fails checkNotNull. The permission list comes from LocationPermissions,
   * not from the request. The request's message and settings intent are passed on unchanged.
   */
  private fun requestLocationPermission(request: PermissionRequest) {
    if (request.permissions[0] != Permission.LOCATION) {
      throw Error("Unsupported permission ${request.permissions[0]}")
    }
    val policy = permissionRequester

    val rationale = request.message
    val permissions = LocationPermissions.getPermissions()
    val intent = checkNotNull(request.settingsAction)
    policy.requestPermissions(rationale, permissions, intent)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The provider is scoped to this fragment, so a re-created fragment gets the same view model
    // instance back across configuration changes.
    val viewModel: LocationPropertiesViewModel = ViewModelProvider(this).get(LocationPropertiesViewModel::class.java)
    this.viewModel = viewModel
    // The delegate is bound to the host activity and the storage's permission policy, and it is
    // handed over before the view subscribes.
    val menuDelegate = PermissionDelegate(requireActivity(), LandscapeStorage2.permissionPolicy)
    viewModel.setPermissionDelegate(menuDelegate)
    enableOptionsMenu(true)
  }

  override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val rootView = inflater.inflate(R.layout.location_properties_fragment, container, false) as ViewGroup
    this.rootView = rootView
    // The cast requires an AppCompatActivity host; any other host throws ClassCastException here.
    val activity = activity as AppCompatActivity

    val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
    activity.setSupportActionBar(toolbar)
    // The toolbar arrow takes the same path as onBackPressed, so the view model decides what
    // happens.
    toolbar.setNavigationOnClickListener { onBackPressed() }

    activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // Each observable drives one UI reaction. The handlers read rootView, so these subscriptions
    // must come after it is set.
    viewModel.title.onChange { setTitle(it) }
    viewModel.homeState.onChange { updateHomeSection() }
    viewModel.cardLaunch.onChange { onSettingsAction(it) }
    viewModel.toast.onChange { showToast(activity, it) }
    viewModel.permissionRequest.onChange { requestLocationPermission(it) }
    viewModel.locationRestricted.onChange { showLocationRestrictedDialog() }
    viewModel.result.onChange { finishWithResult(it) }
    viewModel.menuState.onChange { invalidateMenu() }
    viewModel.renameRequest.onChange { showRenameDialog(it) }
    viewModel.landscapeName.onChange { showLandscapeName(it) }
    viewModel.seasonState.onChange { updateSeasonSection(it) }
    viewModel.seasonChoiceRequest.onChange { showSeasonChoiceDialog(it) }
    viewModel.seasonOverrideConfirm.onChange { showOverrideSeasonDialog(it) }
    viewModel.weatherItems.onChange { updateWeatherFragment() }
    viewModel.locationDetails.onChange { updateLocationDetails(it) }
    return rootView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    rootView.findViewById<View>(R.id.advanced_section).visibility = if (DebugFlags.showAdvanced) View.VISIBLE else View.GONE

    rootView.findViewById<TextView>(R.id.advanced_title).text = Localizer.get("Advanced")

    // With no arguments, start is never called.
    arguments?.let {
      viewModel.start(LocationArgs.fromBundle(it))
    }
  }

  /**
   * Rebuilt on each invalidateMenu from the menuState observer. The menu is cleared and inflated
   * again so titles and visibility match the latest MenuState. The cast throws if menuState holds
   * null, so a MenuState must exist before the menu is first built.
   */
  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    menu.clear()
    val menuState = viewModel.menuState.value as MenuState
    inflater.inflate(R.menu.location_properties, menu)
    menu.findItem(R.id.action_rename).apply {
      title = Localizer.get("Rename")
      isVisible = menuState.isRenameVisible
    }

    menu.findItem(R.id.action_set_home).apply {
      title = Localizer.get("Set as Home")
      isVisible = menuState.isSetAsHomeVisible
    }
  }

  override fun onStop() {
    // Dismisses a rename dialog left open so it does not outlive the visible screen. Its onDismiss
    // then clears the field.
    dialog?.let {
      it.dismiss()
    }

    super.onStop()
  }

  override fun onDestroyView() {
    // The view model is notified before the base class tears the view down.
    viewModel.onViewDestroyed()
    super.onDestroyView()
  }

  /**
   * Always reports the press as handled, leaving what back does to the view model.
   */
  override fun onBackPressed(): Boolean {
    viewModel.onBackPressed()
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.action_set_home) {
      viewModel.onSetAsHomeClick()
      return true
    }

    if (item.itemId == R.id.action_rename) {
      viewModel.onRenameClick()
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  /**
   * Only request code 12, the one openLandscapePicker uses, is handled. A cancelled pick, null
   * data or a missing selectedLandscapeId extra is ignored. The base method is called in every
   * case.
   */
  override fun onActivityResult(request: Int, result: Int, data: Intent?) {
    p(logTag, "onActivityResult: request=$request, result=$result")
    if (request == 12) {
      if (result == Activity.RESULT_OK) {
        if (data == null) return

        val landscapeId = data.getStringExtra("selectedLandscapeId") ?: return
        viewModel.onLandscapeSelected(landscapeId)
      }
    }
    super.onActivityResult(request, result, data)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResult: IntArray) {
    if (permissionRequester.isOwnRequestCode(requestCode)) {
      permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResult)
      // A single granted permission is enough. For example, if one of two requested permissions is
      // granted, current location is still switched on.
      if (grantResult.any { it == PackageManager.PERMISSION_GRANTED }) viewModel.onUseCurrentLocationChanged(true)
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResult)
    }
  }

  private fun showToast(activity: AppCompatActivity, it: SignInState) {
    // The duration is BoolUtils.boolToInt(isLong). Toast accepts LENGTH_SHORT (0) or LENGTH_LONG
    // (1).
    Toast.makeText(activity, it.text, BoolUtils.boolToInt(it.isLong)).show()
  }

  /**
   * Code 11 opens the system settings and 12 opens the landscape picker. Any other code does
   * nothing.
   */
  private fun onSettingsAction(event: CardLaunchEvent) {
    val code = event.code
    if (code == 11) {
      AppSettings.open(requireActivity())
    } else if (code == 12) {
      openLandscapePicker()
    }
  }

  /**
   * Packs the location id and the home-changed and renamed flags as extras and sets RESULT_OK with
   * them.
   */
  private fun finishWithResult(state: LocationEditState) {
    val data = Intent().apply {
      val locationId = state.id
      putExtra("extra_location_id", locationId)
      putExtra("exta_location_changed", state.homeChanged)
      putExtra("extra_location_renamed", state.renamed)
    }

    Log.debug(logTag, "onResult: $state")
    setResult(Activity.RESULT_OK, data)
  }

  private fun openLandscapePicker() {
    val landscapeId = viewModel.landscapeId
    val intent = LandscapePicker.createIntent(landscapeId)
    // This must match the check in onActivityResult, or the chosen landscape never reaches the
    // view model.
    val requestCode = 12
    startActivityForResult(intent, requestCode)
  }

  /**
   * updateSeasonSection passes the override flag, so both season buttons work only while the
   * season is overridden.
   */
  private fun setButtonsEnabled(enabled: Boolean) {
    rootView.findViewById<View>(R.id.override_season_button).isEnabled = enabled
    rootView.findViewById<View>(R.id.season_button).isEnabled = enabled
  }

  /**
   * With no weather, the title is hidden and any child fragment in the container is removed.
   * Otherwise, each change puts a new WeatherPropertiesFragment in place of the old one.
   */
  private fun updateWeatherFragment() {
    val hasRemoteData = viewModel.hasWeather()

    val weatherTitle = rootView.findViewById<TextView>(R.id.weather_title)
    weatherTitle.setVisible(hasRemoteData)
    if (!hasRemoteData) {
      val oldFragment = childFragmentManager.findFragmentById(R.id.weather_container)
      if (oldFragment != null) {
        childFragmentManager.beginTransaction()
            .remove(oldFragment)
            .commit()
      }
      return
    }

    weatherTitle.text = Localizer.get("Weather")

    val newFragment = WeatherPropertiesFragment.newInstance(
        viewModel.getLocationId()
    )

    // This assignment replaces any arguments newInstance set with this fragment's own arguments
    // Bundle.
    newFragment.arguments = arguments

    childFragmentManager.beginTransaction()
        .replace(R.id.weather_container, newFragment)
        .commit()
  }

  private fun showLocationRestrictedDialog() {
    val builder = AlertDialog.Builder(activity)
    val message = Localizer.get("Location access restricted for YoWindow.") + " " +
        Localizer.get("Enable location access in YoWindow system settings.")
    builder.setMessage(message)
    // The only button opens the system settings screen for this app.
    builder.setPositiveButton(
        Localizer.format("Open {0}", Localizer.settingsTitle())
    ) { _, _ ->
      startActivity(AppSettings.createIntent(requireContext()))
    }
    val dialog = builder.create()
    dialog.show()
  }

  /**
   * The current name is the initial text. Entered text is cast to String before it goes to rename.
   */
  private fun showRenameDialog(name: String) {
    dialog = TextInputDialog(requireActivity()).apply {
      onDismiss = {
        this@LocationPropertiesFragment.dialog = null
      }

      onTextEntered = {
        viewModel.rename(it as String)
      }

    }.create(Localizer.get("Rename"), Localizer.get("Name"), name, InputType.TYPE_CLASS_TEXT)

    dialog?.show()
  }

  private fun showOverrideSeasonDialog(name: String) {
    // Uppercased with Locale.ROOT, so the casing does not depend on the device's locale.
    val title = Localizer.get("Warning").uppercase(Locale.ROOT)
    val message = Localizer.format("Do you really want to override the season for {0}?", name)

    var builder = AlertDialog.Builder(activity)

    with(builder) {
      setMessage(message)
      setTitle(title)
      setPositiveButton("OK") { d, _ ->
        viewModel.onOverrideSeasonConfirmed()
      }

      // cancel() fires the cancel listener below, so Cancel and a back press both uncheck the
      // switch.
      setNegativeButton(Localizer.get("Cancel")) { dialog, _ ->
        dialog.cancel()
      }

      // Unchecking keeps the switch from showing an override the user declined.
      setOnCancelListener {
        getLocationSwitch().isChecked = false
      }
    }

    val dialog = builder.create()

    dialog.show()
  }

  /**
   * Item i is the localized name for Seasons.ids[i]. The array length comes from Seasons.names, so
   * ids needs at least that many entries.
   */
  private fun showSeasonChoiceDialog(value: Int) {
    val list = Array(Seasons.names.size) { i ->
      val season = Seasons.names[Seasons.ids[i]]
      Localizer.get(season ?: "")
    }

    val builder = AlertDialog.Builder(activity)
    builder.setTitle(Localizer.get("Override current season"))
    // value preselects an item. The tapped index, not a season id, goes to onSeasonSelected.
    builder.setSingleChoiceItems(list, value) { dialog, value ->
      dialog.dismiss()
      viewModel.onSeasonSelected(value)
    }

    // As in the override dialog, backing out unchecks the override switch.
    builder.setOnCancelListener {
      getLocationSwitch().isChecked = false
    }

    val dialog = builder.create()

    dialog.show()
  }

  private fun updateHomeSection() {
    // homeState must hold a value when this runs; checkNotNull throws otherwise.
    val model = checkNotNull(viewModel.homeState.value)
    Log.debug(logTag, "updateHomeSection: $model")

    val homeSection = rootView.findViewById<View>(R.id.home_section)

    homeSection.setVisible(model.isVisible)
    // A hidden section returns before any child view is touched.
    if (!model.isVisible) {
      return
    }

    val homeIcon = homeSection.findViewById<View>(R.id.home_icon)
    homeIcon as ImageView
    // The icon shows current location while it is in use, and home otherwise.
    when (model.isCurrentLocation) {
      true -> R.drawable.ic_current_location
      else -> R.drawable.ic_home
    }.let {
      homeIcon.setImageResource(it)
    }

    homeSection.findViewById<YoSwitch>(R.id.current_location_switch).apply {
      text = Localizer.get("Use current location")

      // The listener is detached while isChecked is restored from the model. Otherwise the sync
      // would call onUseCurrentLocationChanged and feed the value back into the view model.
      setOnCheckedChangeListener(null)
      isChecked = model.isCurrentLocation
      setOnCheckedChangeListener { _, it ->
        viewModel.onUseCurrentLocationChanged(it)
      }
    }

    val homeCoordinates = homeSection.findViewById<TextView>(R.id.home_location_name)
    homeCoordinates.text = model.locationName
  }

  private fun showLandscapeName(name: String) {
    val label = rootView.findViewById<TextView>(R.id.landscape_label)
    label.text = Localizer.get("Landscape")

    val nameView = rootView.findViewById<TextView>(R.id.landscape_name)
    nameView.text = name

    // Set again on each name change; each call replaces the previous listener.
    rootView.findViewById<View>(R.id.landscape_row).setOnClickListener {
      viewModel.onLandscapeClick()
    }
  }

  private fun updateLocationDetails(details: LocationDetailsState) {
    val locationDetailsSection = rootView.findViewById<View>(R.id.location_details_section)
    locationDetailsSection.setVisible(details.isVisible)
    // Title and text are written only while the section is visible.
    if (!details.isVisible) {
      return
    }

    rootView.findViewById<TextView>(R.id.location_details_title).text = details.title
    rootView.findViewById<TextView>(R.id.location_details_text).text = details.text
  }

  private fun updateSeasonSection(season: SeasonState) {
    // Visibility depends only on the debug flag, not on the season state.
    rootView.findViewById<View>(R.id.season_section).visibility = if (DebugFlags.showSeasonSection) View.VISIBLE else View.GONE

    val overrideButton = rootView.findViewById<TextView>(R.id.override_season_button)
    overrideButton.text = Localizer.get("Override current season")
    overrideButton.setOnClickListener {
      viewModel.onOverrideSeasonClick()
    }

    val resetSeasonButton = rootView.findViewById<TextView>(R.id.season_button)
    resetSeasonButton.setOnClickListener {
      viewModel.onSeasonClick()
    }
    // The button's label is the current season's name.
    resetSeasonButton.text = season.seasonName

    getLocationSwitch().apply {
      // Same detach, set, re-attach pattern as the home switch, so the sync does not call
      // onSeasonOverrideChanged.
      setOnCheckedChangeListener(null)
      isChecked = season.isOverridden
      setOnCheckedChangeListener { _, it ->
        viewModel.onSeasonOverrideChanged(it)
      }
    }

    setButtonsEnabled(season.isOverridden)
  }
}
