/*
 * Shows one category's landscapes in a grid driven by CategoryItemsViewModel. Clicks from the item
 * holders go to the view model, which answers through its signals. Loading state toggles the
 * progress view, item lists refill the adapter, item updates redraw one cell, and navigation
 * requests open the store or the landscape card. Listeners are added in doCreateView and removed
 * in onDestroyView, because the view model outlives the view.
 */
package categories

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.android.BundleToMap
import app.android.MapToBundle
import base.BaseFragment
import events.ActivityResultData
import events.CardLaunchEvent
import id.CategoryViewModel
import landscape.category.CategoryItemsViewModel
import organizeritems.LandscapeItemViewHolder
import organizerres.Layouts
import organizerutil.ThumbnailSizes
import parcel.ParcelableMap
import resultcode.ResultCodes
import results.ActivityResults
import rs.lib.mp.pixi.Size
import subscriptions.SubscriptionNavigator
import thumbnails.ThumbnailLoader
import viewmodel.LandscapeViewItem
import viewutil.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * One category in full, as a grid: the screen the organizer opens from a category's header. Its
 * arguments come from CategoryArgsFactory; clicks open the landscape card, whose result goes back
 * to the view model.
 */
class LandscapeCategoriesFragment : BaseFragment() {
    private lateinit var viewModel: CategoryItemsViewModel
    private lateinit var thumbnailLoader: ThumbnailLoader
    private lateinit var list: RecyclerView
    private var items: List<LandscapeViewItem> = emptyList()

    /**
     * Passes holder events to the view model. A long click returns the view model's answer on
     * whether it handled it.
     */
    private val listener = object : CategoryViewModel {
        override fun onItemClick(position: Int, item: LandscapeViewItem) = viewModel.onItemClick(position, item)

        override fun onItemLongClick(position: Int, item: LandscapeViewItem): Boolean = viewModel.onItemLongClick(position, item)

        override fun onItemActionClick(item: LandscapeViewItem) = viewModel.showItemInfo(item)

        override fun loadThumbnail(position: Int, item: LandscapeViewItem, thumbnail: android.widget.ImageView) =
            thumbnailLoader.loadThumbnail(position, item, thumbnail)
    }

    /**
     * Binds cells from a snapshot in items, not from the view model's list directly.
     */
    private val adapter = object : RecyclerView.Adapter<LandscapeItemViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(Layouts.landscapeItem, parent, false)
            return LandscapeItemViewHolder(view, listener)
        }

        override fun onBindViewHolder(holder: LandscapeItemViewHolder, position: Int) {
            holder.bindCategoryItem(position, viewModel.categoryViewItem, items[position])
        }
    }

    init {
        setLogTag("LandscapeCategoriesFragment")
    }

    private val onLoading: (Boolean) -> Unit = { loading -> progress?.let { ViewUtils.setVisible(it, loading) } }
    private val onItems = { value: List<LandscapeViewItem>? -> showItems(value) }
    private val onItemUpdate = { update: he.ItemUpdate -> adapter.notifyItemChanged(update.index) }
    private val onNavigation = { event: CardLaunchEvent -> navigate(event) }
    private var progress: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider scopes the view model to this fragment, so a recreated fragment gets the
        // same instance.
        viewModel = ViewModelProvider(this)[CategoryItemsViewModel::class.java]
        // The view model outlives a recreated fragment and is started only once.
        if (savedInstanceState == null) viewModel.startWithArgs(ParcelableMap(BundleToMap.toMap(requireArguments())))
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_categories_fragment, container, false)
        val activity = requireActivity()
        val size = ThumbnailSizes.instance.compute(activity)
        thumbnailLoader = ThumbnailLoader(activity)
        thumbnailLoader.size = Size(size.toFloat(), size.toFloat())
        // A loaded thumbnail redraws only the cell at its position.
        thumbnailLoader.onThumbnailReady.add { r: thumbnails.ImageLoader.Result -> adapter.notifyItemChanged(r.position) }
        list = view.findViewById(R.id.list)
        // The column count is the screen width divided by the thumbnail size, with at least one
        // column. For example, 1080 px with 300 px thumbnails gives 3 columns. The inner maxOf
        // guards against a zero size.
        list.layoutManager = GridLayoutManager(activity, maxOf(1, activity.resources.displayMetrics.widthPixels / maxOf(1, size)))
        list.adapter = adapter
        progress = view.findViewById(R.id.progress)
        viewModel.loadingState.add(onLoading)
        viewModel.visibleItems.add(onItems)
        viewModel.itemUpdates.add(onItemUpdate)
        viewModel.navigationRequest.add(onNavigation)
        // Applies the current values at once, so the new view does not wait for a later change to
        // show them.
        onLoading(viewModel.loadingState.value)
        showItems(viewModel.visibleItems.value)
        return view
    }

    private fun showItems(value: List<LandscapeViewItem>?) {
        // Copies the list so later changes to the view model's list don't alter what the adapter
        // counts and binds. Null shows an empty grid.
        items = value?.toList() ?: emptyList()
        adapter.notifyDataSetChanged()
    }

    @Suppress("DEPRECATION")
    private fun navigate(event: CardLaunchEvent) {
        when (event.requestCode) {
            // The store opens without a result. Every other code opens the landscape card for a
            // result under that same code, so onActivityResult can pass it back.
            REQUEST_STORE -> startActivity(SubscriptionNavigator.createIntent(requireContext(), 0))
            else -> {
                val intent = Intent(requireContext(), LandscapeCardActivity::class.java)
                event.args?.let { intent.putExtras(MapToBundle.toBundle(it.toMap())) }
                startActivityForResult(intent, event.requestCode)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = ActivityResultData(requestCode, ResultCodes.fromAndroid(resultCode))
        ActivityResults.attachIntent(result, data)
        // A cancel with no data is dropped, but a cancel that carries data still reaches the view
        // model.
        if (resultCode == Activity.RESULT_CANCELED && data == null) return
        viewModel.onActivityResult(result)
    }

    override fun onDestroyView() {
        // Removing these listeners keeps the longer-lived view model from calling into a destroyed
        // view.
        thumbnailLoader.dispose()
        viewModel.loadingState.remove(onLoading)
        viewModel.visibleItems.remove(onItems)
        viewModel.itemUpdates.remove(onItemUpdate)
        viewModel.navigationRequest.remove(onNavigation)
        progress = null
        super.onDestroyView()
    }

    companion object {
        private const val REQUEST_STORE = 2
    }
}
