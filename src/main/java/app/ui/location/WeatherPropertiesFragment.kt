/*
 * Lists the locations of a LocationListViewModel shared with the parent fragment. A click passes
 * the row position to selectItem. CardLaunchEvents from viewModel.changes start the add-location
 * activity (request 13) or the location-info activity (request 14). Each result's request code
 * goes back to viewModel.onResult. The observer is registered in onViewCreated and removed in
 * onDestroyView.
 */
package app.ui.location

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import base.BaseFragment
import events.CardLaunchEvent
import intents.LocationIntents
import locations.LocationListViewModel
import locationui.R
import parcel.ParcelableMap
import rs.lib.mp.ui.Controller
import app.ui.formatStationTitle
import views.ViewUtils

class WeatherPropertiesFragment : BaseFragment() {
   private lateinit var viewModel: LocationListViewModel
   private lateinit var adapter: LocationListAdapter
   /**
    * Looked up on each access; requireView throws if the fragment has no view.
    */
   private val listView: ListView get() = requireView().findViewById(R.id.property_list)
   /**
    * Both lambdas call checkNotNull, so a null event throws IllegalStateException instead of
    * launching anything.
    */
   private val callback: (CardLaunchEvent?) -> Unit = { event -> launchActivityForLocation(checkNotNull(event)) }
   /**
    * Held in a field so that onDestroyView removes the same instance that was registered.
    */
   private val observer: (CardLaunchEvent?) -> Unit = { callback.invoke(checkNotNull(it)) }
   private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
      handleItemClick(parent, view, position, id)
   }
   init {
      this.setLogTag("WeatherPropertiesFragment")
   }

   override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
      val v = inflater.inflate(R.layout.fragment_weather_properties, container, false)
      return v as ViewGroup
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      // The ViewModel is scoped to the parent fragment, so it is shared with the parent.
      // requireParentFragment throws if this fragment is not nested.
      viewModel = ViewModelProviders.of(requireParentFragment()).get(LocationListViewModel::class.java)
      // This observe takes no lifecycle owner, so the removal in onDestroyView is what stops
      // events after the view is gone.
      viewModel.changes.observe(observer)
      this.setupList(view as ViewGroup)
   }

   override fun onDestroyView() {
      viewModel.changes.removeObserver(observer)
      super.onDestroyView()
   }

   /**
    * resultCode and data are ignored; only the request code reaches the ViewModel.
    */
   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      this.handleActivityResult(requestCode)
   }

   private fun launchActivityForLocation(event: CardLaunchEvent) {
      var map = event.args
      // Missing args are replaced by an empty ParcelableMap, so both intents always receive a map.
      if (map == null) {
         map = ParcelableMap()
      }

      // Any request code other than 13 or 14 starts nothing.
      when (event.requestCode) {
         13 -> startActivityForResult(
            LocationIntents.createAddLocationIntent(map),
            13
         )

         14 -> startActivityForResult(
            LocationIntents.createLocationInfoIntent(map),
            14
         )
      }
   }

   private fun handleActivityResult(i: Int) {
      viewModel.onResult(i)
   }

   private fun setupList(group: ViewGroup) {
      val activity = requireActivity()
      val titleView = group.findViewById<TextView>(R.id.property_fragment_title)
      // The title text is filled in but then hidden.
      titleView.text = viewModel.location.name
      ViewUtils.setVisible(titleView, false)

      // The rows are built once, here, from the current list value. Row order matches locations,
      // so a clicked position indexes the same item in the ViewModel.
      val locationItems = viewModel.locations.value
      val listData = locationItems.map { locationItem ->
         val controller = Controller(locationItem.id, locationItem.title)
         // A non-null station takes precedence: its formatted title replaces the item's own
         // summary. station is re-read through checkNotNull because it cannot be smart-cast.
         controller.summary = if (locationItem.station != null) formatStationTitle(checkNotNull(locationItem.station)).toString() else locationItem.summary
         controller
      }

      adapter = LocationListAdapter(activity, commonui.R.layout.list_item_dual_text, listData)
      listView.setAdapter(adapter)
      listView.setOnItemClickListener(itemClickListener)
   }

   private fun handleItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
      // Only the position is used; the view, id and parent are ignored.
      viewModel.selectItem(position)
   }

   companion object {
      /**
       * Stores locationId, which may be null, under "extra_location_id" in the fragment arguments.
       */
      fun newInstance(locationId: String?): WeatherPropertiesFragment {
         var f = WeatherPropertiesFragment()
         var args = Bundle()
         args.putString("extra_location_id", locationId)
         f.arguments = args
         return f
      }
   }
}
