/*
 * Builds the landscape binding dialog from a view model with two items, "home" preselected. It
 * checks that the model's choice is marked when the dialog shows. A click on the other row must
 * then store "geo" as the selected id, move the selection flag, and close the dialog.
 */
package app.geo.dialog

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.ui.SelectableItem
import androidx.appcompat.app.AppCompatActivity
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

@RunWith(RobolectricTestRunner::class)
class LandscapeBindingDialogTest {
    @Test
    fun theChosenItemIsMarkedAndPickingAnotherStoresItsIdAndCloses() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val items = listOf(SelectableItem("home", "Home", null), SelectableItem("geo", "Here", "<b>nearby</b>"))
        val model = GeoLandscapeBindingDialogViewModel("Bind", items, "home")
        val binding = LandscapeBindingDialog(model, activity)
        binding.confirmOnSelect = true
        val dialog = binding.createDialog() as AlertDialog
        dialog.show()
        assertTrue(items[0].isSelected)
        assertFalse(items[1].isSelected)

        val list = dialog.listView
        // Clicks the second row (position 1, id 1), using a view from the list's own adapter.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // Lets the selection and the dismissal posted to the main looper run before the checks.
        ShadowLooper.idleMainLooper()
        assertEquals("geo", model.selectedId.value)
        assertTrue(items[1].isSelected && !items[0].isSelected)
        assertFalse(dialog.isShowing)
    }
}
