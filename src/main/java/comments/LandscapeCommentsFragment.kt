/*
 * Builds the comments screen in onViewCreated. It inflates the layout, adds the thread list
 * fragment and binds the RecyclerView to it, adds the input bar under the list fragment's own
 * child manager, and adds the reply panel. Each add uses commitNow so the fragment exists before
 * the next line binds its views. The panel and editVisibility drive each other: showing the edit
 * opens the panel with the reply target, and hiding the panel reloads the thread if the target's
 * reply count changed.
 */
package comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.localization.Localizer
import viewmodel.CommentViewModel
import yo.app.R

/**
 * The comments of one landscape (its "shortId", and "hex" for a linked comment): the thread's
 * list (CommentsFragment), the input bar (CommentEditFragment) and the reply panel
 * (CommentFragment). The list's and the reply's view models are scoped to this fragment.
 */
class LandscapeCommentsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.landscape_comments_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val list = view.findViewById<RecyclerView>(R.id.comments_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        val adapter = CommentsAdapter()
        list.adapter = adapter
        // checkNotNull throws when shortId is missing; hex may be null when no comment is linked.
        val comments = CommentsFragment.newInstance(checkNotNull(args.getString("shortId")), args.getString("hex"))
        childFragmentManager.beginTransaction().add(comments, "comments").commitNow()
        comments.bindViewModel(list, adapter)
        // Scoped to this fragment, so the callbacks below share one instance.
        val viewModel = ViewModelProvider(this)[CommentViewModel::class.java]

        val bar = CommentEditFragment()
        comments.childFragmentManager.beginTransaction().add(bar, "CommentEditFragment").commitNow()
        bar.onViewCreated(view.findViewById(R.id.comment_bar))
        // The bar's view model is scoped to the list fragment, not this one, and after a post the
        // thread reloads through this fragment's model.
        ViewModelProvider(comments)[model.CommentViewModel::class.java].setOnPosted { viewModel.reload() }

        val panel = CommentFragment()
        childFragmentManager.beginTransaction().add(panel, "CommentFragment").commitNow()
        panel.bindViews(view as ViewGroup)
        // Reply count of the target when the panel opened, compared on hide to skip a reload when
        // nothing was added.
        var replies = 0
        panel.visibilityListener = { hidden ->
            if (hidden) {
                viewModel.editVisibility.value = false
                // Example: the target had 2 replies on open and 3 on hide, so the thread reloads.
                // A null target counts as 0.
                if ((viewModel.replyTarget?.replies?.size ?: 0) != replies) viewModel.reload()
            }
        }
        val observer: (Boolean) -> Unit = { visible ->
            val target = viewModel.replyTarget
            if (visible == true && target != null && !panel.isCommentVisible()) {
                replies = target.replies.size
                panel.showComment(target, Localizer.localize("Reply to") + " " + target.author)
            }
        }
        viewModel.editVisibility.observe(observer)
        // observe takes no lifecycle owner here, so the observer is removed by hand when the view
        // is destroyed.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) viewModel.editVisibility.removeObserver(observer)
        })
    }

    companion object {
        /**
         * Only shortId is set, so hex, read in onViewCreated, stays null from this factory.
         */
        fun newInstance(shortLandscapeId: String) = LandscapeCommentsFragment().apply {
            arguments = Bundle().apply { putString("shortId", shortLandscapeId) }
        }
    }
}
