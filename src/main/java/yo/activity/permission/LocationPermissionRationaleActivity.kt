/*
 * Shows a screen that explains why the app needs location access, for a system request that names
 * a permission group in the launch intent. doCreate sets up the layout and a toolbar whose
 * navigation goes back, then reads the group name and passes it to bindPermissionRationale. Only
 * the location group gets a title and subtitle; any other group clears both views and hides them.
 */
package yo.activity.permission

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import app.localization.Localizer
import views.ViewUtils
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationPermissionRationaleActivity : BaseActivity(YoModel.buildAsyncAccess()) {

    private fun getTitleView(): TextView {
        return findViewById(R.id.text1)
    }

    private fun getSubtitleView(): TextView {
        return findViewById(R.id.text2)
    }

    /**
     * For any group other than location, both texts are null, and the isNullOrEmpty checks below
     * then hide both views.
     */
    private fun bindPermissionRationale(permissionGroupName: String) {
        val title: CharSequence?
        val subtitle: CharSequence?
        if (permissionGroupName == Manifest.permission_group.LOCATION) {
            title = Localizer.localize("Get accurate weather forecast right for your location.")
            subtitle = Localizer.localize("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        } else {
            title = null
            subtitle = null
        }
        getTitleView().text = title
        getSubtitleView().text = subtitle
        ViewUtils.setVisible(getTitleView(), !title.isNullOrEmpty())
        ViewUtils.setVisible(getSubtitleView(), !subtitle.isNullOrEmpty())
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_permission_rationale_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClick(this, it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = Localizer.localize("YoWindow")
        // A missing extra returns here, so the title and subtitle views keep whatever the layout
        // gives them and are never bound.
        val permissionGroupName =
            intent.getStringExtra("android.intent.extra.PERMISSION_GROUP_NAME") ?: return
        bindPermissionRationale(permissionGroupName)
    }

    companion object {
        /**
         * The clicked view is ignored; going back is left to the activity's goBack.
         */
        private fun onNavigationClick(activity: LocationPermissionRationaleActivity, view: View) {
            activity.goBack()
        }
    }
}
