/*
 * Drives the app's screens under Robolectric to reach one landscape card's comment thread, then
 * offers the steps a user takes there. The constructor walks the whole path and leaves `card` and
 * `list` set: main activity, the landscape button, the organizer's "Meadow" row, the card activity
 * it starts, and its comments panel. The action methods all find rows through `comment` and `row`.
 * `send` must come first when signed out, because `signInAndPost` answers the sign-in intent that
 * `send` returns.
 */
package comments

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.hud.LandscapeButton
import app.hud.PhoneScreenController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.app.R
import yo.dev.idleUntil
import yo.dev.tap
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import java.time.Duration

/** The comments of the catalogue's "Meadow" card, opened from the start as the user opens them. */
class CommentsThread {
    /**
     * The card activity, built from the intent that the main activity started; every action looks
     * up its views here.
     */
    val card: LandscapeCardActivity
    /**
     * The comments RecyclerView; `texts` reads its adapter and `comment` searches its bound
     * children.
     */
    val list: RecyclerView

    init {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = activity.mainFragment()!!
        val win = main.windowController
        val lm = YoModel.locationManager
        // Waits until the cache holds info for the selected location, resolved to its id, before
        // anything is tapped.
        idleUntil { app.location.LocationInfoCache.find(lm.resolveId(lm.selectedId)) != null }
        // Then half a second of wall-clock time is idled through before the tap.
        val settle = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > settle }
        val hud = win.glView.hud as PhoneScreenController
        // `single()` throws unless the HUD has exactly one LandscapeButton; the tap goes through
        // the GL surface view.
        tap((win.glView as scene.gl.GlSceneView).getGlSurfaceView(), hud.children.filterIsInstance<LandscapeButton>().single())
        assertTrue(idleUntil { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)?.view != null })
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        // `row` only returns direct children of a RecyclerView, so this waits until a row titled
        // "Meadow" is bound.
        assertTrue(idleUntil { row(organizer.requireView(), R.id.title, "Meadow") != null })
        row(organizer.requireView(), R.id.title, "Meadow")!!.findViewById<View>(R.id.action_button).performClick()
        // `peek` leaves the started intent queued; `nextStartedActivity` then takes it off.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LandscapeCardActivity::class.java.name, started.component?.className)
        // The card is built from the very intent that was caught, so its extras reach the card.
        card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started).setup().get()
        card.findViewById<View>(R.id.comments).performClick()
        list = card.findViewById(R.id.comments_list)
        // A known comment's row showing proves the thread has loaded.
        assertTrue(idleUntil { comment("The fog lifts by nine") != null })
    }

    /** Send with [text] asks for a sign-in; it returns the sign-in screen's intent. */
    fun send(text: String): Intent {
        card.findViewById<EditText>(R.id.editor).setText(text)
        card.findViewById<View>(R.id.send).performClick()
        // Waits for the started activity, then takes it off the queue so later peeks begin empty.
        assertTrue(idleUntil { shadowOf(card).peekNextStartedActivity() != null })
        return shadowOf(card).nextStartedActivity
    }

    /** The chooser of [signIn] picks the account "Dee"; once signed in, Send posts [text] and the list shows it. */
    fun signInAndPost(signIn: Intent, text: String) {
        // The chooser's answer comes back as RESULT_OK with the account name under
        // AccountManager's key.
        shadowOf(card).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "Dee"))
        // Waits for Send to be enabled before clicking it; this method never types [text], it only
        // waits for it to appear.
        assertTrue(idleUntil { card.findViewById<View>(R.id.send).isEnabled })
        card.findViewById<View>(R.id.send).performClick()
        assertTrue(idleUntil { comment(text) != null })
    }

    /** Replies [text] to the comment showing [to], through the reply panel. */
    fun reply(to: String, text: String) {
        comment(to)!!.findViewById<View>(R.id.comment_reply).performClick()
        // `== true` counts a missing field as not shown.
        assertTrue(idleUntil { card.findViewById<View>(commentsres.MenuItemIds.inputField)?.isShown == true })
        card.findViewById<EditText>(commentsres.MenuItemIds.inputField).setText(text)
        card.findViewById<View>(commentsres.MenuItemIds.sendButton).performClick()
        // `!= true` counts the panel as closed whether its field is hidden or gone.
        assertTrue(idleUntil { card.findViewById<View>(commentsres.MenuItemIds.inputField)?.isShown != true })
    }

    /** The texts of the list's rows, in their order. */
    fun texts(): List<String> {
        val adapter = list.adapter as treelist.RecyclerAdapterBase
        // Reads adapter items rather than views, so rows not laid out are included; an item that
        // is not a CommentItem throws.
        return (0 until adapter.itemCount).map { (adapter.getItem(it) as app.listeners.CommentItem).node.text }
    }

    /** The list's row of the comment showing [text], scrolled into view. */
    fun comment(text: String): View? {
        // RecyclerView binds only rows near the screen, so each pass checks the bound rows,
        // scrolls one position further and idles 50 ms. With 3 items it checks before scrolling to
        // 0, 1 and 2, then once more after the loop. A null adapter counts as 0 items, and then
        // only the final check runs.
        for (pos in 0 until (list.adapter?.itemCount ?: 0)) {
            row(list, R.id.comment_text, text)?.let { return it }
            list.scrollToPosition(pos)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return row(list, R.id.comment_text, text)
    }

    /** Opens the menu of the comment showing [text] and picks [entry] in the popup. */
    fun menu(text: String, entry: String) {
        comment(text)!!.findViewById<View>(R.id.comment_menu).performClick()
        var popup: ListView? = null
        // Searches the window roots from the end for the first ListView and waits until it has
        // children; `?:` binds tighter than `>`.
        assertTrue(idleUntil { popup = windows().asReversed().firstNotNullOfOrNull { find(ListView::class.java, it) }; popup?.childCount ?: 0 > 0 })
        val items = popup!!
        // Picks the one item whose first TextView shows exactly [entry]; it throws if no item
        // matches or more than one does.
        val index = (0 until items.childCount).single { find(TextView::class.java, items.getChildAt(it))?.text == entry }
        // Goes through the list's item click path with the adapter's id, as a tap on the row
        // would.
        items.performItemClick(items.getChildAt(index), index, items.adapter.getItemId(index))
        // The condition is never true, so idleUntil runs out its whole 300 limit while the picked
        // action finishes.
        idleUntil(300) { false }
    }

    /** The root views of the app's windows (activities, popups, dialogs). */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // Reads WindowManagerGlobal's hidden `mViews` by reflection; `toList` copies it, so later
        // window changes don't alter the result.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (views.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList()
    }

    /**
     * Depth-first: it returns the view itself if it matches, else the first match among its
     * children in order, else null.
     */
    private fun <T : View> find(type: Class<T>, view: View): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(type, view.getChildAt(i))?.let { return it }
        return null
    }

    companion object {
        /** The row under [root] whose view [id] shows [text]. */
        fun row(root: View, id: Int, text: String): View? {
            if (root is ViewGroup) for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                if ((child.findViewById<View>(id) as? TextView)?.text?.toString() == text && child.parent is RecyclerView) return child
                row(child, id, text)?.let { return it }
            }
            return null
        }
    }
}
