/*
 * The card is driven by the landscape item, which arrives as JSON in the "item" extra. It is
 * parsed once and also handed to the card fragment. The bottom button either selects the landscape
 * or opens the store. On the way back from the store, the license manager decides the outcome.
 * Every exit through finishWith returns RESULT_OK with the item JSON, its landscapeId and whether
 * it was just unlocked.
 */
package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.localization.Localizer
import app.ui.rewarded.LandscapeCardFragment
import subscriptions.SubscriptionNavigator
import viewmodel.LandscapeViewItem
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The card of one landscape (its "item" extra): the card fragment (cover, rewarded video), name and the button that picks it. A
 * locked landscape offers the full version instead; once bought, the result says it is unlocked.
 * The result carries the item back.
 */
open class LandscapeCardActivity : AppCompatActivity() {
    private lateinit var item: LandscapeViewItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val json = intent.getStringExtra("item")
        // Without the extra, the activity finishes before setContentView, so the lateinit item is
        // never read.
        if (json == null) {
            finish()
            return
        }
        item = LandscapeViewItem.fromJson(json)
        setContentView(R.layout.landscape_card_activity)
        findViewById<TextView>(R.id.title).text = item.name ?: Localizer.get("Landscape")
        // After a recreation, the fragment manager restores the card fragment itself, so it is
        // added only on a fresh start. commitNow adds it before onCreate goes on.
        if (savedInstanceState == null) {
            val card = LandscapeCardFragment()
            card.arguments = Bundle().apply { putString("item", json) }
            supportFragmentManager.beginTransaction().add(R.id.card, card).commitNow()
        }
        val button = findViewById<Button>(R.id.button)
        if (item.isLocked) {
            button.text = Localizer.get("Get Full Version")
            button.setOnClickListener { openStore() }
        } else {
            button.text = Localizer.get("Select")
            button.setOnClickListener { finishWith(unlocked = false) }
        }
        showCommentsEntry()
    }

    @Suppress("DEPRECATION")
    private fun openStore() {
        startActivityForResult(SubscriptionNavigator.createIntent(this, 0), REQUEST_STORE)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The store's result code is ignored: the card is unlocked only if the app is no longer
        // free when the store returns. If the user leaves the store without buying, the card stays
        // open.
        if (requestCode == REQUEST_STORE && !YoModel.licenseManager.isFree) {
            // The item is marked unlocked before finishWith serialises it, so the caller receives
            // the unlocked item.
            item.isLocked = false
            finishWith(unlocked = true)
        }
    }

    private fun finishWith(unlocked: Boolean) {
        val data = Intent()
        data.putExtra("item", item.toJson())
        data.putExtra("landscapeId", item.landscapeId)
        data.putExtra("landscape_unlocked", unlocked)
        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        private const val REQUEST_STORE = 1
    }

    /** A landscape of the server has its comments: the entry opens them under the card. */
    private fun showCommentsEntry() {
        // Without a shortId the comments entry is left as the layout has it.
        val shortId = item.shortId ?: return
        val entry = findViewById<Button>(R.id.comments)
        entry.text = Localizer.get("Comments")
        entry.visibility = android.view.View.VISIBLE
        entry.setOnClickListener {
            // A second tap does nothing once the comments fragment is in its container, and so
            // does a tap after a recreation that restored it.
            if (supportFragmentManager.findFragmentById(R.id.comments_container) != null) return@setOnClickListener
            findViewById<android.view.View>(R.id.comments_container).visibility = android.view.View.VISIBLE
            supportFragmentManager.beginTransaction()
                .add(R.id.comments_container, comments.LandscapeCommentsFragment.newInstance(shortId)).commitNow()
        }
    }
}
