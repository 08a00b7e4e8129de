/*
 * Shows one landscape as a card. The item arrives as JSON in the fragment arguments, gets its
 * stored info filled in when missing, and is put into a RewardedVideoViewModel's binding. A cover
 * child fragment displays it, and a watch button shown only for locked items runs a rewarded video
 * whose result is written back to the view model. Changes to the binding, its dialog flag or the
 * landscape content only request a new layout.
 */
package app.ui.rewarded

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.cover.CoverFragment
import app.localization.Localizer
import landscape.cover.RewardedVideoViewModel
import rewardedvideo.RewardedVideoScreen
import rs.core.event.EventListener
import viewmodel.LandscapeViewItem
import yo.app.R
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeCardFragment : Fragment(R.layout.landscape_card_fragment) {
    private lateinit var viewModel: RewardedVideoViewModel
    private var rewardedVideoController: RewardedVideoScreen? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model is returned when the view is recreated
        // after a configuration change.
        viewModel = ViewModelProvider(this)[RewardedVideoViewModel::class.java]
        // The "item" argument is required; if it is absent, the !! throws here.
        val item = LandscapeViewItem.fromJson(requireArguments().getString("item")!!)
        // Info parsed from JSON can be null, in which case the collection is consulted, and that
        // lookup can also return null.
        item.landscapeInfo = item.landscapeInfo ?: LandscapeInfoCollection.getOrNull(item.landscapeId)
        viewModel.binding.landscape.item = item
        // Runs only on first creation; after recreation the fragment manager restores the cover,
        // and adding it again would stack a second one.
        if (savedInstanceState == null) childFragmentManager.beginTransaction().add(R.id.cover, CoverFragment.newInstance(item)).commit()
        val watch = view.findViewById<Button>(R.id.watch)
        watch.text = Localizer.get("Watch video")
        watch.visibility = if (item.isLocked) View.VISIBLE else View.GONE
        // Each click creates a new screen, and the finish listener is attached before watch() so a
        // finish during that call is still heard.
        watch.setOnClickListener {
            val screen = RewardedVideoScreen(RewardedVideoWithFallbackViewModel())
            watchRewardedVideo(screen)
            screen.model.watch()
        }
        viewModel.bindingDialogShow.onChange.addListener(::onBindingDialogShowChange)
        viewModel.binding.onChange.addListener(::onBindingChange)
        viewModel.binding.landscape.onContentUpdate.addListener(::updateLandscapePropertiesSection)
    }

    private fun watchRewardedVideo(screen: RewardedVideoScreen) {
        // Keeps a reference to the running screen until its finish event clears it.
        rewardedVideoController = screen
        screen.model.onFinish.addListener(object : EventListener<RewardedVideoWithFallbackViewModel.FinishEvent> {
            override fun onEvent(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
                // One-shot listener: it removes itself, stores the result and disposes the screen.
                screen.model.onFinish.removeListener(this)
                viewModel.result = value.result
                screen.dispose()
                rewardedVideoController = null
            }
        })
    }

    /**
     * view is null after onDestroyView, so the guard skips the layout request then.
     */
    private fun onBindingDialogShowChange(isShowing: Boolean?) {
        view?.let { updateLayout() }
    }

    private fun onBindingChange(id: String?) {
        view?.let { updateLayout() }
    }

    private fun updateLandscapePropertiesSection(item: LandscapeViewItem) {
        view?.let { updateLayout() }
    }

    private fun updateLayout() {
        view?.requestLayout()
    }

    /**
     * The listeners must be removed here because the view model outlives the view.
     */
    override fun onDestroyView() {
        viewModel.bindingDialogShow.onChange.removeListener(::onBindingDialogShowChange)
        viewModel.binding.onChange.removeListener(::onBindingChange)
        super.onDestroyView()
    }
}
