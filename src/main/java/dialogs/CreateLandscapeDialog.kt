package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.localization.Localizer
import organizer.LandscapeCategoriesViewModel
import yo.host.ui.landscape.ViewModelFactory

/**
 * Explains how a landscape is made from a photo and offers the two sources; the choice goes to the
 * organizer's view model of the parent fragment.
 */
class CreateLandscapeDialog : DialogFragment() {
    private val viewModel: LandscapeCategoriesViewModel
        get() = ViewModelProvider(requireParentFragment(), ViewModelFactory.instance)[LandscapeCategoriesViewModel::class.java]

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(Localizer.get("New landscape"))
        builder.setMessage(Localizer.get("Take a photo of the sky or pick one from the gallery."))
        builder.setPositiveButton(Localizer.get("Camera")) { _, _ -> viewModel.onCreateLandscapeClick() }
        builder.setNeutralButton(Localizer.get("Gallery")) { _, _ -> viewModel.onCreateLandscapeSecondaryClick() }
        builder.setNegativeButton(Localizer.get("Cancel"), null)
        return builder.create()
    }
}
