/*
 * Shows the landscape organizer by inflating a container layout and placing a new
 * OrganizerBrowseFragment in it as a child fragment, handing on this fragment's arguments. On
 * television it first turns on immersive full-screen flags.
 */
package app.organizer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.AppComponents
import base.BaseFragment
import yo.app.R

class OrganizerFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flags are OR'd into the current ones, so flags already set stay on.
        if (AppComponents.isTelevision()){
            val decorView = requireActivity().window.decorView
            // immersive mode
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val browseFragment = OrganizerBrowseFragment()
        // The same arguments are handed on because OrganizerBrowseFragment calls requireArguments
        // and would throw without them.
        browseFragment.arguments = arguments
        // replace removes any fragment already in fragment_container, so a second onViewCreated
        // leaves one browse fragment rather than two.
        childFragmentManager.beginTransaction().replace(R.id.fragment_container, browseFragment).commit()
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // This layout must hold the fragment_container view that onViewCreated fills.
        return inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)
    }
}
